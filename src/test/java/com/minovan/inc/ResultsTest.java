/*
 * Exercises SearchResults: the paged dish list and its order, the allergy reminder dialog, the
 * restaurant list, and map markers with Show more and the search-here button. Before each test, it
 * waits until AsyncTask's shared pool has no running or queued task, so answers to an earlier
 * test's requests cannot land in this test's lists. Lists are checked by row count, where the last
 * row is a footer; scrollTo drives paging, and footer reads that row's text.
 */
package com.minovan.inc;

import static com.minovan.inc.AppTestRunner.follow;
import static com.minovan.inc.AppTestRunner.progressShowing;
import static com.minovan.inc.AppTestRunner.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;

import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class ResultsTest {

	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void freshResults() throws Exception {
		// Requests that a test before left running answer first
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The cast works because the platform's AsyncTask.THREAD_POOL_EXECUTOR is a
		// ThreadPoolExecutor. Both checks are needed, because a queued task is not yet counted as
		// active.
		waitFor(() -> requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
	}

	private SearchResults results() {
		return Robolectric.buildActivity(SearchResults.class, new Intent().putExtra("from", "main_menu")).setup().get();
	}

	/** Scrolls to the end of the list until it holds the given rows (items and the footer). */
	private void scrollTo(ListView list, int rows) throws Exception {
		// Each pass selects the row just above the footer (count minus 2), which lets the list ask
		// for its next page, then checks the count. For example, at 51 rows it selects index 49,
		// and after a page of 50 the count is 101.
		waitFor(() -> {
			list.setSelection(list.getCount() - 2);
			return list.getCount() == rows;
		});
	}

	private String footer(ListView list) {
		// Builds the last row through the adapter and reads the text of its second child.
		return ((TextView) ((ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list)).getChildAt(1)).getText().toString();
	}

	private static String reminder() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void dishesComePagedNearestFirstWithOneReminder() throws Exception {
		ActivityController<SearchResults> controller = Robolectric.buildActivity(SearchResults.class, new Intent().putExtra("from", "main_menu")).setup();
		SearchResults screen = controller.get();
		// The reminder dialog is up as soon as setup ends, before any dish has loaded.
		assertTrue(reminder().contains("food allergy"));
		ListView dishes = screen.findViewById(R.id.listviewDishes);
		// 51 is a page of 50 dishes plus the footer. Distances are strings, so they are parsed to
		// compare nearest first.
		waitFor(() -> dishes.getCount() == 51);
		for (int i = 1; i < 50; i++)
			assertTrue(Double.parseDouble(((Dish) dishes.getItemAtPosition(i - 1)).getDistance())
					<= Double.parseDouble(((Dish) dishes.getItemAtPosition(i)).getDistance()));
		// Pages hold 50 dishes: 101 rows after the second page, then 121 after a third page of 20,
		// which ends the results.
		scrollTo(dishes, 101);
		scrollTo(dishes, 121);
		assertEquals("No more results for this search", footer(dishes));

		// In a page where one item lacks its company, the other items still show
		String item = "{\"id\":%d,\"name\":\"Extra\",\"calories\":90,\"thumbnail\":\"\",%s\"restaurant\":{\"id\":1,\"distance\":0.5}}";
		String company = "\"company\":{\"id\":1,\"name\":\"Green Fork Bistro\"},";
		// A hand-written page is stored under "results" with three items, and the middle one has
		// no company. After loadList(true), the list grows by exactly 2.
		app.getSharedPreferences("MainSearchPrefs", 0).edit().putString("results", "{\"limit\":50,\"menu_items\":[" + String.format(item, 90001, company)
				+ "," + String.format(item, 90002, "") + "," + String.format(item, 90003, company) + "]}").commit();
		int rows = dishes.getCount();
		screen.loadList(true);
		assertEquals(rows + 2, dishes.getCount());

		Dish first = (Dish) dishes.getItemAtPosition(0);
		// Tapping row 0 starts DishResult with that dish's id and restaurant id as extras.
		dishes.performItemClick(null, 0, 0);
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(DishResult.class.getName(), open.getComponent().getClassName());
		assertEquals(first.getId(), open.getIntExtra("id", 0));
		assertEquals(first.getRestaurantId(), open.getIntExtra("restaurant_id", 0));

		// Turned, the screen is made again and starts from the first page
		ListView again = controller.recreate().get().findViewById(R.id.listviewDishes);
		// The recreated screen loads only the first page again (51 rows), with the same first
		// dish, so neither the later pages nor the added items carry over.
		waitFor(() -> again.getCount() == 51);
		assertEquals(first.getId(), ((Dish) again.getItemAtPosition(0)).getId());

		// reset clears the remembered dialog, so a null afterwards means the new screen showed
		// none. After the dietary desire changes to Gluten Free, the next screen shows the
		// reminder again, now about gluten.
		ShadowAlertDialog.reset();
		results();
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		app.getSharedPreferences("MainSearchPrefs", 0).edit().putString("dietary_desires", "Gluten Free").commit();
		results();
		assertTrue(reminder().contains("gluten allergy"));
	}

	@Test
	public void restaurantsComeInPagesOfTwenty() throws Exception {
		SearchResults screen = results();
		screen.findViewById(R.id.buttonRestaurants).performClick();
		ListView restaurants = screen.findViewById(R.id.listviewRestaurants);
		assertEquals(View.VISIBLE, restaurants.getVisibility());
		// 21 is a page of 20 restaurants plus the footer; the whole search holds 27.
		waitFor(() -> restaurants.getCount() == 21);
		scrollTo(restaurants, 28);
		assertEquals("No more results for this search", footer(restaurants));

		Restaurant first = (Restaurant) restaurants.getItemAtPosition(0);
		restaurants.performItemClick(null, 0, 0);
		// Tapping a restaurant opens RestaurantResult with its id and name as extras.
		RestaurantResult open = follow(screen, RestaurantResult.class);
		assertEquals(first.getId(), open.getIntent().getIntExtra("id", 0));
		assertEquals(first.getName(), open.getIntent().getStringExtra("restaurant_name"));
	}

	@Test
	public void mapShowsMarkersShowsMoreAndSearchesHere() throws Exception {
		SearchResults screen = results();
		screen.findViewById(R.id.buttonMap).performClick();
		SupportMapFragment fragment = (SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map);
		// The support library wraps a fragment's view; inside is the map with a label for each marker
		ViewGroup map = (ViewGroup) ((ViewGroup) fragment.getView()).getChildAt(0);
		// One label per restaurant on the first page of 20, and each label's margins keep it
		// inside the map's width and height.
		waitFor(() -> map.getChildCount() == 20);
		for (int i = 0; i < 20; i++) {
			FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) map.getChildAt(i).getLayoutParams();
			assertTrue(at.leftMargin >= 0 && at.leftMargin <= map.getWidth() && at.topMargin >= 0 && at.topMargin <= map.getHeight());
		}
		map.getChildAt(0).performClick();
		RestaurantResult open = follow(screen, RestaurantResult.class);
		// The opened restaurant is the one whose name the clicked label shows.
		assertEquals(((TextView) map.getChildAt(0)).getText().toString(), open.getIntent().getStringExtra("restaurant_name"));

		// Offline, a page of restaurants fails: its dialog closes, and Show more asks again later
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored; a null active network makes the
		// device look offline.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Button showMore = screen.findViewById(R.id.showMore);
		showMore.performClick();
		// After the failed request, the "Finding more restaurants" progress dialog must be gone.
		// Back online, the same button loads the rest: 27 labels, which is 20 plus 7.
		waitFor(() -> !progressShowing("Finding more restaurants"));
		shadowOf(connectivity).setActiveNetworkInfo(online);
		showMore.performClick();
		waitFor(() -> map.getChildCount() == 27);
		assertEquals("NO\nMORE", showMore.getText().toString());
		assertFalse(showMore.isEnabled());

		// After the camera moves, What's here stores the map's centre latitude as "32.72" and
		// reloads the markers; two restaurants come back there.
		fragment.getMap().moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(
				new com.google.android.gms.maps.model.LatLng(32.72, -117.16)));
		screen.findViewById(R.id.whatsHere).performClick();
		assertEquals("32.72", app.getSharedPreferences("MainSearchPrefs", 0).getString("lat", ""));
		waitFor(() -> map.getChildCount() == 2);
	}
}
