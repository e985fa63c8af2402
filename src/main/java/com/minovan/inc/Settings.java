/*
 * Builds a preference-based settings screen and attaches a click handler to each entry; most
 * handlers open another activity with a slide animation. Signed-in state depends on whether
 * Utilities.getAccessToken returns an empty string. That state sets the sign-in/out entry's label,
 * decides whether the account-info entry opens or only shows a toast, and decides whether tapping
 * sign-in/out opens the login screen or sends a logout request. The logout path runs a
 * BackgroundRequest whose callbacks show and dismiss a progress dialog, clear the stored tokens,
 * switch the labels through signOutText and hand over to the login screen.
 */
package com.minovan.inc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.ViewGroup;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class that handles the settings page
 * 
 */
public class Settings extends PreferenceActivity {

	// Button that allows the user to sign in/out depending on their current state
	Preference signInOut;
	/**
	 * Account info entry; signOutText greys its title and summary, so this field must be assigned
	 * before that method first runs.
	 */
	Preference updateInfo;

	// Request variable
	AsyncTask<Object, Integer, String> logoutRequest;

	@Override
	// Setup code executed when the page is created

	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Link to the preference view
		addPreferencesFromResource(R.layout.settings);
		setContentView(R.layout.preferences_layout);

		// Scale all text and views to the screen
		Utilities.scaleAllTextAndViews(Settings.this, (ViewGroup) getWindow()
				.getDecorView());

		// ############ SIGN OUT PREFERENCES ################

		signInOut = findPreference("signInOut");

		signInOut
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// An empty token means signed out, so the tap opens the login screen with
						// from=settings and closes this screen instead of logging out.
						if (Utilities.getAccessToken(Settings.this).equals("")) {
							startActivity(new Intent(Settings.this,
									LoginActivity.class).putExtra("from",
									"settings"));
							overridePendingTransition(R.anim.slide_up,
									R.anim.do_nothing);
							finish();

						} else {
							// The logout host defaults to the staging URL and switches to the
							// production URL only when stagingMode is false.
							String baseURL = Utilities.stagingURL;
							if (!Utilities.stagingMode) {
								baseURL = Utilities.productionURL;
							}

							// Kept in a field so the dialog's cancel listener can reach it;
							// execute passes the method, the URL with the current token appended
							// after /api/v2/api_keys/, and this activity, in that order.
							logoutRequest = new BackgroundRequest() {
								ProgressDialog dialog = new ProgressDialog(
										Settings.this);

								// Runs on the UI thread before the request starts; a touch outside
								// cannot close the dialog, so the back key is the way out, and it
								// cancels the request.
								@Override
								protected void onPreExecute() {
									dialog.setTitle("Logging out...");
									dialog.setMessage(Html
											.fromHtml("Please wait while we log you out of your account..."));
									dialog.setIcon(R.drawable.logo_small);
									dialog.setCanceledOnTouchOutside(false);
									dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(
												DialogInterface dialog) {
											// cancel(true) also interrupts the worker thread, and
											// a cancelled AsyncTask skips onPostExecute, so the
											// tokens are left in place.
											logoutRequest.cancel(true);
										}
									});

									dialog.setIndeterminate(true);
									try {
										dialog.show();
									} catch (Exception e) {
										// Failed to show dialog
									}
								}

								@Override
								protected void onPostExecute(String results) {
									try {
										dialog.dismiss();
									} catch (Exception e) {
										// Failed to dismiss dialog
									}

									try {
										// Success is any reply that parses as JSON with a message
										// string; no status field is read. On success the message
										// is shown, the access and Facebook tokens are cleared,
										// the labels switch to signed out and the login screen
										// replaces this one.
										JSONObject o = new JSONObject(results);

										Toast.makeText(Settings.this,
												o.getString("message"),
												Toast.LENGTH_SHORT).show();
										Utilities
												.clearAccessToken(Settings.this);
										Utilities
												.clearFacebookAccessToken(Settings.this);
										signOutText();
										startActivity(new Intent(
												Settings.this,
												LoginActivity.class).putExtra(
												"from", "settings"));
										overridePendingTransition(
												R.anim.slide_up,
												R.anim.do_nothing);
										finish();

									} catch (JSONException e) {
										// When the reply is not JSON or has no message, both
										// tokens stay and the screen keeps its signed-in labels.
										e.printStackTrace();
										Toast.makeText(Settings.this, "Sorry, could not sign you out", Toast.LENGTH_SHORT).show();
									}
								}

							}.execute("DELETE", baseURL + "/api/v2/api_keys/"
									+ Utilities.getAccessToken(Settings.this),
									Settings.this);

						}
						// Returning false reports the click as not handled by this listener; every
						// listener in this screen does the same.
						return false;
					}
				});

		updateInfo = findPreference("updateInfo");

		updateInfo
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Account details need a token; when signed out, the tap only shows a
						// toast and opens nothing.
						if (Utilities.getAccessToken(Settings.this).equals(""))
							Toast.makeText(Settings.this,
									"You must be signed in to access this",
									Toast.LENGTH_SHORT).show();
						else {
							startActivity(new Intent(Settings.this,
									UpdateAccount.class));
							overridePendingTransition(R.anim.slideleft,
									R.anim.slideright);
						}
						return false;
					}
				});

		// Sets the labels at startup; this must come after updateInfo is looked up, because
		// signOutText recolours that entry.
		if (Utilities.getAccessToken(Settings.this).length() > 0) {
			signInOut.setTitle("Sign Out");
			signInOut.setSummary("Sign out of your account");

		} else
			signOutText();

		// ############ GO TO SPECIFIC PREFERENCES PAGE PREFERENCES ################
		Preference nutritionPrefs = findPreference("nutrition_prefs");

		nutritionPrefs
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// The from extra tells NutritionPrefs it was opened from settings; the
						// fast food page below gets no such extra.
						startActivity(new Intent(Settings.this,
								NutritionPrefs.class).putExtra("from",
								"settings"));
						overridePendingTransition(R.anim.slideleft,
								R.anim.slideright);
						return false;
					}
				});

		// ############ GO TO SPECIFIC PREFERENCES PAGE PREFERENCES ################
		Preference fastFoodPref = findPreference("fast_food_pref");

		fastFoodPref
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(Settings.this, FastFoodSettingsPage.class));
						overridePendingTransition(R.anim.slideleft,
								R.anim.slideright);
						return false;
					}
				});

		// ############ CONTACT US PREFERENCES ################
		Preference contactUs = findPreference("contact_us");

		contactUs
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@SuppressWarnings("deprecation")
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// A send intent with a recipient array and a text/plain type, wrapped in a
						// chooser so the user picks the mail app.
						Intent email = new Intent(Intent.ACTION_SEND);
						email.putExtra(Intent.EXTRA_EMAIL,
								new String[] { "contact@app.example" });
						email.setType("text/plain");
						startActivity(Intent.createChooser(email,
								"Choose email client"));
						overridePendingTransition(R.anim.slideleft,
								R.anim.slideright);
						return false;
					}
				});

		// ############ LOCATION DETECTION PREFERENCES ################
		Preference locationDetection = findPreference("location_detection");

		locationDetection
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Ask if the user wants to open the location settings
						AlertDialog.Builder alert = new AlertDialog.Builder(Settings.this);
						String messageText = "Please enable GPS services within Settings for most accurate results.";

						// Set custom title
						alert.setTitle(Html
								.fromHtml("<font color='#E3DBC6'><b>Location Settings</b></font>"));
						alert.setIcon(R.drawable.logo_small);
						alert.setMessage(Html
								.fromHtml("<font color='#E3DBC6'>"
										+ messageText + "</font>"));

						// The handler is empty because the dialog closes on its own after any
						// button press.
						alert.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {

									}
								});
						alert.setPositiveButton("Settings",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Opens the system location source settings with request
										// code 0.
										Settings.this
												.startActivityForResult(
														new Intent(
																android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
														0);
									}
								});

						alert.show();

						return false;
					}
				});

		// ############ FAQ PREFERENCES ###############

		Preference faq = findPreference("faq");

		faq.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Webview receives the page address in url and a short key in page; the FAQ, terms
				// and privacy entries differ only in these two values.
				startActivity(new Intent(Settings.this, Webview.class)
						.putExtra("url", "http://app.example/faq").putExtra(
								"page", "faq"));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				return false;
			}
		});

		// ################ TOS PREFERENCES ###############

		Preference terms = findPreference("terms");

		terms.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Settings.this, Webview.class).putExtra(
						"url", "http://app.example/terms-of-service")
						.putExtra("page", "terms"));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				return false;
			}
		});

		// ################## PRIVACY PREFERENCES #################

		Preference privacy = findPreference("privacy");

		privacy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(Settings.this, Webview.class).putExtra(
						"url", "http://app.example/privacy-policy")
						.putExtra("page", "privacy"));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				return false;
			}
		});
	}

	// Shows the signed-out state and greys out the account info preference
	public void signOutText() {
		// Used both at startup and after a successful logout. Each span covers the whole current
		// title or summary, from 0 to its length, so calling this again re-wraps text that is
		// already grey.
		signInOut.setTitle("Sign In");
		signInOut.setSummary("Sign in to your account");

		Spannable text = new SpannableString(updateInfo.getTitle());
		text.setSpan(new ForegroundColorSpan(0xffaaaaaa), 0, text.length(), 0);
		updateInfo.setTitle(text);

		text = new SpannableString(updateInfo.getSummary());
		text.setSpan(new ForegroundColorSpan(0xffaaaaaa), 0, text.length(), 0);
		updateInfo.setSummary(text);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Leaving plays slide_down for this screen while the screen underneath uses do_nothing.
		overridePendingTransition(R.anim.do_nothing, R.anim.slide_down);
	}

}
