/*
 * Drives the setup, sign-in, sign-up, Settings and account screens under Robolectric against the
 * stub server. It checks what the screens show, what the server then holds, and which URLs it
 * logged. Screens are built with Robolectric and chained with follow, which asserts the class of
 * the next started activity. waitFor runs the main looper until a toast or state appears, because
 * replies arrive on other threads. Accounts come from signedIn or from a sign-up whose email
 * includes System.nanoTime, so runs never collide on an address.
 */
package com.minovan.inc;

import static com.minovan.inc.AppTestRunner.accessLog;
import static com.minovan.inc.AppTestRunner.follow;
import static com.minovan.inc.AppTestRunner.request;
import static com.minovan.inc.AppTestRunner.signedIn;
import static com.minovan.inc.AppTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ToggleButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class AccountTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Reads the token the app stored; these tests treat an empty string as signed out.
	 */
	private String token() {
		return Utilities.getAccessToken(app);
	}

	private LoginActivity login(String from) {
		// setup() takes the activity through create, start and resume, so the listeners set in
		// onCreate exist before a test clicks.
		return Robolectric.buildActivity(LoginActivity.class, new Intent(app, LoginActivity.class).putExtra("from", from)).setup().get();
	}

	private void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/**
	 * Clicks, then runs the looper until the latest toast has the exact text, or fails at
	 * waitFor's time limit.
	 */
	private void toastAfter(int button, Activity screen, String toast) throws Exception {
		screen.findViewById(button).performClick();
		waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The password travels in the request's body: the URLs the server logged meanwhile lack it. */
	private void sentWithoutPasswordInURL(int logged, String request, String password) throws Exception {
		// Only log text written after the given length counts, so earlier requests don't affect
		// the check. Example: if the log held 500 characters before the click, substring(500) is
		// just the new lines.
		String urls = accessLog().substring(logged);
		assertTrue(urls.contains(request) && !urls.contains(password));
	}

	/** LoginEmail or SignUpEmail answering RESULT_OK hands back to the LoginActivity that asked. */
	private void answer(Activity emailScreen, LoginActivity login) throws Exception {
		// Waits for the email screen to finish, then hands its OK by hand through receiveResult to
		// the started-for-result intent. That runs LoginActivity.onActivityResult with the request
		// code it used.
		waitFor(emailScreen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(emailScreen).getResultCode());
		Intent asked = shadowOf(login).getNextStartedActivityForResult().intent;
		shadowOf(login).receiveResult(asked, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void firstRunSetupSavesDietsAndFastFoodThenCompletes() throws Exception {
		InitialSetup setup = Robolectric.buildActivity(InitialSetup.class).setup().get();
		setup.findViewById(R.id.button_start).performClick();
		NutritionPrefs prefs = follow(setup, NutritionPrefs.class);
		((ToggleButton) prefs.findViewById(R.id.square2)).setChecked(true);
		((ToggleButton) prefs.findViewById(R.id.square3)).setChecked(true);
		((ToggleButton) prefs.findViewById(R.id.square19)).setChecked(true);
		// Three toggles are ticked. The asserts expect Vegan and Weight Watchers flags in
		// SetupFile, but only "Vegan,Gluten Free" in both search keys, so Weight Watchers is not
		// copied into the search preferences.
		prefs.findViewById(R.id.button_save).performClick();

		SharedPreferences setupFile = app.getSharedPreferences("SetupFile", 0);
		SharedPreferences search = app.getSharedPreferences("MainSearchPrefs", 0);
		assertTrue(setupFile.getBoolean("Vegan", false) && setupFile.getBoolean("Weight Watchers", false));
		assertEquals("Vegan,Gluten Free", search.getString("dietary_desires", ""));
		assertEquals("Vegan,Gluten Free", search.getString("nutrition_prefs", ""));

		FastFoodPref fastFood = follow(prefs, FastFoodPref.class);
		fastFood.findViewById(R.id.buttonYes).performClick();
		assertTrue(setupFile.getBoolean("INCLUDE_FAST_FOOD", false));
		// follow builds LoginActivity from FastFoodPref's intent, so SetupComplete turning true
		// relies on that intent carrying from=init.
		follow(fastFood, LoginActivity.class);
		assertTrue(setupFile.getBoolean("SetupComplete", false));
	}

	@Test
	public void setupBackWalksBack() {
		// Each screen gets from=init. Pressing back must then start the previous setup screen,
		// which follow checks by class.
		Intent init = new Intent().putExtra("from", "init");
		FastFoodPref fastFood = Robolectric.buildActivity(FastFoodPref.class, init).setup().get();
		fastFood.onBackPressed();
		follow(fastFood, NutritionPrefs.class).onBackPressed();
		NutritionPrefs prefs = Robolectric.buildActivity(NutritionPrefs.class, init).setup().get();
		prefs.onBackPressed();
		follow(prefs, InitialSetup.class);
	}

	@Test
	public void signUpChecksFieldsCreatesAccountAndOpensMainMenu() throws Exception {
		LoginActivity login = login("Splashscreen");
		login.findViewById(R.id.button_signup).performClick();
		SignUpEmail signUp = follow(login, SignUpEmail.class);
		// nanoTime makes the address new on every run, so this sign-up is not refused as taken.
		// The same address is reused below to get that refusal.
		String email = "new" + System.nanoTime() + "@mail.example";
		type(signUp, R.id.editText1, "Ana");
		type(signUp, R.id.editText3, email);
		// With the last name still blank, a five-character password gives the length message
		// first. Only once the password is valid does the empty-field message appear.
		type(signUp, R.id.editText4, "short");
		toastAfter(R.id.button_signupnow, signUp, "Password must be at least six characters");
		type(signUp, R.id.editText4, "secret1");
		toastAfter(R.id.button_signupnow, signUp, "Please fill out all of the above forms");
		type(signUp, R.id.editText2, "Ruiz");
		int logged = accessLog().length();
		toastAfter(R.id.button_signupnow, signUp, "Welcome, Ana!");
		sentWithoutPasswordInURL(logged, "POST /api/v2/users", "secret1");
		answer(signUp, login);
		assertEquals("Ana", request(RestClient.RequestMethod.GET, "/api/v2/users/" + token()).getJSONObject("user").getString("first_name"));
		follow(login, MainMenu.class);

		SignUpEmail again = Robolectric.buildActivity(SignUpEmail.class).setup().get();
		type(again, R.id.editText1, "Ana");
		type(again, R.id.editText2, "Ruiz");
		type(again, R.id.editText3, email);
		type(again, R.id.editText4, "secret1");
		toastAfter(R.id.button_signupnow, again, "Email has already been taken");
		assertFalse(again.isFinishing());
	}

	@Test
	public void signInRefusesAWrongPasswordAndStoresTheToken() throws Exception {
		String email = signedIn();
		// signedIn stores a token. Clearing it starts LoginActivity signed out while the account
		// stays on the server.
		Utilities.clearAccessToken(app);
		LoginActivity login = login("Splashscreen");
		login.findViewById(R.id.button_email).performClick();
		LoginEmail signIn = follow(login, LoginEmail.class);
		type(signIn, R.id.editText3, email);
		type(signIn, R.id.editText4, "wrong-password");
		toastAfter(R.id.button_signin, signIn, "Invalid email or password");
		// A refused sign-in must store nothing.
		assertEquals("", token());

		type(signIn, R.id.editText4, "secret1");
		int logged = accessLog().length();
		toastAfter(R.id.button_signin, signIn, "Signed in as " + email);
		sentWithoutPasswordInURL(logged, "POST /api/v2/api_keys", "secret1");
		answer(signIn, login);
		assertTrue(token().length() > 0);
		follow(login, MainMenu.class);
	}

	@Test
	public void forgotPasswordSendsTheTypedEmail() throws Exception {
		String email = signedIn();
		LoginEmail signIn = Robolectric.buildActivity(LoginEmail.class).setup().get();
		type(signIn, R.id.editText3, email);
		signIn.findViewById(R.id.forgot).performClick();
		AlertDialog reset = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The dialog's text field is looked up by id 0, and it must already hold the email typed
		// on the sign-in screen.
		EditText field = (EditText) reset.findViewById(0);
		assertEquals(email, field.getText().toString());
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ("Password reset instructions were sent to " + email).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void facebookSignInTradesTheTokenAndReturnsWhereItCameFrom() throws Exception {
		LoginActivity login = login("Splashscreen");
		login.findViewById(R.id.button_facebook).performClick();
		// One click on the Facebook button is expected to finish with an app token stored and a
		// saved Facebook token carrying the asserted prefix.
		waitFor(() -> token().length() > 0);
		String facebookToken = app.getSharedPreferences("UserInfo", 0).getString("fb_access_token", "");
		assertTrue(facebookToken.startsWith("fb-"));
		follow(login, MainMenu.class);
		String account = request(RestClient.RequestMethod.GET, "/api/v2/users/" + token()).getJSONObject("user").getString("email");

		// Signed out in Settings, the phone's Facebook person signs in again: the same account
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// Signing out from Settings starts LoginActivity. The later follow to Settings expects
		// this login to lead back there rather than to MainMenu.
		clickPreference(settings, "signInOut");
		waitFor(() -> token().isEmpty());
		LoginActivity fromSettings = follow(settings, LoginActivity.class);
		fromSettings.findViewById(R.id.button_facebook).performClick();
		waitFor(fromSettings::isFinishing);
		follow(fromSettings, Settings.class);
		// The matching email shows that the second Facebook sign-in reached the first account, not
		// a new one.
		assertEquals(account, request(RestClient.RequestMethod.GET, "/api/v2/users/" + token()).getJSONObject("user").getString("email"));
	}

	@Test
	public void withoutAnAccountMySavedAndSubmitRefuse() {
		LoginActivity login = login("Splashscreen");
		login.findViewById(R.id.button_skip).performClick();
		MainMenu menu = follow(login, MainMenu.class);
		menu.findViewById(R.id.buttonMySaved).performClick();
		assertEquals("You must be logged in to save dishes", ShadowToast.getTextOfLatestToast());
		menu.findViewById(R.id.buttonSubmitDish).performClick();
		assertEquals("You must be logged in to submit a dish", ShadowToast.getTextOfLatestToast());
		// Both refusals only toast; neither button may start another screen.
		assertEquals(null, shadowOf(menu).getNextStartedActivity());
	}

	private void clickPreference(Settings settings, String key) {
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
	}

	@Test
	public void settingsSignsOutAndBackIn() throws Exception {
		String email = signedIn();
		String oldToken = token();
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		// The title reads Sign Out while a token is stored. The same check at the end shows it
		// returns after signing back in.
		assertEquals("Sign Out", settings.findPreference("signInOut").getTitle().toString());
		clickPreference(settings, "signInOut");
		waitFor(() -> "You have been signed out".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", token());
		// The old token must stop working on the server: a user lookup with it answers status 422
		// in the JSON.
		assertEquals(422, request(RestClient.RequestMethod.GET, "/api/v2/users/" + oldToken).getInt("status"));
		LoginActivity login = follow(settings, LoginActivity.class);

		Settings signedOut = Robolectric.buildActivity(Settings.class).setup().get();
		clickPreference(signedOut, "updateInfo");
		assertEquals("You must be signed in to access this", ShadowToast.getTextOfLatestToast());

		login.findViewById(R.id.button_email).performClick();
		LoginEmail signIn = follow(login, LoginEmail.class);
		type(signIn, R.id.editText3, email);
		type(signIn, R.id.editText4, "secret1");
		signIn.findViewById(R.id.button_signin).performClick();
		// The OK reaches the LoginActivity that Settings started, whose goOn returns to Settings.
		answer(signIn, login);
		Settings back = follow(login, Settings.class);
		assertEquals("Sign Out", back.findPreference("signInOut").getTitle().toString());
	}

	@Test
	public void updateAccountLoadsChecksAndSaves() throws Exception {
		String email = signedIn();
		UpdateAccount update = Robolectric.buildActivity(UpdateAccount.class).setup().get();
		EditText first = update.findViewById(R.id.editText1);
		// The form fills in after a server reply, so the test waits for "Pat", signedIn's first
		// name, before reading the fields.
		waitFor(() -> first.getText().toString().equals("Pat"));
		assertEquals(email, ((EditText) update.findViewById(R.id.editText3)).getText().toString());

		first.setText("");
		toastAfter(R.id.button_update, update, "All forms besides password are required");
		first.setText("Sam");
		type(update, R.id.editText4, "short");
		toastAfter(R.id.button_update, update, "Password must be at least six characters");
		type(update, R.id.editText4, "newsecret");
		int logged = accessLog().length();
		toastAfter(R.id.button_update, update, "Your account has been updated");
		// The trailing slash matches any user id, and the new password must not appear in any
		// logged URL.
		sentWithoutPasswordInURL(logged, "PUT /api/v2/users/", "newsecret");
		assertTrue(update.isFinishing());

		assertEquals("Sam", request(RestClient.RequestMethod.GET, "/api/v2/users/" + token()).getJSONObject("user").getString("first_name"));
		// Signing in with the password in the query string shows that the new password works (201)
		// and the old one is refused (422).
		String signIn = "/api/v2/api_keys?email=" + email + "&password=";
		assertEquals(201, request(RestClient.RequestMethod.POST, signIn + "newsecret").getInt("status"));
		assertEquals(422, request(RestClient.RequestMethod.POST, signIn + "secret1").getInt("status"));
	}
}
