/*
 * Shows one restaurant's details and its dish list. onCreate fills the header from the launching
 * Intent's extras, wires the click handlers, then calls loadRestaurantInfo. Its GET response
 * overwrites the header, fills dishes and otherDishes, then calls loadDishPics, which sends one
 * request per dish to fetch its photo. The ListView shows only the dishes list; otherDishes are
 * appended when the footer button is pressed. The dial, website and map handlers do nothing until
 * the response sets phoneLoaded, websiteLoaded and nonzero coordinates.
 */
package com.minovan.inc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls loadFonts, getBaseURL, getAccessToken, encodeForURL and BackgroundRequest unqualified, so
 * they come from RequestMethods or its ancestors.
 */
public class RestaurantResult extends RequestMethods {
	
	/**
	 * Each screen has its own lists, views and place, so the requests and footer of one screen
	 * never reach another one opened meanwhile.
	 */
	ArrayList<Dish> dishes, otherDishes;
	/**
	 * The adapter is built over the dishes list itself, so items added to that list appear after
	 * notifyDataSetChanged.
	 */
	DishAdapter adapterDish;
	
	/**
	 * Only the detail rows from address down are switched to the Book typeface; the header views
	 * keep the Medium typeface applied to every text.
	 */
	TextView restaurantName, priceRange, openedOrClosed, cuisineTags, address, distance, hours, phone, website, delivery, takeOut, breakfast, lunch, dinner;
	ListView lvDishes;
	
	/**
	 * footerViewDishes is the loading row shown until the response arrives; footerViewOtherDishes
	 * is added only when the response lists other menu items.
	 */
	RelativeLayout footerViewDishes, footerViewOtherDishes;
	Button footerButtonOtherDishes;
	TextView footerTextDishes;
	
	/**
	 * dishesShowing records which of the list and the info panel is visible. The two loaded flags
	 * turn true only for a non-empty server value, so the "Info not available" placeholder is
	 * never dialled or opened.
	 */
	boolean dishesShowing = true, phoneLoaded = false, websiteLoaded = false;
	
	/**
	 * Taken from the "id" extra; used for the restaurant request, the photo requests and the
	 * problem report.
	 */
	int id = 0;
	
	/**
	 * Zero means unknown; the map button does nothing while either coordinate is 0.
	 */
	double latitude = 0, longitude = 0;
	
	/**
	 * Held separately from the views so the problem report can send the plain name and street
	 * line.
	 */
	String restaurantNameText = "", restaurantAddressText = "";
	  
	/**
	 * The setup order matters: the Medium typeface pass over the whole window runs first, so the
	 * later setTypeface calls can override it with Book. The request starts last, after every view
	 * its callback writes to has been found.
	 */
	public void onCreate(Bundle savedInstanceState) {
       	    
        super.onCreate(savedInstanceState);
        setContentView(R.layout.restaurant_result);
        
        loadFonts();
		scaleAllTextAndViews(this, (ViewGroup)getWindow().getDecorView());
        setTypefaceAllText(this, (ViewGroup)getWindow().getDecorView(), GothamRoundedMedium);
        
		restaurantName = (TextView) findViewById(R.id.restaurantName);
        priceRange = (TextView) findViewById(R.id.priceRange);
        openedOrClosed = (TextView) findViewById(R.id.openedOrClosed);
        cuisineTags = (TextView) findViewById(R.id.cuisineTags);
        address = (TextView) findViewById(R.id.address);
        address.setTypeface(GothamRoundedBook);
        distance = (TextView) findViewById(R.id.distance);
        distance.setTypeface(GothamRoundedBook);
        hours = (TextView) findViewById(R.id.hoursText);
        hours.setTypeface(GothamRoundedBook);
        phone = (TextView) findViewById(R.id.phoneText);
        phone.setTypeface(GothamRoundedBook);
        
        // ACTION_DIAL opens the dialler with the shown number filled in; it does not place the
        // call.
        phone.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (phoneLoaded) {
					FlurryAgent.logEvent("RESTAURANT_PHONE_NUMBER_SELECTED");
					Intent intent = new Intent(Intent.ACTION_DIAL);
					intent.setData(Uri.parse("tel:" + phone.getText().toString()));
					startActivity(intent);
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				}
			}
		});
        
        website = (TextView) findViewById(R.id.websiteText);
        website.setTypeface(GothamRoundedBook);
        
        website.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (websiteLoaded) {
					FlurryAgent.logEvent("RESTAURANT_WEBSITE_SELECTED");
					// The extra "url" carries the displayed website text, and "page" tells Webview
					// it was opened from a restaurant.
					startActivity(new Intent(RestaurantResult.this, Webview.class).putExtra("url", website.getText()).putExtra("page", "restaurant"));
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				}
			}
		});
        
        delivery = (TextView) findViewById(R.id.deliveryText);
        delivery.setTypeface(GothamRoundedBook);
        takeOut = (TextView) findViewById(R.id.takeOutText);
        takeOut.setTypeface(GothamRoundedBook);
        breakfast = (TextView) findViewById(R.id.breakfastText);
        breakfast.setTypeface(GothamRoundedBook);
        lunch = (TextView) findViewById(R.id.lunchText);
        lunch.setTypeface(GothamRoundedBook);
        dinner = (TextView) findViewById(R.id.dinnerText);
        dinner.setTypeface(GothamRoundedBook);
        
        Bundle b = getIntent().getExtras();
        
        // Bundle.getInt returns 0 when the "id" extra is absent.
        id = b.getInt("id");
        
        if (b.getString("restaurant_name") != null) {
        	restaurantNameText = b.getString("restaurant_name");
        	restaurantName.setText(restaurantNameText);
        }

        String priceRangeText = "";
        // The price range extra is a count of dollar signs, e.g. 3 gives "$$$"; when absent,
        // getInt returns 0 and the text stays empty.
        for (int i = 0; i < b.getInt("price_range"); i++) {
        	priceRangeText += "$";
        }
        priceRange.setText(priceRangeText);
       
        if (b.getString("cuisine_tags") != null)
        	cuisineTags.setText(b.getString("cuisine_tags"));
        
        if (b.getString("open") != null)
        	openedOrClosed.setText(b.getString("open"));
        
        if (b.getString("address") != null) {
        	restaurantAddressText = b.getString("address");
        	address.setText(restaurantAddressText);
        }
        
        if (b.getString("distance") != null)
        	distance.setText(b.getString("distance") + " miles");
        
        // An extra equal to 0 is treated as absent and leaves 0 until the server's answer.
        if (b.getDouble("latitude") != 0)
        	latitude = b.getDouble("latitude");
        if (b.getDouble("longitude") != 0)
        	longitude = b.getDouble("longitude");

        // Both lists exist before the adapter and the callbacks use them, and they are only added
        // to, never replaced, so the adapter keeps seeing the same list.
        dishes = new ArrayList<Dish>();
        otherDishes = new ArrayList<Dish>();
        adapterDish = new DishAdapter(this, dishes, false);
        
        footerViewDishes = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_loading_dishes, null, false);
        footerViewDishes.setBackgroundResource(R.drawable.loading_bar_nolines);
		// Relies on the loading layout's child order: index 1 is the text view.
		footerTextDishes = (TextView) footerViewDishes.getChildAt(1);
		footerTextDishes.setText("Loading menu items...");
		
		footerViewOtherDishes = (RelativeLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_other_dishes, null, false);
        // Relies on the footer layout having the button as its first child.
        footerButtonOtherDishes = (Button) footerViewOtherDishes.getChildAt(0);
        footerButtonOtherDishes.setOnClickListener(new OnClickListener() { 
			public void onClick(View v) {
				FlurryAgent.logEvent("RESTAURANT_OTHER_DISHES_SELECTED");
				// Appends the other dishes once and removes the footer, so the button can't be
				// pressed again. The appended Dish objects are the same ones loadDishPics updates,
				// so their photos still reach the list.
				dishes.addAll(otherDishes);
				lvDishes.removeFooterView(footerViewOtherDishes);
				adapterDish.notifyDataSetChanged();
			}
		});
			
        lvDishes = (ListView) findViewById(R.id.listviewDishes);
        // Passed as not selectable, so the loading row doesn't act as a dish entry.
        lvDishes.addFooterView(footerViewDishes, null, false);
		lvDishes.setAdapter(adapterDish);
		
		lvDishes.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Any exception while reading the tapped item or starting the screen is swallowed,
				// so such a tap just does nothing.
				try {
					FlurryAgent.logEvent("RESTAURANT_DISH_SELECTED");
					Dish dishClicked = (Dish) lvDishes.getItemAtPosition(position);
					Bundle b = new Bundle();
					// restaurant_id and imageURL are set only by the loadDishPics callback, so
					// before it answers they hold whatever Dish starts with.
					b.putInt("id", dishClicked.getId());
					b.putInt("restaurant_id", dishClicked.getRestaurantId());
					b.putString("name", dishClicked.getName());
					b.putString("imageURL", dishClicked.getImageURL());
					startActivity(new Intent(RestaurantResult.this, DishResult.class).putExtras(b));
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				} catch (Exception e) { }
			}
		});
       
		Button mapMarker = (Button) findViewById(R.id.mapMarker);
		mapMarker.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (latitude != 0 && longitude != 0) {
					FlurryAgent.logEvent("RESTAURANT_DIRECTIONS_SELECTED");
					String label = restaurantName.getText().toString();
				    // E.g. latitude 40.5, longitude -73.9 and name "Cafe" give
				    // geo:40.5,-73.9?q=40.5%2C-73.9(Cafe)&z=16. Uri.encode escapes the comma but
				    // leaves the parentheses, and z sets the map zoom level.
				    String uriBegin = "geo:" + latitude + "," + longitude;
				    String query = latitude + "," + longitude + "(" + label + ")";
				    String encodedQuery = Uri.encode(query);
				    String uriString = uriBegin + "?q=" + encodedQuery + "&z=16";
				    Uri uri = Uri.parse(uriString);
				    startActivity(new Intent (Intent.ACTION_VIEW, uri));
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				}
			}
		});
		
		final ScrollView moreInfo = (ScrollView) findViewById(R.id.moreInfo);
		final Button buttonMore = (Button) findViewById(R.id.buttonMore);
		
		buttonMore.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				FlurryAgent.logEvent("RESTAURANT_VIEW_TOGGLE_SELECTED");
				// The flag is flipped after the animations, so each press swaps which view fades
				// in.
				if (dishesShowing) {
					moreInfo.startAnimation(AnimationUtils.loadAnimation(RestaurantResult.this, R.anim.fade_in));
					moreInfo.setVisibility(View.VISIBLE);
					lvDishes.startAnimation(AnimationUtils.loadAnimation(RestaurantResult.this, R.anim.fade_out));
					lvDishes.setVisibility(View.GONE);
				} else {
					moreInfo.startAnimation(AnimationUtils.loadAnimation(RestaurantResult.this, R.anim.fade_out));
					moreInfo.setVisibility(View.GONE);
					lvDishes.startAnimation(AnimationUtils.loadAnimation(RestaurantResult.this, R.anim.fade_in));
					lvDishes.setVisibility(View.VISIBLE);
				}
				dishesShowing = !dishesShowing;
			}
		});
		
		Button reportProblem = (Button) findViewById(R.id.buttonReportProblem);
		reportProblem.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Only a non-empty access token allows the report; the report screen receives the
				// token, the type "Restaurant", this id as a string, and an empty dish name.
				if (getAccessToken(RestaurantResult.this).length() > 0) {
					FlurryAgent.logEvent("RESTAURANT_REPORT_PROBLEM_SELECTED");
					Bundle b = new Bundle();
					b.putString("access_token", getAccessToken(RestaurantResult.this));
					b.putString("item_type", "Restaurant");
					b.putString("item_id", id + "");
					b.putString("dish_name", "");
					b.putString("restaurant_name", restaurantNameText);
					b.putString("address", restaurantAddressText);
					startActivity(new Intent(RestaurantResult.this, ReportProblem.class).putExtras(b));
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
				} else {
					 Toast.makeText(RestaurantResult.this, "You must be logged in to report a problem", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
        loadRestaurantInfo(id);

	}
	
	/**
	 * Builds the query from the saved search preferences, then parses the response into the views
	 * and lists.
	 */
	public void loadRestaurantInfo(final int restaurantId) {
		
		String url = getBaseURL() + "/api/v2/restaurants/" + restaurantId + "?";
		
		url += "&retina=1";
		
		SharedPreferences searchMenuPrefs = getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
		
		// Preferences hold comma-joined lists with "ANY" as the no-filter value. E.g.
		// "Vegan,Halal" adds one diet[] parameter for each encoded value, while the default "ANY"
		// adds none.
		List<String> dietaryDesiresList = Arrays.asList(searchMenuPrefs.getString("dietary_desires", "ANY").split(","));
		
		for (int i = 0; i < dietaryDesiresList.size(); i++) {
			if (!dietaryDesiresList.get(i).equals("ANY"))
				url += "&diet[]=" + encodeForURL(dietaryDesiresList.get(i));
		}
		
		// Stored as "mode,value": "Calories,500" adds max_cal=500, "Points,8" adds max_pt=8, and
		// the default "Off,ANY" adds neither.
		String[] caloriesAndPoints = searchMenuPrefs.getString("calories_and_points", "Off,ANY").split(",");
		
		if (caloriesAndPoints[0].equals("Calories") && !caloriesAndPoints[1].equals("ANY"))
			url += "&max_cal=" + encodeForURL(caloriesAndPoints[1]);
		
		if (caloriesAndPoints[0].equals("Points") && !caloriesAndPoints[1].equals("ANY"))
			url += "&max_pt=" + encodeForURL(caloriesAndPoints[1]);
		
		List<String> cuisineList = Arrays.asList(searchMenuPrefs.getString("cuisine", "ANY").split(","));
		
		for (int i = 0; i < cuisineList.size(); i++) {
			if (!cuisineList.get(i).equals("ANY"))
				url += "&cuis[]=" + encodeForURL(cuisineList.get(i));
		}
		
		List<String> ingredientsList = Arrays.asList(searchMenuPrefs.getString("ingredients", "ANY").split(","));
		
		for (int i = 0; i < ingredientsList.size(); i++) {
			if (!ingredientsList.get(i).equals("ANY"))
				url += "&ing[]=" + encodeForURL(ingredientsList.get(i));
		}
		
		List<String> dishTypeList = Arrays.asList(searchMenuPrefs.getString("type_of_dish", "ANY").split(","));
		
		for (int i = 0; i < dishTypeList.size(); i++) {
			if (!dishTypeList.get(i).equals("ANY"))
				url += "&typ[]=" + encodeForURL(dishTypeList.get(i));
		}
		
		// Coordinates are appended unencoded from the preferences; the literal values are used
		// only when the preferences have none.
		url += "&lat=" + searchMenuPrefs.getString("lat", "37.902481") + "&long=" + searchMenuPrefs.getString("long", "-122.065017");

		// Everything below runs only for status 200. Any other status leaves the loading footer
		// and the values from the extras in place, and a JSONException from a missing required key
		// stops filling at that point.
		new BackgroundRequest () {
			protected void onPostExecute(String results) {
				try {
					JSONObject o = new JSONObject(results);
					int status = o.getInt("status");
					if (status == 200) {
						
						JSONObject restaurant = o.getJSONObject("restaurant");
						
						// The displayed name comes from the nested company object, not from the
						// restaurant object.
						JSONObject company = restaurant.getJSONObject("company");
						restaurantNameText = company.getString("name");
						restaurantName.setText(restaurantNameText);
						String priceRangeText = "";
						// A missing or non-integer price_range throws on the first getInt, so the
						// text becomes empty instead of failing the whole response.
						try {
							for (int i = 0; i < restaurant.getInt("price_range"); i++) {
								priceRangeText += "$";
							}
						} catch (Exception e) { }
						priceRange.setText(priceRangeText);
						
						// If "open" is missing, the text from the extras stays.
						try {
							if (restaurant.getBoolean("open"))
								openedOrClosed.setText("Open");
							else
								openedOrClosed.setText("Closed");
						} catch (Exception e) { }
						
						JSONArray cuisineTagsArray = company.getJSONArray("cuisine_tags");
						// join quotes string elements: ["Thai","Asian"] joins to "Thai", "Asian"
						// with quotes, and replaceAll strips them to give Thai, Asian.
						cuisineTags.setText(cuisineTagsArray.join(", ").replaceAll("\"", ""));
						
						// The view gets "street\ncity, state zip", while restaurantAddressText
						// keeps only the street line for the report.
						String addressText = restaurant.getString("address") + "\n";
						restaurantAddressText = restaurant.getString("address");
						addressText += restaurant.getString("city") + ", ";
						addressText += restaurant.getString("state") + " ";
						addressText += restaurant.getString("zip_code");
						address.setText(addressText);
						
						// Overwrites any coordinates from the extras; nonzero values enable the
						// map button.
						latitude = restaurant.getDouble("latitude");
						longitude = restaurant.getDouble("longitude");
						
						double distanceMiles = Double.parseDouble(restaurant.getString("distance"));
						// Rounds to one decimal: 2.345 becomes round(23.45) = 23, so "2.3 miles".
						distance.setText(Math.round(distanceMiles * 10.0) / 10.0 + " miles");
						
						// Only id and name are read here; restaurant id and photo come later from
						// loadDishPics.
						JSONArray menuItems = restaurant.getJSONArray("menu_items");
						
						for (int i = 0; i < menuItems.length(); i++) {
							JSONObject menuItem = menuItems.getJSONObject(i);
							Dish dish = new Dish();
							dish.setId(menuItem.getInt("id"));
							dish.setName(menuItem.getString("name"));
							dishes.add(dish);
						}
						
						JSONArray otherMenuItems = restaurant.getJSONArray("other_menu_items");
						
						for (int i = 0; i < otherMenuItems.length(); i++) {
							JSONObject otherMenuItem = otherMenuItems.getJSONObject(i);
							Dish dish = new Dish();
							dish.setId(otherMenuItem.getInt("id"));
							dish.setName(otherMenuItem.getString("name"));
							otherDishes.add(dish);
						}
						
						// Comma-separated hours go one per line, e.g. "Mon 9-5, Tue 9-5" becomes
						// two lines.
						if (restaurant.getString("hours").length() > 0)
							hours.setText(restaurant.getString("hours").replaceAll(", ", "\n"));
						else
							hours.setText("Info not available");
						
						if (restaurant.getString("phone").length() > 0) {
							phone.setText(restaurant.getString("phone"));
							phoneLoaded = true;
						} else
							phone.setText("Info not available");
						
						if (restaurant.getString("url").length() > 0) {
							website.setText(restaurant.getString("url"));
							websiteLoaded = true;
						} else
							website.setText("Info not available");
				
						// Each service row shows "YES" only for a true flag; false or a missing
						// key hides the row.
						try {
							if (restaurant.getBoolean("delivery")) {
								delivery.setText("Delivery: YES");
							} else {
								delivery.setVisibility(View.GONE);
							}
						} catch (Exception e) { delivery.setVisibility(View.GONE); }
						
						try {
							if (restaurant.getBoolean("take_out")) {
								takeOut.setText("Take Out: YES");
							} else {
								takeOut.setVisibility(View.GONE);
							}
						} catch (Exception e) { takeOut.setVisibility(View.GONE); }
						
						try {
							if (restaurant.getBoolean("breakfast")) {
								breakfast.setText("Breakfast: YES");
							} else {
								breakfast.setVisibility(View.GONE);
							}
						} catch (Exception e) { breakfast.setVisibility(View.GONE); }
						
						try {
							if (restaurant.getBoolean("lunch")) {
								lunch.setText("Lunch: YES");
							} else {
								lunch.setVisibility(View.GONE);
							}
						} catch (Exception e) { lunch.setVisibility(View.GONE); }
						
						try {
							if (restaurant.getBoolean("dinner")) {
								dinner.setText("Dinner: YES");
							} else {
								dinner.setVisibility(View.GONE);
							}
						} catch (Exception e) { dinner.setVisibility(View.GONE); }
						
						// Runs after both lists are filled, so it requests a photo for every dish
						// and other dish.
						loadDishPics(restaurantId);

						adapterDish.notifyDataSetChanged();
						
						// The loading footer is removed only on success; the other-dishes footer
						// goes up only when there is at least one other item.
						lvDishes.removeFooterView(footerViewDishes);
						
						if (otherMenuItems.length() > 0)
							lvDishes.addFooterView(footerViewOtherDishes);
						
					}
				} catch (JSONException e) { e.printStackTrace(); }
			}
		}.execute("GET", url, this);
		
	}
	
	/**
	 * Sends one request per dish, all at once. Each callback writes to the Dish it captured, so
	 * answers arriving in any order update the right item and refresh the list. The access token
	 * is added only when non-empty.
	 */
	public void loadDishPics(final int restaurantId) {
		
		for (int i = 0; i < dishes.size(); i++) {
			
			String url = getBaseURL() + "/api/v2/menu_items/" + dishes.get(i).getId() + "?restaurant_id=" + restaurantId;
							
			if (getAccessToken(this).length() > 0)
				url += "&access_token=" + getAccessToken(this);
			
			// Captured as final so each callback keeps its own Dish, not the loop index.
			final Dish dish = dishes.get(i);
			
				new BackgroundRequest () {
					protected void onPostExecute(String results) {
						try {
							
							JSONObject o = new JSONObject(results);
							int status = o.getInt("status");
							if (status == 200) {
							
								JSONObject menuItem = o.getJSONObject("menu_item");
							
								dish.setRestaurantId(restaurantId);
								dish.setImageURL(menuItem.getString("photo"));
								adapterDish.notifyDataSetChanged();
								
							}
							
						} catch (JSONException e) { e.printStackTrace(); }
					}
				}.execute("GET", url, this);

			}

		// These dishes may not be listed yet. Their photos are still loaded, since the footer
		// button appends these same objects.
		for (int i = 0; i < otherDishes.size(); i++) {
			
			String url = getBaseURL() + "/api/v2/menu_items/" + otherDishes.get(i).getId() + "?restaurant_id=" + restaurantId;
							
			if (getAccessToken(this).length() > 0)
				url += "&access_token=" + getAccessToken(this);
			
			final Dish dish = otherDishes.get(i);
			
				new BackgroundRequest () {
					protected void onPostExecute(String results) {
						try {
							
							JSONObject o = new JSONObject(results);
							int status = o.getInt("status");
							if (status == 200) {
							
								JSONObject menuItem = o.getJSONObject("menu_item");
							
								dish.setRestaurantId(restaurantId);
								dish.setImageURL(menuItem.getString("photo"));
								adapterDish.notifyDataSetChanged();
								
							}
							
						} catch (JSONException e) { e.printStackTrace(); }
					}
				}.execute("GET", url, this);

			}
		
	}
	
	/**
	 * The slide-back animation is used unless the "from_widget" extra is true. It is also used
	 * when the extras can't be read, and again when "main_launched" is true.
	 */
	public void onBackPressed() {
		super.onBackPressed();
		
		try {
			if (!getIntent().getExtras().getBoolean("from_widget"))
				overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		} catch (Exception e) { overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right); }
		
		try {
			if (getIntent().getExtras().getBoolean("main_launched"))
				overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		} catch (Exception e) { }
		
	}

}
