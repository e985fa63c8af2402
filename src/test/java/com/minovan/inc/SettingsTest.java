/*
 * Drives the Settings screen and the screens it opens under Robolectric, checking both their views
 * and the shared preferences they write, then how MainSearch, the home-screen widget and sign-up
 * act on those values. Most tests start from settingsAfterClicking, read the started intent from
 * the activity's shadow and build the next activity from it. Expected counts and dish lists come
 * from the server's answers through AppTestRunner.request rather than from fixed values.
 */
package com.minovan.inc;

import static com.minovan.inc.AppTestRunner.follow;
import static com.minovan.inc.AppTestRunner.request;
import static com.minovan.inc.AppTestRunner.signedIn;
import static com.minovan.inc.AppTestRunner.waitFor;
import static com.minovan.inc.DishTest.text;
import static com.minovan.inc.SearchTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.Preference;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(AppTestRunner.class)
public class SettingsTest {

	/**
	 * Application context; both preference files are opened on it with mode 0 (private).
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final SharedPreferences search = app.getSharedPreferences("MainSearchPrefs", 0);

	/**
	 * Builds a fully set-up Settings activity and calls the named preference's click listener
	 * directly instead of tapping a row. A key with no preference or no listener fails with a
	 * NullPointerException. The activity is returned so callers can read what it started.
	 */
	private Settings settingsAfterClicking(String key) {
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		Preference preference = settings.findPreference(key);
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return settings;
	}

	@Test
	public void startSearchPreferencesWithZone() throws Exception {
		Settings settings = settingsAfterClicking("nutrition_prefs");
		Intent opened = shadowOf(settings).getNextStartedActivity();
		// Building from the started intent gives NutritionPrefs the same extras as on a device;
		// the controller is kept for the recreate below.
		ActivityController<NutritionPrefs> controller = Robolectric.buildActivity(NutritionPrefs.class, opened).setup();
		NutritionPrefs prefs = controller.get();
		assertEquals("Start Search\nPreferences", text(prefs, R.id.textView1));
		assertEquals("Zone", text(prefs, R.id.square19));
		((ToggleButton) prefs.findViewById(R.id.square2)).setChecked(true);
		((ToggleButton) prefs.findViewById(R.id.square19)).setChecked(true);

		// Turned, the screen is made again from its saved state: the 20th square stays blank
		prefs = controller.recreate().get();
		ToggleButton blank = prefs.findViewById(R.id.square20);
		assertEquals("", blank.getText().toString());
		assertFalse(blank.isEnabled());
		// With square2 and square19 checked, saving stores "Vegan,Zone", so square2 reads Vegan.
		prefs.findViewById(R.id.button_save).performClick();
		assertTrue(prefs.isFinishing());
		assertEquals("Vegan,Zone", search.getString("nutrition_prefs", ""));
		assertTrue(app.getSharedPreferences("SetupFile", 0).getBoolean("Zone", false));

		// Paleo is written first so the reset below visibly replaces dietary_desires with the
		// saved nutrition_prefs.
		search.edit().putString("dietary_desires", "Paleo").commit();
		MainSearch screen = Robolectric.buildActivity(MainSearch.class).setup().get();
		screen.findViewById(R.id.buttonReset).performClick();
		assertEquals("Vegan,Zone", search.getString("dietary_desires", ""));
	}

	@Test
	public void fastFoodSwitchDecidesTheSearch() throws Exception {
		Settings settings = settingsAfterClicking("fast_food_pref");
		FastFoodSettingsPage page = follow(settings, FastFoodSettingsPage.class);
		ToggleButton fastFood = page.findViewById(R.id.toggleButton1);
		assertFalse(fastFood.isChecked());
		// The toggle writes INCLUDE_FAST_FOOD as soon as it changes; this page needs no save step.
		fastFood.setChecked(true);
		assertTrue(app.getSharedPreferences("SetupFile", 0).getBoolean("INCLUDE_FAST_FOOD", false));

		MainSearch screen = Robolectric.buildActivity(MainSearch.class).setup().get();
		// MainSearch stores its query URL during setup, so the flag already shows there.
		assertTrue(search.getString("stored_url", "").contains("&fast_food=1"));
		// With limit=1 the count is still the server's total for fast-food items; the dish-count
		// label is polled until it matches.
		int withFastFood = request(RestClient.RequestMethod.GET, "/api/v2/menu_items?limit=1&fast_food=1").getInt("count");
		waitFor(() -> text(screen, R.id.textViewNumDishes).equals(withFastFood + ""));

		// A fresh page reads the flag back from SetupFile, so its toggle starts checked.
		FastFoodSettingsPage again = Robolectric.buildActivity(FastFoodSettingsPage.class).setup().get();
		assertTrue(((ToggleButton) again.findViewById(R.id.toggleButton1)).isChecked());
		((ToggleButton) again.findViewById(R.id.toggleButton1)).setChecked(false);
		// Setting up MainSearch again rewrites stored_url, now with fast_food=0.
		Robolectric.buildActivity(MainSearch.class).setup();
		assertTrue(search.getString("stored_url", "").contains("&fast_food=0"));
	}

	@Test
	public void contactLocationAndPages() {
		Intent chooser = shadowOf(settingsAfterClicking("contact_us")).getNextStartedActivity();
		// Contact opens a chooser, and the e-mail intent travels inside it as EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("contact@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		Settings settings = settingsAfterClicking("location_detection");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Location Settings", shadowOf(prompt).getTitle().toString());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		// The positive button starts location settings for a result, so it is read from the
		// for-result queue.
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(settings).getNextStartedActivityForResult().intent.getAction());

		// Each row pairs a preference key with the URL its web page must load.
		String[][] pages = { { "faq", "http://app.example/faq" }, { "terms", "http://app.example/terms-of-service" }, { "privacy", "http://app.example/privacy-policy" } };
		for (String[] page : pages) {
			Webview web = follow(settingsAfterClicking(page[0]), Webview.class);
			assertEquals(page[1], shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		}
	}

	/** A tap on the widget goes through Splashscreen, which opens the screen with MainMenu beneath. */
	private Intent openedThroughSplash(View tap, Class<?> screen) {
		tap.performClick();
		// The tap's intent is recorded on the application, not on any activity.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue(opened.getBooleanExtra("from_widget", false));
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class, opened).setup().get();
		// One second of main looper time lets the splash screen's delayed start run.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		// Splashscreen starts two activities. Their order is not fixed here, so the method takes
		// whichever names the wanted screen and checks that the other is MainMenu.
		Intent first = shadowOf(splash).getNextStartedActivity(), second = shadowOf(splash).getNextStartedActivity();
		Intent result = first.getComponent().getClassName().equals(screen.getName()) ? first : second;
		assertEquals(screen.getName(), result.getComponent().getClassName());
		assertEquals(MainMenu.class.getName(), (result == first ? second : first).getComponent().getClassName());
		return result;
	}

	@Test
	public void widgetShowsADishFromTheStoredSearchAndOpensIt() throws Exception {
		// Sign-in, finished setup and a Vegan search are put in place, and building MainSearch
		// stores the search the widget should reuse.
		signedIn();
		app.getSharedPreferences("SetupFile", 0).edit().putBoolean("SetupComplete", true).commit();
		search.edit().putString("dietary_desires", "Vegan").commit();
		Robolectric.buildActivity(MainSearch.class).setup();
		// Up to 200 vegan non-fast-food items; every shown dish must appear in this JSON text.
		String vegan = request(RestClient.RequestMethod.GET, "/api/v2/menu_items?limit=200&fast_food=0&diet[]=Vegan").getJSONArray("menu_items").toString();

		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Two widgets, updated together; the first is the one tapped below
		int[] ids = widgets.createWidgets(HealthyWidgetProvider.class, R.layout.widget_layout, 2);
		int id = ids[0];
		// A widget's spinner hides once its dish has loaded.
		waitFor(() -> widgets.getViewFor(ids[1]).findViewById(R.id.spinner).getVisibility() == View.GONE);
		View widget = widgets.getViewFor(id);
		String name = ((TextView) widget.findViewById(R.id.dishName)).getText().toString();
		assertTrue(vegan.contains("\"name\":\"" + name + "\""));
		// Digits and a unit are required, e.g. "350 cal" and "7 pts".
		assertTrue(((TextView) widget.findViewById(R.id.calories)).getText().toString().matches("\\d+ cal"));
		assertTrue(((TextView) widget.findViewById(R.id.points)).getText().toString().matches("\\d+ pts"));
		assertEquals("at ", ((TextView) widget.findViewById(R.id.at)).getText().toString());

		widget.findViewById(R.id.nextDish).performClick();
		// Next dish sends an update broadcast for the tapped widget only; the test hands it to a
		// new provider itself.
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
		assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, next.getAction());
		assertEquals(id, next.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)[0]);
		new HealthyWidgetProvider().onReceive(app, next);
		// The spinner is visible right after onReceive returns, so the dish loads after the call.
		assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.spinner).getVisibility());
		waitFor(() -> widgets.getViewFor(id).findViewById(R.id.spinner).getVisibility() == View.GONE);
		widget = widgets.getViewFor(id);
		name = ((TextView) widget.findViewById(R.id.dishName)).getText().toString();

		Intent dish = openedThroughSplash(widget.findViewById(R.id.dishPhoto), DishResult.class);
		// Matching "id":N,"name":"..." as one string ties the opened dish's id to the shown name,
		// and it depends on the server writing id just before name.
		assertTrue(vegan.contains("\"id\":" + dish.getIntExtra("id", 0) + ",\"name\":\"" + name + "\""));
		// The home screen may have taken a later update meanwhile (the broadcast came too): the widget as it shows now
		widget = widgets.getViewFor(id);
		String shown = ((TextView) widget.findViewById(R.id.restaurantName)).getText().toString();
		Intent restaurant = openedThroughSplash(widget.findViewById(R.id.restaurantName), RestaurantResult.class);
		assertEquals(shown, restaurant.getStringExtra("restaurant_name"));
	}

	@Test
	public void noConnectionShowsItsDialogAndSendsNothing() throws Exception {
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		SignUpEmail signUp = Robolectric.buildActivity(SignUpEmail.class).setup().get();
		// A new address on each run means a server account for it could only come from this
		// sign-up.
		String email = "offline" + System.nanoTime() + "@mail.example";
		int[] fields = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4 };
		String[] values = { "Ana", "Ruiz", email, "secret1" };
		for (int i = 0; i < fields.length; i++)
			((EditText) signUp.findViewById(fields[i])).setText(values[i]);
		signUp.findViewById(R.id.button_signupnow).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals("No Internet Connection"));
		// Asking for an API key with these details gives status 422, taken here as no account
		// having been made.
		assertEquals(422, request(RestClient.RequestMethod.POST, "/api/v2/api_keys?email=" + email + "&password=secret1").getInt("status"));
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(signUp).getNextStartedActivity().getAction());
	}
}
