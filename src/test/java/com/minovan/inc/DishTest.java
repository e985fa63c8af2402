/*
 * Drives the dish screen against the stub server: its details, saving, sharing, photo upload and
 * problem reports. dish builds the screen from placeholder extras. The tests then wait for the
 * server's data to replace them before comparing what is shown with what the server returns or
 * records. Photo pickers are faked by offering apps through Robolectric's package manager and
 * answering the started activity by hand.
 */
package com.minovan.inc;

import static com.minovan.inc.AppTestRunner.follow;
import static com.minovan.inc.AppTestRunner.progressShowing;
import static com.minovan.inc.AppTestRunner.request;
import static com.minovan.inc.AppTestRunner.signedIn;
import static com.minovan.inc.AppTestRunner.waitFor;
import static com.minovan.inc.SearchTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class DishTest {

	/**
	 * The name and restaurant placeholders differ from the server's values, so a test can wait
	 * until the loaded details replace them.
	 */
	static DishResult dish(int id, int restaurantId) {
		Intent extras = new Intent().putExtra("id", id).putExtra("restaurant_id", restaurantId)
				.putExtra("name", "From the list").putExtra("restaurant_name", "Some place").putExtra("imageURL", "");
		return Robolectric.buildActivity(DishResult.class, extras).setup().get();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The last line the stub server wrote to one of its record files. */
	static String lastRecord(String file) throws Exception {
		// The file is reread whole on each call, and its last line is taken as the newest record.
		List<String> lines = Files.readAllLines(Paths.get("target/stub-server", file));
		return lines.get(lines.size() - 1);
	}

	/** Opens ReportProblem from the screen and sends a report, which the server records. */
	static void report(Activity screen, String subject, String problem, String recorded) throws Exception {
		screen.findViewById(R.id.buttonReportProblem).performClick();
		ReportProblem report = follow(screen, ReportProblem.class);
		// The prompt quotes the subject the screen passes, for example "dish at restaurant".
		assertEquals("Thanks for helping out! What's wrong with " + subject + "?", text(report, R.id.text));
		((EditText) report.findViewById(R.id.box)).setText(problem);
		report.findViewById(R.id.submit).performClick();
		waitFor(report::isFinishing);
		assertEquals("Thanks for letting us know!", ShadowToast.getTextOfLatestToast());
		// contains instead of equals, so only the listed fields are checked within the recorded
		// line.
		assertTrue(lastRecord("problems.jsonl").contains(recorded));
	}

	@Test
	public void dishScreenShowsTheServersDetails() throws Exception {
		// The expected values come from the server first, so the checks follow whatever the stub
		// holds for dish 3.
		JSONObject item = request(RestClient.RequestMethod.GET, "/api/v2/menu_items/3?restaurant_id=1").getJSONObject("menu_item");
		DishResult screen = dish(3, 1);
		// Once calories match, the reply has been shown; the other fields are then read without
		// waiting again.
		waitFor(() -> text(screen, R.id.calories).equals(item.getInt("calories") + ""));
		assertEquals(item.getString("name"), text(screen, R.id.dishName));
		assertEquals(item.getJSONObject("company").getString("name"), text(screen, R.id.restaurantName));
		assertEquals(item.getString("request"), text(screen, R.id.healthyModsText));
		assertEquals(item.getString("description"), text(screen, R.id.descriptionText));
		// join quotes each string, so the quotes are removed. For example, ["Vegan","Gluten Free"]
		// becomes Vegan, Gluten Free, the form the screen shows.
		assertEquals(item.getJSONArray("diet_tags").join(", ").replace("\"", ""), text(screen, R.id.nutritionInfoText));
		assertEquals(item.getInt("ww_points") + "", text(screen, R.id.tv_points_plus_value));
		assertEquals(item.getInt("%_of_1500_calories"), ((ProgressBar) screen.findViewById(R.id.dietBar1500Cals)).getProgress());
		assertEquals(item.getInt("%_of_2000_calories") + "%", text(screen, R.id.dietText2000Cals));
		// The fat view holds a label, a blank line and the percentage in one text.
		assertEquals("Fat\n\n" + item.getInt("%_calories_from_fat") + "%", text(screen, R.id.fat));
		assertEquals(item.getInt("fat") + "g", text(screen, R.id.totalFatGrams));
		assertEquals(item.getInt("sodium") + "mg", text(screen, R.id.sodiumMilligrams));
		assertEquals(item.getInt("net_carbohydrate") + "g", text(screen, R.id.netCarbsGrams));
		assertEquals(item.getInt("%_dv_protein") + "%", text(screen, R.id.proteinPercent));
		waitFor(() -> screen.findViewById(R.id.spinner).getVisibility() == android.view.View.GONE);

		// A touch down alone on the restaurant name must start RestaurantResult with restaurant id
		// 1.
		screen.findViewById(R.id.restaurantName).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertEquals(1, follow(screen, RestaurantResult.class).getIntent().getIntExtra("id", 0));

		// Dish 143 is expected to lack a description and diet tags, so the screen shows its
		// fallback texts.
		DishResult plain = dish(143, 40);
		waitFor(() -> text(plain, R.id.descriptionText).equals("No description"));
		assertEquals("No nutrition information", text(plain, R.id.nutritionInfoText));
	}

	@Test
	public void saveAndUnsaveADish() throws Exception {
		DishResult signedOut = dish(3, 1);
		signedOut.findViewById(R.id.save_it).performClick();
		assertEquals("You must be logged in to save dishes", ShadowToast.getTextOfLatestToast());

		signedIn();
		String token = Utilities.getAccessToken(RuntimeEnvironment.getApplication());
		DishResult screen = dish(3, 1);
		waitFor(() -> screen.saveEnabled);
		screen.findViewById(R.id.save_it).performClick();
		String saved = "/api/v2/saved_listings?access_token=" + token;
		// The button's background resource shows the saved state, and the server's saved list must
		// then hold dish 3.
		waitFor(() -> shadowOf(screen.findViewById(R.id.save_it).getBackground()).getCreatedFromResId() == R.drawable.button_selector_save_it_saved);
		assertEquals(3, request(RestClient.RequestMethod.GET, saved).getJSONArray("saved_listings").getJSONObject(0).getJSONObject("menu_item").getInt("id"));

		screen.findViewById(R.id.save_it).performClick();
		waitFor(() -> shadowOf(screen.findViewById(R.id.save_it).getBackground()).getCreatedFromResId() == R.drawable.button_selector_save_it);
		// A second click unsaves: the plain selector returns, and the server's list is empty.
		assertEquals(0, request(RestClient.RequestMethod.GET, saved).getJSONArray("saved_listings").length());

		// Signed out elsewhere: the server refuses a save and an unsave, each shows why and closes its dialog
		DishResult other = dish(2, 1);
		waitFor(() -> other.saveEnabled);
		// screen is saved again and other is ready before the token is deleted. Both clicks below
		// then reach the server with a token it refuses.
		screen.findViewById(R.id.save_it).performClick();
		waitFor(() -> shadowOf(screen.findViewById(R.id.save_it).getBackground()).getCreatedFromResId() == R.drawable.button_selector_save_it_saved);
		request(RestClient.RequestMethod.DELETE, "/api/v2/api_keys/" + token);
		screen.findViewById(R.id.save_it).performClick();
		waitFor(() -> "That saved dish is not yours".equals(ShadowToast.getTextOfLatestToast()));
		// Each refusal must also close its progress dialog, which is found by its text.
		assertFalse(progressShowing("Unsaving dish"));
		other.findViewById(R.id.save_it).performClick();
		waitFor(() -> "You must be signed in".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progressShowing("Saving dish"));
	}

	@Test
	public void shareByMailNamesDishAndRestaurant() throws Exception {
		DishResult screen = dish(3, 1);
		// Waits for the server's restaurant name, so the mail uses loaded data, not the extras.
		waitFor(() -> text(screen, R.id.restaurantName).equals("Green Fork Bistro"));
		screen.findViewById(R.id.share_it).performClick();
		// The share starts a chooser, and the mail intent is its EXTRA_INTENT.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("MinoVan: Roasted Tofu Salad", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Roasted Tofu Salad at Green Fork Bistro"));
	}

	/** Robolectric's package manager offers an app for the action. */
	static void offerApp(String action) {
		// hashCode gives each action its own package name, so the two offered apps stay distinct.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.example." + action.hashCode();
		app.activityInfo.name = "Picker";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(action), app);
	}

	/** Chooses Camera or Gallery in the upload dialog and answers the picker with a picture. */
	private void upload(DishResult screen, int button, Intent picture) throws Exception {
		screen.findViewById(R.id.camera).performClick();
		AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
		press(choice, button);
		// Answering the picker's intent runs the screen's onActivityResult with the given picture.
		Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, picture);
		Bitmap shown = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.dishPic)).getDrawable()).getBitmap();
		// Both sources end up at 640 by 416, a fixed size that ignores the aspect ratio: the 1280
		// by 960 camera bitmap at half size would be 640 by 480.
		assertEquals(640, shown.getWidth());
		assertEquals(416, shown.getHeight());
		waitFor(() -> "Thanks for the photo!".equals(ShadowToast.getTextOfLatestToast()));
		// Clears the toast so the second upload cannot match the first upload's message.
		ShadowToast.reset();
	}

	@Test
	public void uploadAPhotoFromCameraOrGallery() throws Exception {
		signedIn();
		// Registers an app for each action, so both the Camera and the Gallery choice resolve to
		// something to start.
		offerApp(MediaStore.ACTION_IMAGE_CAPTURE);
		offerApp(Intent.ACTION_PICK);
		DishResult screen = dish(7, 3);
		// Waits until the server's dish name has replaced the placeholder from dish's extras.
		waitFor(() -> text(screen, R.id.dishName).length() > 0 && !text(screen, R.id.dishName).equals("From the list"));

		// BUTTON_POSITIVE is the camera choice, whose answer carries the picture as a "data"
		// bitmap extra.
		upload(screen, DialogInterface.BUTTON_POSITIVE, new Intent().putExtra("data", Bitmap.createBitmap(1280, 960, Bitmap.Config.ARGB_8888)));
		String photo = request(RestClient.RequestMethod.GET, "/api/v2/menu_items/7").getJSONObject("menu_item").getString("photo");
		// The server names the stored file after the dish id followed by digits.
		assertTrue(photo.matches(".*/uploads/dish-7-\\d+\\.jpg"));

		Uri picked = Uri.parse("content://media/external/images/media/1");
		// The gallery answer is a content URI, whose stream the resolver serves from the app's
		// placeholder PNG.
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(Files.readAllBytes(Paths.get("src/main/res/drawable/listingviewsliverware.png"))));
		upload(screen, DialogInterface.BUTTON_NEUTRAL, new Intent().setData(picked));
		String newer = request(RestClient.RequestMethod.GET, "/api/v2/menu_items/7").getJSONObject("menu_item").getString("photo");
		// A second upload gets a new file name, so the stored photo changes.
		assertTrue(!newer.equals(photo) && newer.contains("/uploads/dish-7-"));
	}

	@Test
	public void reportAProblemWithADish() throws Exception {
		DishResult signedOut = dish(3, 1);
		signedOut.findViewById(R.id.buttonReportProblem).performClick();
		assertEquals("You must be logged in to report a problem", ShadowToast.getTextOfLatestToast());

		signedIn();
		DishResult screen = dish(3, 1);
		waitFor(() -> text(screen, R.id.restaurantName).equals("Green Fork Bistro"));
		// The server records the typed text followed by [[Restaurant 1]], and it stores item_id as
		// a string.
		report(screen, "Roasted Tofu Salad at Green Fork Bistro", "The price is wrong",
				"\"item_type\":\"MenuItem\",\"item_id\":\"3\",\"description\":\"The price is wrong [[Restaurant 1]]\"");
	}
}
