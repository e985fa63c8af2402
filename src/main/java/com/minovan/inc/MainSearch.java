package com.minovan.inc;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Every filter lives in the "MainSearchPrefs" preferences file. Handlers write there first, then
 * updateUI and loadDishes read it back.
 */
public class MainSearch extends RequestMethods {
	// class variables
	ProgressDialog dialog;
	Button buttonDietaryDesires, buttonCalories,
	buttonCuisine, buttonIngredients, buttonDishType,
	buttonShow;
	ToggleButton delivery, takeOut, dineIn, openNow;
	TextView numDishesText;
	
	ImageView halfPlate;
	boolean halfPlateEnabled = true;

	EditText etRestaurant, etLocation;
	RelativeLayout rlBottom, textBoxLocation;
	boolean bothEdittextsShowing = false;
	
	// True while updateUI shows the stored toggles, which is no new choice to store or search
	boolean updatingToggles = false;
	// The search that loadDishes started last, cancelled when a newer one starts
	AsyncTask<Object, Integer, String> lastMenuItemsRequest;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// load the XML to the view for this screen
		setContentView(R.layout.main_search);
		// gets the typefaces that we will be using for this screen
		loadFonts();
		
		// scales text throughout the screen depending 
		// on the screen width and screen height
		scaleAllTextAndViews(
				this,
				(ViewGroup) this.getWindow().getDecorView());

		// set typefaces for all of the text in the view
		setTypefaceAllText(
				this,
				(ViewGroup) this.getWindow().getDecorView(),
				GothamRoundedMedium);

		// set class variables to their corresponding views
		numDishesText = (TextView) findViewById(R.id.textViewNumDishes);
		
		// dietary desires button with a click listener
		// click listener sends the user to the dietary desires screen
		buttonDietaryDesires = (Button) findViewById(R.id.buttonDietaryDesires);
		buttonDietaryDesires.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("DIETARY_DESIRES_SELECTED");
				startActivity(new Intent(MainSearch.this, DietaryDesires.class));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				// finish() removes this screen from the back stack when a filter screen opens.
				finish();
			}
		});
		buttonCalories = (Button) findViewById(R.id.buttonCalories);
		// calories button with a click listener
		// click listener sends the user to the calories screen
		buttonCalories.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("CALORIES_&_POINTS_SELECTED");
				startActivity(new Intent(MainSearch.this, CaloriesAndPoints.class));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				finish();
			}
		});
		buttonCuisine = (Button) findViewById(R.id.buttonCuisine);
		buttonCuisine.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("CUISINE_SELECTED");
				startActivity(new Intent(MainSearch.this, Cuisine.class));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				finish();
			}
		});
		buttonIngredients = (Button) findViewById(R.id.buttonIngredients);
		buttonIngredients.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("INGREDIENTS_SELECTED");
				startActivity(new Intent(MainSearch.this, Ingredients.class));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				finish();
			}
		});
		buttonDishType = (Button) findViewById(R.id.buttonTypeOfDish);
		buttonDishType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("TYPE_OF_DISH_SELECTED");
				startActivity(new Intent(MainSearch.this, DishType.class));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				finish();
			}
		});
		
		delivery = (ToggleButton) findViewById(R.id.buttonDelivery);
		delivery.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(updatingToggles) return;
				// stores delivery selection
				SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
				Editor editor = searchMenuPrefs.edit();
				editor.putBoolean("delivery", isChecked);
				editor.commit();
				loadDishes(true);
				if(isChecked) FlurryAgent.logEvent("DELIVERY_SELECTED");
				else FlurryAgent.logEvent("DELIVERY_DESELECTED");
			}
		});
		takeOut = (ToggleButton) findViewById(R.id.buttonTakeOut);
		takeOut.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(updatingToggles) return;
				// stores take out selection
				SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
				Editor editor = searchMenuPrefs.edit();
				editor.putBoolean("take_out", isChecked);
				editor.commit();
				loadDishes(true);
				if(isChecked) FlurryAgent.logEvent("TAKE_OUT_SELECTED");
				else FlurryAgent.logEvent("TAKE_OUT_DESELECTED");
			}
		});
		dineIn = (ToggleButton) findViewById(R.id.buttonDineIn);
		dineIn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(updatingToggles) return;
				// stores dine in selection
				SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
				Editor editor = searchMenuPrefs.edit();
				editor.putBoolean("dine_in", isChecked);
				editor.commit();
				loadDishes(true);
				if(isChecked) FlurryAgent.logEvent("DINE_IN_SELECTED");
				else FlurryAgent.logEvent("DINE_IN_DESELECTED");
			}
		});
		openNow = (ToggleButton) findViewById(R.id.buttonOpenNow);
		openNow.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if(updatingToggles) return;
				// stores open now selection
				SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
				Editor editor = searchMenuPrefs.edit();
				editor.putBoolean("open_now", isChecked);
				editor.commit();
				loadDishes(true);
				if(isChecked) FlurryAgent.logEvent("OPEN_NOW_SELECTED");
				else FlurryAgent.logEvent("OPEN_NOW_DESELECTED");
			}
		});
		Button buttonReset = (Button) findViewById(R.id.buttonReset);
		buttonReset.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// gets old shared pref keys
				SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
				
				// stores the default selections
				Editor editor = searchMenuPrefs.edit();
				// Dietary desires reset to the saved "nutrition_prefs" value, falling back to
				// "ANY". The other filters reset to fixed defaults.
				editor.putString("dietary_desires", searchMenuPrefs.getString("nutrition_prefs", "ANY"));
				editor.putString("calories_and_points", "Off,ANY");
				editor.putString("cuisine", "ANY");
				editor.putString("ingredients", "ANY");
				editor.putString("type_of_dish", "ANY");
				
				editor.putString("srch_company", "");
				editor.putBoolean("delivery", false);
				editor.putBoolean("take_out", false);
				editor.putBoolean("dine_in", false);
				editor.putBoolean("open_now", false);

				// commits all the selections
				editor.commit();

				// Restarts the search from the device location, which also reloads the dish count.
				resetSearchLocation();
				
				collapseTextBoxes();
				// updates the selections for all the different
				// search filters
				updateUI();
				
				FlurryAgent.logEvent("RESET_BUTTON_SELECTED");
			}
		});
		buttonShow = (Button) findViewById(R.id.buttonShow);
		buttonShow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("SHOW_BUTTON_SELECTED");
				startActivity(new Intent(MainSearch.this, SearchResults.class)
						.putExtra("from", "main_search"));
				overridePendingTransition(R.anim.slide_up, R.anim.do_nothing);
				finish();
			}
		});
		
		// action listener for touches on the button
		// click accepts the search and goes to the 
		// search results screen
		halfPlate = (ImageView) findViewById(R.id.halfPlate);
		halfPlate
				.setOnTouchListener(new OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Touches in the top fifth are ignored. For example, with a view height of
						// 200, any touch at y of 40 or less falls through to the views beneath.
						boolean returnBack = false;
						// if the click is at the very
						// top of the 
						// half plate button image, block it.
						// this is meant as a failsafe to help
						// the user in case he might be touching
						// the window edit text area
						if(event.getY() > v.getHeight() / 5) { // button is active
							boolean isTransparent = false;
							try {
								// if the user clicks in transparent
								// space, block any action,
								// this is so that the user can click
								// on the elements beneath the button
								Bitmap bitmap = ((BitmapDrawable)halfPlate.getDrawable()).getBitmap();
					            int pixel = bitmap.getPixel((int)event.getX(),(int)event.getY());
					            int alpha = Color.alpha(pixel);
					            if(alpha == 0) isTransparent = true;
					            else isTransparent = false; 
							} catch(Exception ex) { }
							if(isTransparent == false) {
								// Returning true on ACTION_DOWN is what makes the view receive the
								// later UP or CANCEL events for this gesture.
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									returnBack = true;
								} 
								// part of the associated screen, does nothing
								else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
									returnBack = true;
								} 
								// user lets up within the button area
								// goes to the search results screen
								else if (event.getAction() == MotionEvent.ACTION_UP) {
									if (isWithinViewBounds(event, v)) {
										// While a search is loading, halfPlateEnabled is false.
										// The release is still consumed, but it does not navigate.
										if(halfPlateEnabled) {
											FlurryAgent.logEvent("HALF_PLATE_BUTTON_SELECTED");
											startActivity(new Intent(
													MainSearch.this,
													SearchResults.class)
													.putExtra("from",
															"main_search"));
											overridePendingTransition(R.anim.slide_up,
													R.anim.do_nothing);
											finish();
										}
										returnBack = true;
									}
								}
							}
						}
						return returnBack;
					}
				});
		
		rlBottom = (RelativeLayout)findViewById(R.id.rlBottom);
		
		textBoxLocation = (RelativeLayout)findViewById(R.id.textBoxes);

		etRestaurant = (EditText) findViewById(R.id.editTextRestaurant);
		etRestaurant.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				expandTextBoxes();
				// Returning false lets the EditText still handle the touch, so it takes focus and
				// places the cursor.
				return false;
			}
		});
		etRestaurant.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode,
					KeyEvent event) {
				// Enter searches once, on its key down (its key up comes here too)
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					searchRestaurant();
				}
				// Returning false lets the EditText process the key as well.
				return false;
			}
		});
		
		etLocation = (EditText) findViewById(R.id.editTextLocation);
		
		etLocation.setOnKeyListener(new OnKeyListener() {
			public boolean onKey(View v, int keyCode,
					KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					searchLocation();
					collapseTextBoxes();
				}
				return false;
			}
		});
		
		// refreshes the main search screen contents with
		// various user selected filters
		updateUI();

		// determines if a new search has to be performed
		Bundle extras = getIntent().getExtras();
		boolean redoSearch = true;
		if (extras != null) {
			redoSearch = extras.getBoolean("redo_search", false);
		}
		// if a search must be performed, perform it
		if (redoSearch) {
			loadDishes(true);
		}
	}
	
	public void searchRestaurant() {
		SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
		Editor editor = searchMenuPrefs.edit();
		editor.putString("srch_company", etRestaurant.getText().toString());
		editor.commit();
		loadDishes(true);
	}
	
	/**
	 * Empty text means searching by device location, so the typed location is reset instead.
	 */
	public void searchLocation() {
		if(etLocation.getText().length() > 0) {
			final String strAddress = etLocation.getText().toString();
			// The geocoder may wait on the network, so it runs off the UI thread, and the search
			// goes on there with its answer.
			new AsyncTask<Object, Integer, List<Address>>() {
				Exception failure;

				@Override
				protected List<Address> doInBackground(Object... params) {
					try {
						Geocoder geocoder = new Geocoder(MainSearch.this, Locale.US);

						// Up to five matches are requested, but only the first is stored. lat and
						// long are kept as strings in the preferences.
						return geocoder.getFromLocationName(strAddress, 5);
					} catch (Exception ex) {
						failure = ex;
						return null;
					}
				}

				@Override
				protected void onPostExecute(List<Address> address) {
					try {
						if (failure != null) {
							throw failure;
						}
						if (address == null || address.isEmpty()) {
							Toast.makeText(MainSearch.this, "Location could not be determined from search", Toast.LENGTH_SHORT).show();
						} else {
							Address location = address.get(0);

							SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
							Editor editor = searchMenuPrefs.edit();
							editor.putString("srch_loc_text", strAddress);
							editor.putString("lat", "" + location.getLatitude());
							editor.putString("long", "" + location.getLongitude());
							editor.putBoolean("srch_loc", true);
							editor.commit();
							// The boxes were collapsed before this answer came: they show it now
							updateUI();
							
							loadDishes(true);
						}
					} catch (Exception ex) {
						Toast.makeText(MainSearch.this, "Sorry, could not search by location", Toast.LENGTH_SHORT).show();
					}
				}
			}.execute();
		}
		else {
			resetSearchLocation();
		}
	}
	
	public void resetSearchLocation() {
		try {
			// Dismisses any earlier dialog. The catch covers the case where none exists yet.
			dialog.dismiss();
		} catch(Exception ex) { }
		
		dialog = getAndShowNonModalDialog(this,
				"Finding nearby dishes");
		// Clearing FLAG_NOT_FOCUSABLE lets the dialog window take focus.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
		Editor editor = searchMenuPrefs.edit();
		editor.putString("srch_loc_text", "");
		editor.putBoolean("srch_loc", false);
		editor.commit();

		// A null location leaves the previously stored lat/long in place. The search still runs
		// with them.
		GetLocationGPS.LocationResult locationResult = new GetLocationGPS.LocationResult() {
			@Override
			public void gotLocation(Location location) {
				if (location != null) {
					SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
					Editor editor = searchMenuPrefs.edit();
					editor.putString("lat", location.getLatitude() + "");
					editor.putString("long", location.getLongitude() + "");
					editor.commit();
				}
				loadDishes(false);
			}
		};
		GetLocationGPS userLocation = new GetLocationGPS();
		if (userLocation.getLocation(this, locationResult) == false) {
			loadDishes(false);
		}
	}
	
	/**
	 * Coordinates are relative to the view, and the edges count as inside. For example, x equal to
	 * the width still passes.
	 */
	public boolean isWithinViewBounds(MotionEvent event, View v) {
		boolean actionHappening = true;
		if (event.getX() < 0)
			actionHappening = false;
		if (event.getX() > v.getWidth())
			actionHappening = false;
		if (event.getY() < 0)
			actionHappening = false;
		if (event.getY() > v.getHeight())
			actionHappening = false;
		return actionHappening;
	}
	
	public void expandTextBoxes() {
		if(bothEdittextsShowing == false) {
			etRestaurant.requestFocus();
			 ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)rlBottom.getLayoutParams();
			 lp.height += 75;
			 rlBottom.setLayoutParams(lp);
			 etRestaurant.setHint("Restaurant Name");
			 textBoxLocation.setVisibility(View.VISIBLE);
			 bothEdittextsShowing = true;
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if(etRestaurant.hasFocus())
			imm.showSoftInputFromInputMethod(etRestaurant.getWindowToken(), 0);
		if(etLocation.hasFocus())
			imm.showSoftInputFromInputMethod(etLocation.getWindowToken(), 0);
		
		updateUI();
		
	}
	/**
	 * updateUI runs after the flag is cleared so the restaurant box switches back to the combined
	 * "company/location" text.
	 */
	public void collapseTextBoxes() {
		if(bothEdittextsShowing == true) {
			 ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)rlBottom.getLayoutParams();
			 lp.height -= 75;
			 rlBottom.setLayoutParams(lp);
			 etRestaurant.setHint("Restaurant/Location");
			 textBoxLocation.setVisibility(View.GONE);
			 bothEdittextsShowing = false;
			 updateUI();
			 InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			 imm.hideSoftInputFromWindow(etLocation.getWindowToken(), 0);
		}
	}

	// update the UI content for main search display
	public void updateUI() {
		// gets current preferences for main search
		// and displays them on the screen
		try {
			SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
			
			// display the number of dishes fitting current selections
			numDishesText.setText(searchMenuPrefs.getString("num_dishes", "0"));
			
			// displays dietary desires selected
			// has a fixed width for the button
			buttonDietaryDesires.setText(getPreviewText(searchMenuPrefs.getString("dietary_desires", "ANY"), "and"));
			buttonDietaryDesires.setWidth(LayoutParams.FILL_PARENT);
			buttonDietaryDesires.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
			// displays calories and points selected
			// has a fixed width for the button
			String caloriesAndPoints[] = searchMenuPrefs.getString("calories_and_points", "Off,ANY").split(",");
			String caloriesAndPointsText = "ANY";
			if(caloriesAndPoints[0].equals("Off") == false && caloriesAndPoints[1].equals("ANY") == false) {
				caloriesAndPointsText = caloriesAndPoints[1] + " " + caloriesAndPoints[0];
			}
			buttonCalories.setText(caloriesAndPointsText);
			buttonCalories.setWidth(LayoutParams.FILL_PARENT);
			buttonCalories.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
			// displays cuisines selected
			// has a fixed width for the button
			buttonCuisine.setText(getPreviewText(searchMenuPrefs.getString("cuisine", "ANY"), "or"));
			buttonCuisine.setWidth(LayoutParams.FILL_PARENT);
			buttonCuisine.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
			// displays ingredients selected
			// has a fixed width for the button
			buttonIngredients.setText(getPreviewText(searchMenuPrefs.getString("ingredients", "ANY"), "or"));
			buttonIngredients.setWidth(LayoutParams.FILL_PARENT);
			buttonIngredients.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
			// displays dish types selected
			// has a fixed width for the button
			buttonDishType.setText(getPreviewText(searchMenuPrefs.getString("type_of_dish", "ANY"), "or"));
			buttonDishType.setWidth(LayoutParams.FILL_PARENT);
			buttonDishType.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
			
			// displays current selections for the various
			// properties when pulling up menus in the 
			// search results
			updatingToggles = true;
			delivery.setChecked(searchMenuPrefs.getBoolean("delivery", false));
			takeOut.setChecked(searchMenuPrefs.getBoolean("take_out", false));
			dineIn.setChecked(searchMenuPrefs.getBoolean("dine_in", false));
			openNow.setChecked(searchMenuPrefs.getBoolean("open_now", false));
			updatingToggles = false;
			
			// Collapsed, the single box shows company and location joined by "/". For example,
			// "Cafe" and "Main St" become "Cafe/Main St". Expanded, each value gets its own box.
			if(bothEdittextsShowing == false) {
				String etText = searchMenuPrefs.getString("srch_company", "");
				if(etText.length() > 0 && searchMenuPrefs.getString("srch_loc_text", "").length() > 0)
					etText += "/";
				
				etText += searchMenuPrefs.getString("srch_loc_text", "");
				etRestaurant.setText(etText);
			} else {
				etRestaurant.setText(searchMenuPrefs.getString("srch_company", ""));
			}
			// displays text in the search location box
			etLocation.setText(searchMenuPrefs.getString("srch_loc_text", ""));
			
		} catch(Exception ex) { }
	}
	
	// performs a search based on the current main search settings
	public void loadDishes(boolean showDialog) {
		try {
			// Show and the half plate stay disabled until the dialog is dismissed or cancelled.
			// Both listeners below restore them.
			halfPlateEnabled = false;
			buttonShow.setEnabled(false);
			buttonShow.setTextColor(Color.LTGRAY);
			buttonShow.getBackground().setAlpha(125);
			
			// ready the URL and building it based
			// on the current search parameters
			String url = buildURL(this, "/api/v2/menu_items", 50, 0);
			// With showDialog false, no new dialog is made and the existing one is reused.
			// resetSearchLocation opens its own dialog before calling loadDishes(false) for this
			// reason.
			if(showDialog) {
				// Any previous dialog is dismissed first so only one shows, without its dismiss
				// listener, which would enable Show while this search loads. The catch covers the
				// first call, while dialog is still null.
				try {
					dialog.setOnDismissListener(null);
					dialog.dismiss();
				} catch(Exception ex) { }
				
				dialog = getAndShowNonModalDialog(this,
						"Finding nearby dishes");
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
			}
			
			// A search still loading is cancelled, so its late reply can't overwrite this count
			if(lastMenuItemsRequest != null) {
				lastMenuItemsRequest.cancel(true);
			}
			// creates an async task to perform
			// the requests from the server
			final AsyncTask<Object, Integer, String> menuItemsRequest = getMenuItemsRequest(this, url, numDishesText, dialog);
			lastMenuItemsRequest = menuItemsRequest;
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					halfPlateEnabled = true;
					buttonShow.setEnabled(true);
					buttonShow.setTextColor(Color.WHITE);
					buttonShow.getBackground().setAlpha(255);
				}
			});
			
			// Cancelling also cancels the pending request, so a late result cannot overwrite the
			// count.
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					try {
						menuItemsRequest.cancel(true);
						halfPlateEnabled = true;
						buttonShow.setEnabled(true);
						buttonShow.setTextColor(Color.WHITE);
						buttonShow.getBackground().setAlpha(255);
					} catch(Exception ex) { }
				}
			});
		} catch(Exception ex) { }
	}
	
	// generates preview text for selections
	public String getPreviewText(String commaInput, String separator) {
		// contains the strings we will be parsing from
		// the comma separated input
		List<String> previewList = Arrays.asList(commaInput.split(","));
		// will contain text we are generating
		String previewText = "";
		
		// if there is only 1 string, that is the preview text we get
		if(previewList.size() == 1) {
			previewText = previewList.get(0);
		}
		// if there are 2 strings, add a separator between them
		else if(previewList.size() == 2) {
			previewText = previewList.get(0) + " " + separator + " " + previewList.get(1);
		
		} else { 
		// if there are more than 2 strings, add commas between all
		// strings and separator between 2nd to last and last string
			for(int i = 0; i < previewList.size(); i++) {
				if(i < previewList.size() - 1)
					previewText += previewList.get(i) + ", ";
				else 
					previewText += separator + " " + previewList.get(i);
			}
		}
		if(previewText.length() == 0) {
			previewText = "ANY";
		}
		return previewText;
	}
	
	private boolean resumeHasRun = false;
	@Override
	public void onResume(){
		super.onResume();
		// if resume is running for the first time, don't process
		if (!resumeHasRun) {
			resumeHasRun = true;
			return;
		}

		Bundle extras = getIntent().getExtras();
		boolean redoSearch = true;
		if (extras != null) {
			redoSearch = extras.getBoolean("redo_search", true);
		}
		
		if (redoSearch) {
			loadDishes(true);
			updateUI();
		}
	}

	// overrides the back button on the phone
	public void onBackPressed() {
		super.onBackPressed();
		// if the user is in the main search window,
		// goes back to the start up screen
		overridePendingTransition(R.anim.slide_from_left,
				R.anim.slide_to_right);
	}
}
