/*
 * Builds the app's main menu screen: it scales the layout, may show a one-time rating prompt,
 * records the device location into the "MainSearchPrefs" preferences, and wires four buttons to
 * the search, quick-results, saved and submit screens. The location callback writes "lat" and
 * "long" as strings, and the same callback logic runs again in onActivityResult after the user
 * returns from the system location settings. That round trip works only because the dialog's
 * Settings button starts the settings screen with the GPS_SETTINGS request code, which
 * onActivityResult matches. The saved and submit buttons open their screens only when a non-empty
 * access token exists; otherwise they show a toast.
 */
package com.minovan.inc;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class MainMenu extends Utilities {
	
	/**
	 * Request code passed to startActivityForResult for the location settings screen;
	 * onActivityResult switches on it to know it should retry the location lookup.
	 */
	private static final int GPS_SETTINGS = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_menu);
		// Scaling starts from the decor view, so it runs after setContentView, once the inflated
		// layout is in the window.
		scaleAllTextAndViews(this, (ViewGroup)getWindow().getDecorView());
		// Runs before the location lookup, so the rating dialog and the GPS dialog can both be
		// queued on a single launch.
		checkForUserRatingsPopup();
		
		SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
		// The lookup is skipped when the "srch_loc" flag is true; a missing flag defaults to
		// false, so a fresh install does fetch the location.
		if (!searchMenuPrefs.getBoolean("srch_loc", false)) {
			// Get current location
			GetLocationGPS.LocationResult locationResult = new GetLocationGPS.LocationResult() {
				@Override
				public void gotLocation(Location location) {
					// A null location leaves any previously stored coordinates untouched instead
					// of clearing them.
					if (location != null) {
						SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = searchMenuPrefs.edit();
						// Coordinates are stored by string concatenation, so a latitude of 40.5 is
						// saved as "40.5" and readers must parse it back to a number.
						editor.putString("lat", ""+location.getLatitude());
						editor.putString("long", ""+location.getLongitude());
						// commit writes synchronously, so the values are on disk before this
						// callback returns.
						editor.commit();
					}
				}
			};
			
			GetLocationGPS userLocation = new GetLocationGPS();
			
			// Only a false return from getLocation opens the GPS dialog; a true return relies on
			// gotLocation being called later.
			if (!userLocation.getLocation(this, locationResult)) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				String messageText = "Please enable GPS services within Settings for most accurate results";
				
				alert.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>GPS Disabled</b></font>"));
				alert.setIcon(R.drawable.logo_small);
				alert.setMessage(Html.fromHtml("<font color='#E3DBC6'>" + messageText + "</font>"));
				
				alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					// Cancel just dismisses the dialog, so no coordinates are saved on this launch
					// unless a later lookup supplies them.
					public void onClick(DialogInterface dialog, int whichButton) {}
				});
				
				alert.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {    	
				    	// Settings
				    	startActivityForResult(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), GPS_SETTINGS);
					}
	        	});
				
				alert.show();
			}
		}
		
		Button searchButton = (Button) findViewById(R.id.buttonSearchMenu);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("SEARCH_MENU_SELECTED");
				// The extras tell the search screen it was opened from this menu and should run
				// its search again.
				startActivity(new Intent(MainMenu.this, MainSearch.class).putExtra("from", "main_menu").putExtra("redo_search", true));
				overridePendingTransition(R.anim.slideleft,R.anim.slideright);
			}
		});
		
		Button quickButton = (Button) findViewById(R.id.buttonQuickResults);
		quickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("QUICK_RESULTS_SELECTED");
				startActivity(new Intent(MainMenu.this, SearchResults.class).putExtra("from", "main_menu"));
				overridePendingTransition(R.anim.slideleft,R.anim.slideright);
			}
		});
		
		Button mySavedButton = (Button) findViewById(R.id.buttonMySaved);
		mySavedButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The token is read on every click rather than once at creation, so logging in or
				// out elsewhere takes effect without recreating this screen.
				final String accessToken = getAccessToken(MainMenu.this);
				
				if (accessToken.length() > 0) {
					FlurryAgent.logEvent("MY_SAVED_SELECTED");
					startActivity(new Intent(MainMenu.this, MySaved.class));
					overridePendingTransition(R.anim.slideleft,R.anim.slideright);
				} else {
					Toast.makeText(MainMenu.this, "You must be logged in to save dishes", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		Button submitDishButton = (Button) findViewById(R.id.buttonSubmitDish);
		submitDishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final String accessToken = getAccessToken(MainMenu.this);
				
				if (accessToken.length() > 0) {
					FlurryAgent.logEvent("SUBMIT_A_DISH_SELECTED");
					startActivity(new Intent(MainMenu.this, SubmitDish.class));
					overridePendingTransition(R.anim.slideleft,R.anim.slideright);
				} else {
					Toast.makeText(MainMenu.this, "You must be logged in to submit a dish", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Shows a chain of non-cancelable dialogs when the "show_user_ratings_popup" flag is set: a
	 * Yes leads to a rate prompt that opens the store page, a No leads to a feedback prompt that
	 * opens an email chooser. Each choice is logged as an analytics event. Any exception thrown
	 * while building the dialogs is caught and ignored, so the menu still loads.
	 */
	public void checkForUserRatingsPopup() {
		try {
			SharedPreferences userInfo = getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
			
			if (userInfo.getBoolean("show_user_ratings_popup", false)) {
				FlurryAgent.logEvent("DO_YOU_LIKE_MINOVAN_POPUP_SHOWN");
				
				SharedPreferences.Editor editor = userInfo.edit();
				// The flag is cleared before the dialog is shown, so the prompt appears once each
				// time something sets the flag, even if the user leaves without answering.
				editor.putBoolean("show_user_ratings_popup", false);
				editor.commit();
				
				// Ask whether the user likes the app
				AlertDialog.Builder alertLike = new AlertDialog.Builder(MainMenu.this);
				alertLike.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>Do you like DinerWise?</b></font>"));
				alertLike.setIcon(R.drawable.logo_small);
				// Not cancelable, so back or an outside tap cannot dismiss it; the user must pick
				// Yes or No, and each path is logged.
				alertLike.setCancelable(false);
				
				alertLike.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						FlurryAgent.logEvent("DO_YOU_LIKE_MINOVAN_POPUP_YES_SELECTED");
						AlertDialog.Builder alertRate = new AlertDialog.Builder(MainMenu.this);
						String messageText = "Could you take a second to rate us? Pretty please.";
						
						alertRate.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>Rate Us</b></font>"));
						alertRate.setIcon(R.drawable.logo_small);
						alertRate.setMessage(Html.fromHtml("<font color='#E3DBC6'>" + messageText + "</font>"));
						alertRate.setCancelable(false);
						
						alertRate.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int whichButton) {
			            		FlurryAgent.logEvent("RATE_US_POPUP_YES_SELECTED");
			            		
			            		// Go to Android market
			            		Uri uri = Uri.parse("market://details?id=" + getPackageName());
			            		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			            		// The store intent fails with ActivityNotFoundException on a
			            		// device without a store app; that case shows a toast instead of
			            		// crashing.
			            		try {
			            			startActivity(goToMarket);
			            		} catch (ActivityNotFoundException e) {
			            			Toast.makeText(MainMenu.this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
			            		}
			            	}
			        	});
						
						alertRate.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
			            	public void onClick(DialogInterface dialog, int whichButton) {
			            		FlurryAgent.logEvent("RATE_US_POPUP_NO_THANKS_SELECTED");
			            	}
			        	});
						alertRate.show();
					}
	        	});
				
				alertLike.setNegativeButton("No", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            	FlurryAgent.logEvent("DO_YOU_LIKE_MINOVAN_POPUP_NO_SELECTED");
		            	
		            	// Show why not dialog
		            	AlertDialog.Builder alertWhyNot = new AlertDialog.Builder(MainMenu.this);
		    			String messageText = "Could you take a second to tell us why? Your feedback is greatly appreciated!";
		    			
		    			alertWhyNot.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>Tell Us Why</b></font>"));
		    			alertWhyNot.setIcon(R.drawable.logo_small);
		    			alertWhyNot.setMessage(Html.fromHtml("<font color='#E3DBC6'>" + messageText + "</font>"));
		    			alertWhyNot.setCancelable(false);
		    			
		    			alertWhyNot.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
		    					FlurryAgent.logEvent("TELL_US_WHY_POPUP_YES_SELECTED");
		    					
		    					// Launch email client
		    					Intent email = new Intent(Intent.ACTION_SEND);
								email.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@mail.example" });
								email.putExtra(Intent.EXTRA_SUBJECT, "Tell Us Why - Android Feedback");
								email.setType("text/plain");
								// A chooser is used so the user picks the email app; the message
								// is plain text with a preset recipient and subject.
								startActivity(Intent.createChooser(email, "Choose email client"));
		    				}
		    			});
		    			
		    			alertWhyNot.setNegativeButton("No thanks", new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int whichButton) {
		    					FlurryAgent.logEvent("TELL_US_WHY_POPUP_NO_THANKS_SELECTED");
		    				}
		    			});
		    			alertWhyNot.show();
		            }
		        });
				alertLike.show();
			}	
        } catch (Exception ex) {
        }
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only GPS_SETTINGS is handled; other request codes just reach the superclass call above.
		switch(requestCode) {
			case GPS_SETTINGS:
			{
				// Get current location
				GetLocationGPS.LocationResult locationResult = new GetLocationGPS.LocationResult() {
					@Override
					public void gotLocation(Location location) {
						if (location != null) {
							SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = searchMenuPrefs.edit();
							editor.putString("lat", ""+location.getLatitude());
							editor.putString("long", ""+location.getLongitude());
							editor.commit();
						}
					}
				};
				
				GetLocationGPS userLocation = new GetLocationGPS();
				// resultCode is not checked and the boolean result is ignored here, so if location
				// is still off no dialog is shown again and the stored coordinates stay as they
				// were.
				userLocation.getLocation(this, locationResult);
			}
		}
	}
}
