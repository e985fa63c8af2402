/*
 * Drives the restaurant, saved-dishes and dish-submission screens under Robolectric and checks
 * what they show, start and record. Where a count depends on data, the test first asks the same
 * API path through request and compares the screen with that answer, so no server count is fixed
 * here. Preferences in MainSearchPrefs and signedIn are set before a screen is built, so the
 * screen reads them during setup. Submissions are checked afterwards through lastRecord on
 * submissions.jsonl. Photos arrive through an app made available by offerApp, a dialog button and
 * a result handed back to the screen.
 */
package com.minovan.inc;

import static com.minovan.inc.AppTestRunner.follow;
import static com.minovan.inc.AppTestRunner.request;
import static com.minovan.inc.AppTestRunner.signedIn;
import static com.minovan.inc.AppTestRunner.waitFor;
import static com.minovan.inc.DishTest.lastRecord;
import static com.minovan.inc.DishTest.offerApp;
import static com.minovan.inc.DishTest.report;
import static com.minovan.inc.DishTest.text;
import static com.minovan.inc.SearchTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class PlaceTest {

	/**
	 * Opens restaurant 1 with the same extras the restaurant list sends; price_range 2 is later
	 * expected as "$$", and the latitude and longitude reappear in the geo link that the map
	 * marker starts.
	 */
	private RestaurantResult restaurant() {
		// As the restaurant list opens it
		Intent extras = new Intent().putExtra("id", 1).putExtra("restaurant_name", "Green Fork Bistro").putExtra("price_range", 2)
				.putExtra("latitude", 37.975896).putExtra("longitude", -122.040134);
		return Robolectric.buildActivity(RestaurantResult.class, extras).setup().get();
	}

	@Test
	public void restaurantScreenShowsDetailsDishesAndMoreInfo() throws Exception {
		// The Vegan desire is stored before the screen is built, so the server query on the next
		// line carries the same diet[]=Vegan filter that the screen's list is compared against.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainSearchPrefs", 0).edit().putString("dietary_desires", "Vegan").commit();
		JSONObject server = request(RestClient.RequestMethod.GET, "/api/v2/restaurants/1?&diet[]=Vegan").getJSONObject("restaurant");
		// The list first shows the matching dishes plus one footer row at index matching; clicking
		// that footer brings the count to matching plus others. For example, with 3 and 4 the
		// count goes from 4 to 7.
		int matching = server.getJSONArray("menu_items").length(), others = server.getJSONArray("other_menu_items").length();
		RestaurantResult screen = restaurant();
		ListView dishes = screen.findViewById(R.id.listviewDishes);
		waitFor(() -> dishes.getCount() == matching + 1);
		assertEquals("Roasted Tofu Salad", ((Dish) dishes.getItemAtPosition(0)).getName());
		assertEquals("$$", text(screen, R.id.priceRange));
		assertEquals("Open", text(screen, R.id.openedOrClosed));
		assertEquals("American", text(screen, R.id.cuisineTags));
		// The address is two lines joined by a newline, so the second screen's load is detected
		// below by waiting for that newline.
		assertEquals("2294 Locust St\nConcord, CA 94520", text(screen, R.id.address));
		// A second restaurant screen opened meanwhile keeps its own dishes, footer and place
		RestaurantResult second = Robolectric.buildActivity(RestaurantResult.class, new Intent().putExtra("id", 5)).setup().get();
		ListView secondDishes = second.findViewById(R.id.listviewDishes);
		waitFor(() -> text(second, R.id.address).contains("\n"));
		// The second list's size is read before the first screen's footer is clicked, so the
		// assertion after the click shows that only the first list grew.
		int secondRows = secondDishes.getCount();
		((ViewGroup) dishes.getAdapter().getView(matching, null, dishes)).getChildAt(0).performClick();
		// The footer row is built through the adapter, and its first child is the part that takes
		// the click.
		assertEquals(matching + others, dishes.getCount());
		assertEquals(secondRows, secondDishes.getCount());

		// More reveals the moreInfo block; the delivery line is removed from the layout (GONE),
		// not merely left blank.
		screen.findViewById(R.id.buttonMore).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.moreInfo).getVisibility());
		assertEquals("Daily 00:00-24:00", text(screen, R.id.hoursText));
		assertEquals("Breakfast: YES", text(screen, R.id.breakfastText));
		assertEquals(View.GONE, screen.findViewById(R.id.deliveryText).getVisibility());

		// The phone line starts ACTION_DIAL with a tel: URI that keeps the number as formatted,
		// including its parentheses and space.
		screen.findViewById(R.id.phoneText).performClick();
		Intent dial = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:(925) 555-6091", dial.getDataString());
		// The website opens inside the app's Webview screen, and its WebView loads the site URL.
		screen.findViewById(R.id.websiteText).performClick();
		Webview web = follow(screen, Webview.class);
		assertEquals("https://greenforkbistro.example", shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
		screen.findViewById(R.id.mapMarker).performClick();
		// The marker's geo: URI starts with the latitude and longitude from the extras and
		// continues with a q= query.
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("geo:37.975896,-122.040134?q="));
	}

	@Test
	public void reportAProblemWithARestaurant() throws Exception {
		signedIn();
		RestaurantResult screen = restaurant();
		// Waiting for the address means the restaurant data has arrived before the report is made.
		// The last argument is the JSON fragment expected in the report: item_type Restaurant,
		// item_id 1 as a string, and the typed description.
		waitFor(() -> text(screen, R.id.address).contains("Concord"));
		report(screen, "Green Fork Bistro at 2294 Locust St", "It has moved",
				"\"item_type\":\"Restaurant\",\"item_id\":\"1\",\"description\":\"It has moved\"");
	}

	@Test
	public void mySavedListsTheSavedDishes() throws Exception {
		signedIn();
		Robolectric.buildActivity(MySaved.class).setup();
		// With nothing saved yet, this first MySaved only shows its toast.
		waitFor(() -> "No saved dishes yet!".equals(ShadowToast.getTextOfLatestToast()));

		String token = Utilities.getAccessToken(RuntimeEnvironment.getApplication());
		// Two saves go straight to the API with the stored access token: dish 3 at restaurant 1
		// and dish 12 at restaurant 5. A fresh MySaved then lists both.
		request(RestClient.RequestMethod.POST, "/api/v2/saved_listings?access_token=" + token + "&menu_item_id=3&restaurant_id=1");
		request(RestClient.RequestMethod.POST, "/api/v2/saved_listings?access_token=" + token + "&menu_item_id=12&restaurant_id=5");
		MySaved saved = Robolectric.buildActivity(MySaved.class).setup().get();
		ListView list = saved.findViewById(R.id.listviewDishes);
		waitFor(() -> list.getCount() == 2);
		assertEquals("Roasted Tofu Salad", ((Dish) list.getItemAtPosition(0)).getName());
		// The second row is the dish 12 save, so the opened DishResult carries id 12 and
		// restaurant_id 5 as extras.
		list.performItemClick(null, 1, 1);
		DishResult dish = follow(saved, DishResult.class);
		assertEquals(12, dish.getIntent().getIntExtra("id", 0));
		assertEquals(5, dish.getIntent().getIntExtra("restaurant_id", 0));
	}

	@Test
	public void submitADishWithAndWithoutAPhoto() throws Exception {
		signedIn();
		SubmitDish screen = Robolectric.buildActivity(SubmitDish.class).setup().get();
		screen.findViewById(R.id.submit).performClick();
		// With the three required fields empty, submit only shows this toast.
		assertEquals("Restaurant Name, Location/City and Dish Name are required.", ShadowToast.getTextOfLatestToast());
		((EditText) screen.findViewById(R.id.etRestaurant)).setText("Joe's Cafe");
		((EditText) screen.findViewById(R.id.etLocation)).setText("Concord");
		((EditText) screen.findViewById(R.id.etDish)).setText("Kale Bowl");
		screen.findViewById(R.id.submit).performClick();
		// Once the restaurant, location and dish are filled in, submit finishes the screen. The
		// record without a photo ends with a null image.
		waitFor(screen::isFinishing);
		assertEquals("Thanks! We will review your dish.", ShadowToast.getTextOfLatestToast());
		assertTrue(lastRecord("submissions.jsonl").contains("\"restaurant\":\"Joe's Cafe\",\"location\":\"Concord\",\"dish\":\"Kale Bowl\""));
		assertTrue(lastRecord("submissions.jsonl").endsWith("\"image\":null}"));

		// With a camera app on offer, the positive button of addPhoto's dialog starts it for a
		// result. The result hands back an 800 by 600 bitmap in the "data" extra.
		offerApp(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		SubmitDish withPhoto = Robolectric.buildActivity(SubmitDish.class).setup().get();
		((EditText) withPhoto.findViewById(R.id.etRestaurant)).setText("Joe's Cafe");
		((EditText) withPhoto.findViewById(R.id.etLocation)).setText("Concord");
		((EditText) withPhoto.findViewById(R.id.etDish)).setText("Kale Salad");
		withPhoto.findViewById(R.id.addPhoto).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		shadowOf(withPhoto).receiveResult(shadowOf(withPhoto).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888)));
		// The shown photo is 640 wide, so the 800-pixel capture is scaled down before it becomes
		// the button's background.
		assertEquals(640, ((BitmapDrawable) withPhoto.findViewById(R.id.addPhoto).getBackground()).getBitmap().getWidth());
		// A second photo that can't be read leaves the first in place, shown and sent
		offerApp(Intent.ACTION_PICK);
		// The neutral button starts a pick. The returned content URI cannot be read, and the
		// earlier bitmap stays unrecycled as the background.
		withPhoto.findViewById(R.id.addPhoto).performClick();
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		shadowOf(withPhoto).receiveResult(shadowOf(withPhoto).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
				new Intent().setData(android.net.Uri.parse("content://media/external/images/media/404")));
		assertFalse(((BitmapDrawable) withPhoto.findViewById(R.id.addPhoto).getBackground()).getBitmap().isRecycled());
		withPhoto.findViewById(R.id.submit).performClick();
		waitFor(withPhoto::isFinishing);
		// With a photo, the record's image field is a submission- file name made of digits with a
		// .jpg ending, instead of null.
		assertTrue(lastRecord("submissions.jsonl").matches(".*\"dish\":\"Kale Salad\".*\"image\":\"submission-\\d+\\.jpg\"}"));
	}
}
