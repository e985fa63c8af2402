/*
 * Shows one menu dish with its photo, description and nutrition facts, and lets the user share it
 * by email, add a photo, report a problem or, when logged in, save or unsave it. onCreate binds
 * the views, shows the name, restaurant and photo passed in the launching intent, then starts two
 * independent server requests: loadDishInfo replaces those values and fills the nutrition views,
 * and checkSaved sets the save button's look and state. The fields id, restaurantId, dishNameText
 * and restaurantNameText are read by the share, upload and report actions. dishSaved, savedId and
 * saveEnabled are set by checkSaved and read by saveDish, so saving works only after checkSaved
 * has had an answer with status 200.
 */
package com.minovan.inc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for a single dish; the network callbacks below run after onCreate and write into the
 * views and fields it sets up.
 */
public class DishResult extends RequestMethods {
	
	/**
	 * Full-size bitmap from the last picked or taken photo; the previous one is recycled before it
	 * is replaced.
	 */
	Bitmap dishBitmap;
	ImageView dishPic;
	TextView dishName, restaurantName, healthyMods, description, nutritionInfo, calories, tvPointsPlusValue,
			 fat, carbs, protein, totalFatGrams, totalFatPercent, saturatedFatGrams, saturatedFatPercent,
			 transFatGrams, cholesterolMilligrams, cholesterolPercent, sodiumMilligrams, sodiumPercent,
			 totalCarbsGrams, totalCarbsPercent, dietaryFiberGrams, dietaryFiberPercent, sugarsGrams,
			 netCarbsGrams, proteinGrams, proteinPercent, dietBar1500Text, dietBar2000Text;
	
	ProgressBar dietBar1500, dietBar2000;
	
	/**
	 * saveEnabled stays false until checkSaved gets a 200 answer, so with no access token the save
	 * button only ever shows the login toast.
	 */
	boolean dishSaved = false, saveEnabled = false;
	
	Button saveIt;
	
	/**
	 * savedId is the id of the saved listing, not of the menu item; the DELETE in saveDish needs
	 * it, and only checkSaved sets it when it finds a match.
	 */
	int id = 0, restaurantId = 0, savedId;

	/**
	 * These start empty so the share text, upload file name and report extras have a value before
	 * the extras or the server fill them.
	 */
	String dishNameText = "", restaurantNameText = "", imageURL = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dish_result);
		
		loadFonts();
		// The base typeface is applied to every view under the decor view first, so the
		// setTypeface calls on single views below override it.
		scaleAllTextAndViews(this, (ViewGroup)getWindow().getDecorView());
		setTypefaceAllText(this, (ViewGroup)getWindow().getDecorView(), GothamRoundedMedium);

		dishPic = (ImageView) findViewById(R.id.dishPic);
		dishName = (TextView) findViewById(R.id.dishName);
		dishName.setTypeface(GothamRoundedBook);
		restaurantName = (TextView) findViewById(R.id.restaurantName);
		healthyMods = (TextView) findViewById(R.id.healthyModsText);
		healthyMods.setTypeface(GothamRoundedBook);
		description = (TextView) findViewById(R.id.descriptionText);
		description.setTypeface(GothamRoundedBook);
		nutritionInfo = (TextView) findViewById(R.id.nutritionInfoText);
		nutritionInfo.setTypeface(GothamRoundedBook);

		calories = (TextView) findViewById(R.id.calories);
		tvPointsPlusValue = (TextView) findViewById(R.id.tv_points_plus_value);
		dietBar1500 = (ProgressBar) findViewById(R.id.dietBar1500Cals);
		dietBar1500Text = (TextView) findViewById(R.id.dietText1500Cals);
		dietBar2000 = (ProgressBar) findViewById(R.id.dietBar2000Cals);
		dietBar2000Text = (TextView) findViewById(R.id.dietText2000Cals);
		fat = (TextView) findViewById(R.id.fat);
		carbs = (TextView) findViewById(R.id.carbs);
		protein = (TextView) findViewById(R.id.protein);
		totalFatGrams = (TextView) findViewById(R.id.totalFatGrams);
		totalFatPercent = (TextView) findViewById(R.id.totalFatPercent);
		saturatedFatGrams = (TextView) findViewById(R.id.saturatedFatGrams);
		saturatedFatPercent = (TextView) findViewById(R.id.saturatedFatPercent);
		transFatGrams = (TextView) findViewById(R.id.transFatGrams);
		cholesterolMilligrams = (TextView) findViewById(R.id.cholesterolMilligrams);
		cholesterolPercent = (TextView) findViewById(R.id.cholesterolPercent);
		sodiumMilligrams = (TextView) findViewById(R.id.sodiumMilligrams);
		sodiumPercent = (TextView) findViewById(R.id.sodiumPercent);
		totalCarbsGrams = (TextView) findViewById(R.id.totalCarbsGrams);
		totalCarbsPercent = (TextView) findViewById(R.id.totalCarbsPercent);
		dietaryFiberGrams = (TextView) findViewById(R.id.dietaryFiberGrams);
		dietaryFiberPercent = (TextView) findViewById(R.id.dietaryFiberPercent);
		sugarsGrams = (TextView) findViewById(R.id.sugarsGrams);
		netCarbsGrams = (TextView) findViewById(R.id.netCarbsGrams);
		proteinGrams = (TextView) findViewById(R.id.proteinGrams);
		proteinPercent = (TextView) findViewById(R.id.proteinPercent);

		// The activity must be started with extras, or the reads below throw; a missing int key
		// reads as 0 from Bundle.getInt.
		Bundle b = getIntent().getExtras();

		id = b.getInt("id");
		restaurantId = b.getInt("restaurant_id");

		// The passed name and restaurant are shown at once so the header is not blank while
		// loading; loadDishInfo later overwrites both with server values.
		if (b.getString("name") != null) {
			dishNameText = b.getString("name");
			dishName.setText(dishNameText);
		}

		if (b.getString("restaurant_name") != null) {
			restaurantNameText = b.getString("restaurant_name");
			restaurantName.setText(restaurantNameText);
		}
		
		// Opens RestaurantResult, passing this dish's restaurantId under the key "id"; returning
		// false does not consume the touch.
		restaurantName.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				Bundle b = new Bundle();
				b.putInt("id", restaurantId);
				FlurryAgent.logEvent("INDIVIDUAL_ITEM_RESTAURANT_NAME_SELECTED");
				startActivity(new Intent(DishResult.this, RestaurantResult.class).putExtras(b));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				return false;
			}
		});

		// The passed image URL is shown right away; loadDishInfo later replaces imageURL with the
		// server's photo URL and loads that one into the same view.
		imageURL = b.getString("imageURL");
		ImageLoader i = new ImageLoader(getApplicationContext());
		i.DisplayImage(imageURL, dishPic);

		// The two requests run in parallel and may answer in either order; each writes only its
		// own views and fields.
		loadDishInfo(id, restaurantId);
		checkSaved(id, null);
		saveIt = (Button) findViewById(R.id.save_it);
		saveIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Gated on saveEnabled, not on the token, so a tap before checkSaved answers also
				// shows the toast.
				if (saveEnabled) {
					saveDish(id, restaurantId);
				} else {
					Toast.makeText(DishResult.this, "You must be logged in to save dishes", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button shareIt = (Button) findViewById(R.id.share_it);
		shareIt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent("SHARE_DISH_SELECTED");
				// The body is built as HTML and turned into styled text with Html.fromHtml before
				// it is put in the intent.
				Intent email = new Intent(Intent.ACTION_SEND);
				email.putExtra(Intent.EXTRA_SUBJECT, "MinoVan: " + dishNameText);
				String emailText = "I thought you might enjoy this dish from MinoVan.<br><br>";
				emailText += "<b>" + dishNameText + " at " + restaurantNameText + "</b><br>";
				// Leaves out the placeholder set by loadDishInfo; a real description adds an
				// italic line and a blank line, the placeholder adds a single break.
				if (!description.getText().equals("No description")) {
					emailText += "<i>" + description.getText().toString() + "</i><br><br>";
				} else {
					emailText += "<br>";
				}
				emailText += "Want to find more healthy dishes at nearby restaurants? ";
				emailText += "Download MinoVan in the <a href=\"http://bit.ly/MinoVan\">iTunes App Store</a> ";
				emailText += "or the <a href=\"https://play.google.com/store/apps/details?id=com.minovan.inc\">Google Play Store</a>";
				email.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(emailText));
				email.setType("text/html");
				startActivity(Intent.createChooser(email, "Choose email client"));
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
			}
		});

		Button camera = (Button) findViewById(R.id.camera);
		// The listener comes from the base class; the picked or taken photo comes back through
		// onActivityResult.
		camera.setOnClickListener(getUploadPhotoClickListener(this));
		
		Button reportProblem = (Button) findViewById(R.id.buttonReportProblem);
		reportProblem.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A non-empty access token is the logged-in test used throughout this class.
				if (getAccessToken(DishResult.this).length() > 0) {
					FlurryAgent.logEvent("INDIVIDUAL_ITEM_REPORT_PROBLEM_SELECTED");
					Bundle b = new Bundle();
					b.putString("access_token", getAccessToken(DishResult.this));
					b.putString("item_type", "MenuItem");
					// The ids are sent as strings and the address as an empty string.
					b.putString("item_id", id + "");
					b.putString("dish_name", dishNameText);
					b.putString("restaurant_name", restaurantNameText);
					b.putString("address", "");
					b.putString("restaurant_id", restaurantId + "");
					startActivity(new Intent(DishResult.this, ReportProblem.class).putExtras(b));
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				} else {
					Toast.makeText(DishResult.this, "You must be logged in to report a problem", Toast.LENGTH_SHORT).show();
				}
				
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		// SELECT_PHOTO returns a content URI that is decoded here. TAKE_PHOTO returns a bitmap in
		// the "data" extra.
		if (requestCode == SELECT_PHOTO && resultCode == RESULT_OK) {
			try {
				// The old full-size bitmap is recycled before a new one is decoded.
				if (dishBitmap != null) {
					dishBitmap.recycle();
				}
				InputStream stream = getContentResolver().openInputStream(imageReturnedIntent.getData());
				dishBitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				// The photo is cropped to 640 by 416, and that same cropped bitmap is both shown
				// and uploaded.
				Bitmap croppedDishBitmap = scaleCenterCrop(dishBitmap, 640, 416);
				dishPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				dishPic.setImageBitmap(croppedDishBitmap);
				uploadBitmap(croppedDishBitmap);
			} catch (Exception e) {
				// Any failure here, such as a missing URI or an unreadable stream, ends in this
				// toast and nothing is uploaded.
				Toast.makeText(this, "Sorry, could not open that photo", Toast.LENGTH_SHORT).show();
			}
		}
		if (requestCode == TAKE_PHOTO && resultCode == RESULT_OK) {
			try {
				if (dishBitmap != null) {
					dishBitmap.recycle();
				}
				// The camera result is read from the "data" extra; any failure in this branch is
				// ignored without a message.
				dishBitmap = (Bitmap) imageReturnedIntent.getExtras().get("data");
				Bitmap croppedDishBitmap = scaleCenterCrop(dishBitmap, 640, 416);
				dishPic.setScaleType(ImageView.ScaleType.CENTER_CROP);
				dishPic.setImageBitmap(croppedDishBitmap);
				uploadBitmap(croppedDishBitmap);
			} catch (Exception e) {
			}
		}
		// The base class still receives every result, including the two handled above.
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	}

	/**
	 * Posts the photo as multipart form data with access_token, restaurant_id and a JPEG named
	 * after the dish. The server's "message" is shown as a toast. On failure the empty string
	 * fails to parse, a toast says the upload failed, and the dialog is still dismissed.
	 */
	public void uploadBitmap(final Bitmap bitmap) {

		final ProgressDialog dialog = getAndShowNonModalDialog(this, "Uploading photo");
		// The URL is built on the UI thread and handed to execute, so doInBackground reads it as
		// url[0].
		String url = getBaseURL() + "/api/v2/menu_items/" + id + "/menu_item_photos";
		new AsyncTask<String, Integer, String>() {

			@Override
			protected String doInBackground(String... url) {

				HttpClient httpclient = new DefaultHttpClient();
				HttpPost httppost = new HttpPost(url[0]);
				try {
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// The whole JPEG at quality 100 is held in memory as one byte array before
					// sending.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					byte[] data = bos.toByteArray();
					MultipartEntity entity = new MultipartEntity();
					entity.addPart("access_token", new StringBody(getAccessToken(DishResult.this)));
					entity.addPart("restaurant_id", new StringBody(restaurantId + ""));
					// The file name is the dish name plus ".jpg", e.g. "Caesar Salad.jpg"; with no
					// name yet it is just ".jpg".
					entity.addPart("image", new ByteArrayBody(data, dishNameText + ".jpg"));
					httppost.setEntity(entity);
					HttpResponse response = httpclient.execute(httppost);
					HttpEntity responseEntity = response.getEntity();

					// The body is read line by line and each line gets a "\n" back, so the string
					// handed to onPostExecute keeps its line breaks.
					if (responseEntity != null) {

						InputStream instream = responseEntity.getContent();
						BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
						StringBuilder sb = new StringBuilder();
						String line = null;

						try {
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								instream.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}

						// Returning inside the try still runs the finally block, so the connection
						// manager is shut down on this path too.
						return sb.toString();
					}
				} catch (Exception e) {
				} finally {
					// The connection manager is shut down whether the upload went through or not.
					httpclient.getConnectionManager().shutdown();
				}
				// Reached when the response has no entity or when any step above throws.
				return "";
			}

			protected void onPostExecute(String results) {
				super.onPostExecute(results);
				try {
					// A body without a "message" key also throws JSONException and shows the
					// failure toast.
					JSONObject o = new JSONObject(results);
					Toast.makeText(DishResult.this, o.getString("message"), Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(DishResult.this, "Sorry, could not upload your photo", Toast.LENGTH_SHORT).show();
				}
				try {
					// Any exception from dismiss is swallowed so the callback still finishes.
					dialog.dismiss();
				} catch (Exception e) {
				}
			}
		}.execute(url);
	}

	/**
	 * Example: id 12, restaurant 7, no token gives
	 * "/api/v2/menu_items/12?restaurant_id=7&retina=1" after the base URL; with a token,
	 * "&access_token=..." comes before retina.
	 */
	public void loadDishInfo(int id, int restaurantId) {
		String url = getBaseURL() + "/api/v2/menu_items/" + id + "?restaurant_id=" + restaurantId;
		if (getAccessToken(DishResult.this).length() > 0) {
			url += "&access_token=" + getAccessToken(DishResult.this);
		}
		url += "&retina=1";

		new BackgroundRequest() {
			protected void onPostExecute(String results) {
				try {
					JSONObject o = new JSONObject(results);
					// The status is read from the JSON body; any other value leaves every view as
					// it was.
					int status = o.getInt("status");
					if (status == 200) {

						JSONObject menuItem = o.getJSONObject("menu_item");

						// photo, name, company.name, request, description and diet_tags are
						// required: if one is missing, JSONException skips all the fields after
						// it, nutrition included.
						imageURL = menuItem.getString("photo");
						try {
							new LoadImage().execute(imageURL, dishPic, (ProgressBar) findViewById(R.id.spinner));
						} catch (Exception e) {
						}

						dishNameText = menuItem.getString("name");
						dishName.setText(dishNameText);

						JSONObject company = menuItem.getJSONObject("company");
						restaurantNameText = company.getString("name");
						restaurantName.setText(restaurantNameText);

						// An empty request string shows the placeholder instead.
						if (menuItem.getString("request").length() > 0) {
							healthyMods.setText(menuItem.getString("request"));
						} else {
							healthyMods.setText("No modifications");
						}

						if (menuItem.getString("description").length() > 0) {
							description.setText(menuItem.getString("description"));
						} else {
							description.setText("No description");
						}

						if (menuItem.getJSONArray("diet_tags").length() > 0) {
							// join quotes each string, so ["Vegan","Low Fat"] becomes "\"Vegan\",
							// \"Low Fat\"", and removing the quotes gives "Vegan, Low Fat".
							nutritionInfo.setText(menuItem.getJSONArray("diet_tags").join(", ").replaceAll("\"", ""));
						} else {
							nutritionInfo.setText("No nutrition information");
						}

						// getInt throws on a missing or non-numeric value, which shows "N/A"; a
						// negative number such as -1 leaves the layout's text unchanged.
						try {
							if (menuItem.getInt("calories") >= 0) {
								calories.setText(menuItem.getInt("calories") + "");
							}
						} catch (Exception e) {
							calories.setText("N/A");
						}

						try {
							if (menuItem.getInt("ww_points") >= 0) {
								tvPointsPlusValue.setText(menuItem.getInt("ww_points") + "");
							}
						} catch (Exception e) {
							tvPointsPlusValue.setText("N/A");
						}

						try {
							// No range check here; ProgressBar clamps the value to its bounds, so
							// 35 gives a 35 bar and "35%". If the key is missing, both views keep
							// their layout values.
							dietBar1500.setProgress(menuItem.getInt("%_of_1500_calories"));
							dietBar1500Text.setText(menuItem.getInt("%_of_1500_calories") + "%");
						} catch (Exception e) {
						}

						try {
							dietBar2000.setProgress(menuItem.getInt("%_of_2000_calories"));
							dietBar2000Text.setText(menuItem.getInt("%_of_2000_calories") + "%");
						} catch (Exception e) {
						}

						try {
							// The three split views put the label, a blank line and the percentage
							// in one text, e.g. "Fat\n\n30%".
							if (menuItem.getInt("%_calories_from_fat") >= 0) {
								fat.setText("Fat\n\n" + menuItem.getInt("%_calories_from_fat") + "%");
							}
						} catch (Exception e) {
							fat.setText("Fat\n\nN/A%");
						}

						try {
							if (menuItem.getInt("%_calories_from_carbohydrate") >= 0) {
								carbs.setText("Carbs\n\n" + menuItem.getInt("%_calories_from_carbohydrate") + "%");
							}
						} catch (Exception e) {
							carbs.setText("Carbs\n\nN/A%");
						}

						try {
							if (menuItem.getInt("%_calories_from_protein") >= 0) {
								protein.setText("Protein\n\n" + menuItem.getInt("%_calories_from_protein") + "%");
							}
						} catch (Exception e) {
							protein.setText("Protein\n\nN/A%");
						}

						// In the detailed table a missing or negative value leaves the layout's
						// default text, with no "N/A"; grams get "g", and cholesterol and sodium
						// get "mg".
						try {
							if (menuItem.getInt("fat") >= 0) {
								totalFatGrams.setText(menuItem.getInt("fat") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("%_dv_fat") >= 0) {
								totalFatPercent.setText(menuItem.getInt("%_dv_fat") + "%");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("saturated_fat") >= 0) {
								saturatedFatGrams.setText(menuItem.getInt("saturated_fat") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("%_dv_saturated_fat") >= 0) {
								saturatedFatPercent.setText(menuItem.getInt("%_dv_saturated_fat") + "%");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("trans_fat") >= 0) {
								transFatGrams.setText(menuItem.getInt("trans_fat") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("cholesterol") >= 0) {
								cholesterolMilligrams.setText(menuItem.getInt("cholesterol") + "mg");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("%_dv_cholesterol") >= 0) {
								cholesterolPercent.setText(menuItem.getInt("%_dv_cholesterol") + "%");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("sodium") >= 0) {
								sodiumMilligrams.setText(menuItem.getInt("sodium") + "mg");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("%_dv_sodium") >= 0) {
								sodiumPercent.setText(menuItem.getInt("%_dv_sodium") + "%");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("carbohydrate") >= 0) {
								totalCarbsGrams.setText(menuItem.getInt("carbohydrate") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("%_dv_carbohydrate") >= 0) {
								totalCarbsPercent.setText(menuItem.getInt("%_dv_carbohydrate") + "%");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("fiber") >= 0) {
								dietaryFiberGrams.setText(menuItem.getInt("fiber") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("%_dv_fiber") >= 0) {
								dietaryFiberPercent.setText(menuItem.getInt("%_dv_fiber") + "%");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("sugar") >= 0) {
								sugarsGrams.setText(menuItem.getInt("sugar") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("net_carbohydrate") >= 0) {
								netCarbsGrams.setText(menuItem.getInt("net_carbohydrate") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("protein") >= 0) {
								proteinGrams.setText(menuItem.getInt("protein") + "g");
							}
						} catch (Exception e) {
						}

						try {
							if (menuItem.getInt("%_dv_protein") >= 0) {
								proteinPercent.setText(menuItem.getInt("%_dv_protein") + "%");
							}
						} catch (Exception e) {
						}
					}

				} catch (JSONException e) {
					// A body that is not JSON, or a missing required field, only prints the stack
					// trace.
					e.printStackTrace();
				}
			}
		}.execute("GET", url, this);
	}

	/**
	 * Does nothing without an access token, so saveEnabled stays false. dialog is null when called
	 * from onCreate, and the exception from dismissing it is swallowed.
	 */
	public void checkSaved(final int id, final ProgressDialog dialog) {
		if (getAccessToken(DishResult.this).length() > 0) {
			String url = getBaseURL() + "/api/v2/saved_listings?access_token=" + getAccessToken(DishResult.this);
			new BackgroundRequest() {
				protected void onPostExecute(String results) {
					try {
						JSONObject o = new JSONObject(results);
						int status = o.getInt("status");
						if (status == 200) {
							JSONArray savedListings = o.getJSONArray("saved_listings");
							// Scans every saved listing and compares its nested menu_item id with
							// this dish; the first match wins and returns early.
							for (int i = 0; i < savedListings.length(); i++) {
								JSONObject savedItem = savedListings.getJSONObject(i);
								int menuItemId = savedItem.getJSONObject("menu_item").getInt("id");
								if (menuItemId == id) {
									savedId = savedItem.getInt("id");
									dishSaved = true;
									saveIt.setBackgroundResource(R.drawable.button_selector_save_it_saved);
									saveEnabled = true;
									try {
										dialog.dismiss();
									} catch (Exception e) {
									}
									return;
								}
							}
							// No listing matched; dishSaved is not cleared here because the unsave
							// path in saveDish clears it before calling.
							saveIt.setBackgroundResource(R.drawable.button_selector_save_it);
							saveEnabled = true;
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}.execute("GET", url, this);
		}
	}

	/**
	 * Toggles the saved state. When the dish is not saved it sends a POST with the menu item and
	 * restaurant. When it is saved it sends a DELETE of savedId. On success checkSaved refreshes
	 * the button and closes the dialog; otherwise the dialog closes when the answer comes.
	 */
	public void saveDish(final int id, int restaurantId) {
		if (getAccessToken(DishResult.this).length() > 0) {
			if (!dishSaved) {
				FlurryAgent.logEvent("SAVE_DISH_SELECTED");
				final ProgressDialog dialog = getAndShowNonModalDialog(this, "Saving dish");
				// The POST sends the menu item and restaurant in the query string, not in a body.
				String url = getBaseURL() + "/api/v2/saved_listings?access_token=" + getAccessToken(DishResult.this);
				url += "&menu_item_id=" + id;
				url += "&restaurant_id=" + restaurantId;
				new BackgroundRequest() {
					protected void onPostExecute(String results) {
						try {
							JSONObject o = new JSONObject(results);
							int status = o.getInt("status");
							// 201 means the listing was created; 422 shows the server's message
							// and leaves dishSaved false.
							if (status == 201) {
								dishSaved = true;
								checkSaved(id, dialog);
							}
							if (status == 422) {
								Toast.makeText(DishResult.this, o.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Unless the save went through, when checkSaved closes it, the dialog
						// closes here
						if (!dishSaved) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					}
				}.execute("POST", url, this);
			} else {
				FlurryAgent.logEvent("UNSAVE_DISH_SELECTED");
				final ProgressDialog dialog = getAndShowNonModalDialog(this, "Unsaving dish");
				// The DELETE targets savedId, so it depends on checkSaved having found this dish
				// earlier.
				String url = getBaseURL() + "/api/v2/saved_listings/" + savedId + "?access_token=" + getAccessToken(DishResult.this);
				new BackgroundRequest() {
					protected void onPostExecute(String results) {
						try {
							JSONObject o = new JSONObject(results);
							int status = o.getInt("status");
							// Example: a 200 answer sets dishSaved false, checkSaved finds no
							// listing, sets the unsaved look and closes the dialog; any other
							// status keeps dishSaved true and the dialog is closed below.
							if (status == 200) {
								dishSaved = false;
								checkSaved(id, dialog);
							}
							if (status == 422) {
								Toast.makeText(DishResult.this, o.getString("message"), Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// Unless the unsave went through, when checkSaved closes it, the dialog
						// closes here
						if (dishSaved) {
							try {
								dialog.dismiss();
							} catch (Exception e) {
							}
						}
					}
				}.execute("DELETE", url, this);
			}
		} else {
			Toast.makeText(this, "You must be logged in to save dishes", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		try {
			if (!getIntent().getExtras().getBoolean("from_widget")) {
				overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
		} catch (Exception e) {
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		}
		try {
			// main_launched plays the animation even when from_widget is true; getBoolean gives
			// false for a missing key.
			if (getIntent().getExtras().getBoolean("main_launched")) {
				overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
			}
		} catch (Exception e) {

		}
	}
}
