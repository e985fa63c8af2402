/*
 * Covers the main menu, MainSearch with its live count, toggles, typed locations, reset and filter
 * screens, and the rating prompt. The test reads and writes the same MainSearchPrefs file the
 * screens use, and feeds location fixes through the shadow LocationManager after location
 * permission is granted before each test. Counts are never fixed: serverCount replays the app's
 * last stored search URL through request, and shownCount waits for the screen to show that number.
 * Dialog presses go through press, which runs the main looper so the press takes effect before the
 * test goes on. The filter helper runs the same store, preview, count and Back steps for each
 * list-type filter screen.
 */
package com.minovan.inc;

import static com.minovan.inc.AppTestRunner.follow;
import static com.minovan.inc.AppTestRunner.request;
import static com.minovan.inc.AppTestRunner.signedIn;
import static com.minovan.inc.AppTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SearchTest {

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The same preferences file the screens write, so the test can preset options and read what a
	 * screen stored.
	 */
	private final SharedPreferences search = app.getSharedPreferences("MainSearchPrefs", 0);
	private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

	@Before
	public void grantLocation() {
		// Location access is granted before each screen is built.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private static Location fix(double lat, double lon) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lon);
		// Each fix is stamped with the current time and the GPS provider.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The server's count for the search the app stored last. */
	private String serverCount() throws Exception {
		// Removing Utilities.productionURL from the stored URL leaves the path and query that
		// request takes.
		String url = search.getString("stored_url", "").replace(Utilities.productionURL, "");
		// Returned as a string so it compares directly with the count TextView's text.
		return String.valueOf(request(RestClient.RequestMethod.GET, url).getInt("count"));
	}

	/** Waits for the shown count to be the server's count for the stored search, and returns it. */
	private String shownCount(MainSearch screen) throws Exception {
		TextView count = screen.findViewById(R.id.textViewNumDishes);
		// The expected value is taken once, from whatever search is stored at that moment, so
		// stored_url must already hold the search whose count the screen will show.
		String expected = serverCount();
		waitFor(() -> count.getText().toString().equals(expected));
		return expected;
	}

	/** Presses a dialog button; the dialog hands the press on through the main looper. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Running the main looper delivers the queued press, so the next dialog or started
		// activity is visible on return.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private MainSearch mainSearch() {
		// redo_search true makes the screen run a new search; with false (as in the toggle test)
		// it starts none.
		return Robolectric.buildActivity(MainSearch.class, new Intent().putExtra("from", "main_menu").putExtra("redo_search", true)).setup().get();
	}

	@Test
	public void mainMenuStoresTheLocationAndOpensEachScreen() throws Exception {
		signedIn();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// A simulated fix at 37.95, -122.05 is stored as the strings lat and long, and the search
		// screen's stored URL then carries both.
		shadowOf(locations).simulateLocation(fix(37.95, -122.05));
		waitFor(() -> search.getString("lat", "").equals("37.95"));
		assertEquals("-122.05", search.getString("long", ""));
		menu.findViewById(R.id.buttonSearchMenu).performClick();
		follow(menu, MainSearch.class);
		assertTrue(search.getString("stored_url", "").contains("&lat=37.95&long=-122.05"));

		// buttons[i] must open screens[i]; only the search button also passes redo_search true.
		int[] buttons = { R.id.buttonSearchMenu, R.id.buttonQuickResults, R.id.buttonMySaved, R.id.buttonSubmitDish, R.id.buttonSettings };
		Class<?>[] screens = { MainSearch.class, SearchResults.class, MySaved.class, SubmitDish.class, Settings.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			Intent next = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			if (i == 0)
				assertTrue(next.getBooleanExtra("redo_search", false));
		}
	}

	@Test
	public void mainMenuAsksToTurnOnLocationWhenNoProviderIsOn() {
		// With GPS off, the menu shows "GPS Disabled", and its positive button starts the location
		// settings screen for a result.
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("GPS Disabled", shadowOf(prompt).getTitle().toString());
		press(prompt, DialogInterface.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(menu).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void fifthResultsVisitLeadsToOneRatingPrompt() {
		// Five results screens, created but not set up, are enough for the next main menu to ask
		// whether the user likes the app.
		for (int i = 0; i < 5; i++)
			Robolectric.buildActivity(SearchResults.class, new Intent().putExtra("from", "main_menu")).create();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		AlertDialog like = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you like DinerWise?", shadowOf(like).getTitle().toString());
		// Yes leads to "Rate Us", and its positive button opens the store page for the app's
		// package.
		press(like, DialogInterface.BUTTON_POSITIVE);
		AlertDialog rate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate Us", shadowOf(rate).getTitle().toString());
		press(rate, DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.minovan.inc", shadowOf(menu).getNextStartedActivity().getDataString());

		// Setting show_user_ratings_popup in UserInfo brings the prompt back. Answering no leads
		// to "Tell Us Why", whose positive button starts a chooser wrapping an email to the
		// feedback address.
		app.getSharedPreferences("UserInfo", 0).edit().putBoolean("show_user_ratings_popup", true).commit();
		MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		AlertDialog why = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Tell Us Why", shadowOf(why).getTitle().toString());
		press(why, DialogInterface.BUTTON_POSITIVE);
		Intent chooser = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("feedback@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// After both answers, a new main menu shows no prompt; reset first drops the dialogs
		// remembered from above.
		ShadowAlertDialog.reset();
		Robolectric.buildActivity(MainMenu.class).setup();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void searchCountFollowsTogglesAndRestaurantName() throws Exception {
		// Back from the results (no new search), a stored toggle is shown and starts no search
		search.edit().putBoolean("delivery", true).commit();
		// Built with redo_search false and delivery stored, the screen shows the toggle checked
		// and opens no dialog, so it starts no search. Delivery is cleared afterwards so later
		// screens begin unfiltered.
		MainSearch back = Robolectric.buildActivity(MainSearch.class, new Intent().putExtra("redo_search", false)).setup().get();
		assertTrue(((ToggleButton) back.findViewById(R.id.buttonDelivery)).isChecked());
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
		search.edit().putBoolean("delivery", false).commit();

		MainSearch screen = mainSearch();
		// all is the count with no toggle on. Each toggle must change the count when checked and
		// bring back that same count when unchecked.
		String all = shownCount(screen);
		for (int id : new int[] { R.id.buttonDelivery, R.id.buttonTakeOut, R.id.buttonDineIn, R.id.buttonOpenNow }) {
			ToggleButton toggle = screen.findViewById(id);
			toggle.setChecked(true);
			assertNotEquals(all, shownCount(screen));
			toggle.setChecked(false);
			assertEquals(all, shownCount(screen));
		}
		EditText restaurant = screen.findViewById(R.id.editTextRestaurant);
		restaurant.setText("Sakura");
		// The dialogs are counted before Enter; the down and up key events together must open
		// exactly one dialog, and the search for "Sakura" then counts 5.
		int dialogs = ShadowDialog.getShownDialogs().size();
		restaurant.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		restaurant.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals("5", shownCount(screen));
	}

	@Test
	public void aSecondToggleWhileSearchingReplacesTheFirstSearch() throws Exception {
		MainSearch screen = mainSearch();
		shownCount(screen);
		List<Runnable> held = new ArrayList<>();
		// Holding the executor's tasks in a list keeps both toggle searches from running, so Show
		// stays disabled while they wait.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		((ToggleButton) screen.findViewById(R.id.buttonDelivery)).setChecked(true);
		((ToggleButton) screen.findViewById(R.id.buttonTakeOut)).setChecked(true);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(screen.findViewById(R.id.buttonShow).isEnabled());
		ShadowPausedAsyncTask.overrideExecutor(null);
		// With the executor restored, the held searches run in their queued order. The shown count
		// must then match the server's count for whatever stored_url holds last, and Show is
		// enabled again.
		held.forEach(Runnable::run);
		assertEquals(serverCount(), shownCount(screen));
		assertTrue(screen.findViewById(R.id.buttonShow).isEnabled());
	}

	@Test
	public void searchByTypedLocationAndReset() throws Exception {
		shadowOf(locations).simulateLocation(fix(37.902481, -122.065017));
		// Vegan is stored under nutrition_prefs before the screen opens; after Reset it shows up
		// as dietary_desires and on the button.
		app.getSharedPreferences("MainSearchPrefs", 0).edit().putString("nutrition_prefs", "Vegan").commit();
		MainSearch screen = mainSearch();
		String near = shownCount(screen);
		Address losAngeles = new Address(Locale.US);
		losAngeles.setLatitude(34.05);
		losAngeles.setLongitude(-118.24);
		// The test geocoder answers by name: "Los Angeles" gives 34.05, -118.24, and "Nowhere" has
		// no entry, so the screen shows a toast mentioning location.
		AppTestRunner.ShadowGeocoderByName.addresses.put("Los Angeles", Collections.singletonList(losAngeles));

		EditText location = screen.findViewById(R.id.editTextLocation);
		location.setText("Nowhere");
		location.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().toLowerCase().contains("location"));
		// The geocoder may wait on the network: not on the UI thread
		assertNotEquals(android.os.Looper.getMainLooper().getThread(), AppTestRunner.ShadowGeocoderByName.lastCaller);
		location.setText("Los Angeles");
		location.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		// A found place replaces the stored latitude, and the count moves away from the count near
		// the fix.
		waitFor(() -> search.getString("lat", "").equals("34.05"));
		assertNotEquals(near, shownCount(screen));

		screen.findViewById(R.id.buttonReset).performClick();
		// After Reset, a new fix is stored again, and srch_loc reads false.
		shadowOf(locations).simulateLocation(fix(37.902481, -122.065017));
		waitFor(() -> search.getString("lat", "").equals("37.902481"));
		assertEquals("Vegan", search.getString("dietary_desires", ""));
		assertEquals("Vegan", ((Button) screen.findViewById(R.id.buttonDietaryDesires)).getText().toString());
		assertFalse(search.getBoolean("srch_loc", true));
	}

	@Test
	public void showAndHalfPlateOpenResults() throws Exception {
		MainSearch screen = mainSearch();
		// Show is pressed only after it is enabled, and it opens SearchResults marked as coming
		// from main_search.
		waitFor(() -> screen.findViewById(R.id.buttonShow).isEnabled());
		screen.findViewById(R.id.buttonShow).performClick();
		assertEquals("main_search", follow(screen, SearchResults.class).getIntent().getStringExtra("from"));

		MainSearch again = mainSearch();
		// The touch is sent only once halfPlateEnabled is true.
		waitFor(() -> again.halfPlateEnabled);
		android.view.View plate = again.findViewById(R.id.halfPlate);
		// The touch falls at 60 percent of the plate's height and half its width; for a plate 200
		// pixels tall, that is y = 120. A down and an up at that point open SearchResults.
		float y = plate.getHeight() * 0.6f, x = plate.getWidth() / 2f;
		plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		plate.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		follow(again, SearchResults.class);
	}

	/**
	 * Opens a filter screen from MainSearch, checks some squares and presses Done: the choice is
	 * stored, MainSearch comes back with its preview and a count that follows. Back keeps it.
	 */
	private void filter(int button, Class<? extends Activity> screenClass, String key, String stored, String preview, int... squares) throws Exception {
		// Each filter starts from a fresh search, so all is the unfiltered count that the filtered
		// count must differ from.
		MainSearch screen = mainSearch();
		String all = shownCount(screen);
		screen.findViewById(button).performClick();
		Activity filterScreen = follow(screen, screenClass);
		for (int square : squares)
			((ToggleButton) filterScreen.findViewById(square)).setChecked(true);
		// Done stores the checked squares' values joined by commas and returns to MainSearch,
		// whose button shows the preview.
		filterScreen.findViewById(R.id.button_done).performClick();
		assertEquals(stored, search.getString(key, ""));
		MainSearch back = follow(filterScreen, MainSearch.class);
		assertEquals(preview, ((Button) back.findViewById(button)).getText().toString());
		assertNotEquals(all, shownCount(back));

		// Reopening, unchecking the first square and pressing Back must leave the stored value
		// unchanged and return with redo_search false.
		back.findViewById(button).performClick();
		Activity again = follow(back, screenClass);
		((ToggleButton) again.findViewById(squares[0])).setChecked(false);
		again.onBackPressed();
		assertEquals(stored, search.getString(key, ""));
		assertFalse(follow(again, MainSearch.class).getIntent().getBooleanExtra("redo_search", true));
	}

	@Test
	public void dietaryDesiresFilter() throws Exception {
		// Two desires are stored comma-joined, and the preview joins them with "and".
		filter(R.id.buttonDietaryDesires, DietaryDesires.class, "dietary_desires", "Vegan,Gluten Free", "Vegan and Gluten Free", R.id.square2, R.id.square3);
	}

	@Test
	public void cuisineFilter() throws Exception {
		// Three cuisines give a preview listed with commas and a final "or".
		filter(R.id.buttonCuisine, Cuisine.class, "cuisine", "Italian,Mexican,Thai", "Italian, Mexican, or Thai", R.id.square2, R.id.square3, R.id.square6);
	}

	@Test
	public void ingredientsFilter() throws Exception {
		// A single square stores and previews just its own value.
		filter(R.id.buttonIngredients, Ingredients.class, "ingredients", "Tofu", "Tofu", R.id.square7);
	}

	@Test
	public void dishTypeFilter() throws Exception {
		// Two dish types give a preview joined by "or".
		filter(R.id.buttonTypeOfDish, DishType.class, "type_of_dish", "Salad,Soup", "Salad or Soup", R.id.square3, R.id.square4);
	}

	@Test
	public void caloriesFilter() throws Exception {
		MainSearch screen = mainSearch();
		String all = shownCount(screen);
		screen.findViewById(R.id.buttonCalories).performClick();
		CaloriesAndPoints calories = follow(screen, CaloriesAndPoints.class);
		// The number field stays hidden until the Calories choice is pressed.
		assertEquals(android.view.View.INVISIBLE, calories.findViewById(R.id.editTextCalories).getVisibility());
		calories.findViewById(R.id.buttonCalories).performClick();
		((EditText) calories.findViewById(R.id.editTextCalories)).setText("400");
		calories.findViewById(R.id.button_done).performClick();
		// The choice is stored as kind then number, "Calories,400", and previewed as "400
		// Calories".
		assertEquals("Calories,400", search.getString("calories_and_points", ""));
		MainSearch back = follow(calories, MainSearch.class);
		assertEquals("400 Calories", ((Button) back.findViewById(R.id.buttonCalories)).getText().toString());
		assertNotEquals(all, shownCount(back));

		back.findViewById(R.id.buttonCalories).performClick();
		CaloriesAndPoints again = follow(back, CaloriesAndPoints.class);
		assertEquals("400", ((EditText) again.findViewById(R.id.editTextCalories)).getText().toString());
		// Off followed by Back keeps the stored "Calories,400", since Back leaves the choice as it
		// was.
		again.findViewById(R.id.buttonOff).performClick();
		again.onBackPressed();
		assertEquals("Calories,400", search.getString("calories_and_points", ""));

		// Points: Calories, then Points (the field stays), then a number; two numbers, two counts
		MainSearch from = follow(again, MainSearch.class);
		String[] counts = new String[2];
		// Each round presses Calories, then Points (the field stays), then enters a number. The
		// stored URL carries it as max_pt, and the two numbers must give two different counts.
		for (int i = 0; i < 2; i++) {
			String points = i == 0 ? "8" : "12";
			from.findViewById(R.id.buttonCalories).performClick();
			CaloriesAndPoints choice = follow(from, CaloriesAndPoints.class);
			choice.findViewById(R.id.buttonCalories).performClick();
			choice.findViewById(R.id.buttonPoints).performClick();
			((EditText) choice.findViewById(R.id.editTextCalories)).setText(points);
			choice.findViewById(R.id.button_done).performClick();
			from = follow(choice, MainSearch.class);
			assertEquals(points + " Points", ((Button) from.findViewById(R.id.buttonCalories)).getText().toString());
			assertTrue(search.getString("stored_url", "").contains("&max_pt=" + points + "&"));
			counts[i] = shownCount(from);
		}
		assertNotEquals(counts[0], counts[1]);
	}
}
