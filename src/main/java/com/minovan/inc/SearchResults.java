package com.minovan.inc;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResults extends RequestMethods {
	
	/**
	 * Checks buttons by hand so only the selected one stays checked, and sets getDishes so
	 * scrolling pages the matching type. The map tab hides both lists.
	 */
	final RadioGroup.OnCheckedChangeListener ToggleListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup radioGroup, int checkedRadioButtonId) {

			for (int i = 0; i < radioGroup.getChildCount(); i++) {
				RadioButton view = (RadioButton) radioGroup.getChildAt(i);

				view.setChecked(view.getId() == checkedRadioButtonId);
				if (view.isChecked()) {
					if (checkedRadioButtonId == R.id.buttonRestaurants) {
						getDishes = false;
						lvRestaurants.setVisibility(View.VISIBLE);
						lvDishes.setVisibility(View.GONE);
					}
					if (checkedRadioButtonId == R.id.buttonDishes) {
						getDishes = true;
						lvDishes.setVisibility(View.VISIBLE);
						lvRestaurants.setVisibility(View.GONE);
					}
					if (checkedRadioButtonId == R.id.buttonMap) {
						
						// Checks to see if we just reached the map screen
						if(firstMapLoad) {
							
							// Checks to see if map has loaded and that no restaurants
							// have been loaded yet
							if(mMap != null && restaurants.size() == 0){
								dialog = getAndShowNonModalDialog(
										SearchResults.this,
										"Finding nearby restaurants");
								getItemsFromDatabase(false);
							}
							
							// Prevents this function from being performed again
							firstMapLoad = false;
						}
						
						lvDishes.setVisibility(View.GONE);
						lvRestaurants.setVisibility(View.GONE);
					}
				}
			}
		}
	};
	
	/**
	 * Called on each onCreate, so each visit counts. Any failure is ignored so counting never
	 * blocks the screen.
	 */
	public void incrementUserRatingsCount() {
		try {
			// Retrieves the stored ratings count
			SharedPreferences userInfo = getSharedPreferences(
					"UserInfo", 
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = userInfo.edit();
			
			int userRatingsCount = userInfo.getInt("user_ratings_count", 0);
			// Increments the stored count
			userRatingsCount++;
			editor.putInt("user_ratings_count", userRatingsCount);
			
			// Exactly 5, so the popup flag is set once and later visits do not set it again.
			if(userRatingsCount == 5) {
				// Flags the "rate your dishes" popup to be shown
				editor.putBoolean("show_user_ratings_popup", true);
			}
			
			editor.commit();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Shared by list clicks and map info-window clicks.
	 */
	public void goToRestaurant(Restaurant restaurantClicked){
		Bundle b = new Bundle();
		b.putInt("id", restaurantClicked.getId());
		b.putString("restaurant_name", restaurantClicked.getName());
		b.putString("cuisine_tags", restaurantClicked.getCuisineTags());
		b.putInt("price_range", restaurantClicked.getPriceRange());
		b.putString("address", restaurantClicked.getAddress());
		b.putString("distance", restaurantClicked.getDistance());
		b.putString("open", restaurantClicked.getOpenedOrClosed());
		b.putDouble("latitude", restaurantClicked.getLatitude());
		b.putDouble("longitude", restaurantClicked.getLongitude());

		Intent intent = new Intent(SearchResults.this,
				RestaurantResult.class).putExtras(b);
		startActivity(intent);
		overridePendingTransition(R.anim.slideleft, R.anim.slideright);
	}
	
	/**
	 * Routes a button click through the group, so ToggleListener does the switching.
	 */
	public void onToggle(View view) {
		RadioGroup rg = (RadioGroup)view.getParent();
		rg.check(view.getId());
	}
	
	/******************************************************************
	 *		 						HTTP BUSINESS
	 ******************************************************************/
	
	// Representing the dialog box that pops up that is a loading screen of sorts
	ProgressDialog dialog;
	
	// Offset keeps track of what page we are on in dishes list. Paging state, lists and views
	// belong to this screen alone, so a screen made again (turned) starts from the first page.
	int offsetDish = 0;
	int offsetRestaurant = 0;

	// Array containing the search results
	ArrayList<Dish> dishes;
	ArrayList<Restaurant> restaurants;
	
	EndlessScrollListener scrollListenerDishes;
	EndlessScrollListener scrollListenerRestaurants;
	
	// Bool to tell us that we are loading the restaurants list
	// (so we don't accidentally reload the list).
	boolean loadingRestaurants = false;
	AsyncTask<Object, Integer, String> restaurantsRequest;
	
	// Representing the footer that pops up saying loading results
	RelativeLayout footerViewDishes;
	ProgressBar footerSpinnerDishes;
	TextView footerTextDishes;
	
	RelativeLayout footerViewRestaurants;
	ProgressBar footerSpinnerRestaurants;
	TextView footerTextRestaurants;
	
	RadioGroup toggleGroup;
	
	// Representing the listviews with inflated objects
	ListView lvDishes;
	ListView lvRestaurants;
	
	// Adapters for the two lists
	DishAdapter adapterDish;
	RestaurantAdapter adapterRestaurant;
	
	// Tells us whether or not we are getting dishes or restaurants
	boolean getDishes = true;
	
	/******************************************************************
	 *		 						GOOGLE MAPS BUSINESS
	 ******************************************************************/
	
	// Our map object
	private GoogleMap mMap;
	private SupportMapFragment mMapFragment;
	private Map<Marker,Restaurant> markerMap;
	
	// Tells us if we need to do the initial load of the google maps object
	boolean firstMapLoad = true;
	
	// The container layout that contains the map fragment
	RelativeLayout mapLayout;
	
	RelativeLayout animationSurface;
	
	Button showMoreButton;
	Button whatsHereButton;
	 
	/**
	 * Markers that are still hidden fly from the map centre to their own screen position while the
	 * map is showing. Otherwise they are shown at once. Any exception shows the marker directly,
	 * so no marker is left invisible.
	 */
	public void animateMarkers()
	{
	    for (Map.Entry<Marker,Restaurant> entry : markerMap.entrySet())
	    {
	    	// The current marker we're looking at
	        final Marker m = entry.getKey();

	        try {
	        // Continue if the lists of results aren't visible
	        if(lvDishes.getVisibility() == View.GONE && lvRestaurants.getVisibility() == View.GONE && !m.isVisible()) {

	        	// The coordinates of the middle of the map
	        	Point center = mMap.getProjection().toScreenLocation(mMap.getCameraPosition().target);
	        	// The screen coordinates of the marker - where the marker should land
	        	Point markerPoint = mMap.getProjection().toScreenLocation(m.getPosition());
	        	
	    		float startX = center.x, endX;
	    		float startY = center.y, endY;
	    		
	    		final ImageView markerView = new ImageView(this);
	    		markerView.setImageResource(R.drawable.healthy_marker);
	    		
	    		animationSurface.addView(markerView);

	    		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
	    				R.drawable.healthy_marker);
	    		
	    		int w = bmp.getWidth();
	    		int h = bmp.getHeight();
	    		
	    		// Moves the marker up a bit so the displacement is more like it's coming from the ground up
	    		endX = markerPoint.x - (w/2);
	    		// Places the image so its bottom centre lands on the marker point. A marker at
	    		// x=300 with a 40 px image gives endX = 280.
	    		endY = markerPoint.y - (h); // Assuming the anchor is in the middle on the bottom

	    		// These checks make sure we don't try to animate an item
        		// outside the area of the screen -- if we are we simply clamp its location
	    		if(w + endX > screenWidth) {
	    			endX = screenWidth - w;
	    		}
	    		if(endX < 0) {
	    			endX = 0;
	    		}

	    		if(h + endY > screenHeight) {
	    			endY = screenHeight - h;
	    		}
	    		if(endY < 0) {
	    			endY = 0;
	    		}
	    		
	    		TranslateAnimation animate = new TranslateAnimation(startX, endX, startY, endY);
	    		animate.setDuration(500);

	    		animate.setAnimationListener(new Animation.AnimationListener() {

	    			@Override
	    			public void onAnimationStart(Animation animation) {

	    			}

	    			@Override
	    			public void onAnimationRepeat(Animation animation) {

	    			}

	    			@Override
	    			public void onAnimationEnd(Animation animation) {
	    				// The real marker takes over and the overlay image is hidden, then removed
	    				// once the animation is done with it.
	    				m.setVisible(true);
	    				markerView.setVisibility(View.INVISIBLE);
	    				animationSurface.post(new Runnable() {
	    					@Override
	    					public void run() {
	    						animationSurface.removeView(markerView);
	    					}
	    				});
	    			}
	    		});
	    		markerView.startAnimation(animate);
	        } else {
	        	m.setVisible(true);
	        }
	        } catch(Exception e) {
	        	m.setVisible(true);
	        }
	    }
	}
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// Initializes the layout (contains listviews)
		setContentView(R.layout.search_results);
				
		loadFonts();
		
		loadScreenHeightAndWidth(this);
		
		// Scales all views by screen resolution
		scaleAllTextAndViews(this, (ViewGroup) getWindow().getDecorView());
		
		// Sets ALL text to Gotham Rounded Medium
		setTypefaceAllText(this, (ViewGroup) getWindow().getDecorView(), GothamRoundedMedium);
		
		incrementUserRatingsCount();
		
		animationSurface = (RelativeLayout) findViewById(R.id.animationSurface);
		
		// Contains all of the dish context loaded from the database
		dishes = new ArrayList<Dish>();
		restaurants = new ArrayList<Restaurant>();

		// Initializes our adapter that will show the loaded dishes
		adapterDish = new DishAdapter(this, dishes, true);
		adapterRestaurant = new RestaurantAdapter(this,restaurants);
		
		// Creates the footer that tells user that more are loading
		LayoutInflater myInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footerViewDishes = (RelativeLayout) myInflater.inflate(
				R.layout.list_loading_dishes, null, false);
		// Gets the inflated spinner that says more are loading
		footerSpinnerDishes = (ProgressBar) footerViewDishes
				.getChildAt(0);
		
		footerTextDishes = (TextView) footerViewDishes.getChildAt(1);
		
		LayoutInflater myInflaterRestaurants = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		footerViewRestaurants = (RelativeLayout) myInflaterRestaurants.inflate(
				R.layout.list_loading_restaurants, null, false);
		// Gets the inflated spinner that says more are loading
		footerSpinnerRestaurants = (ProgressBar) footerViewRestaurants
				.getChildAt(0);
		
		footerTextRestaurants = (TextView) footerViewRestaurants.getChildAt(1);
		
		// Gets the listview to add items to
		lvDishes = (ListView) findViewById(R.id.listviewDishes);
		
		// Sets the footer view to the footerview
		lvDishes.addFooterView(footerViewDishes, null, false);
		
		// Gets the listview to add items to
		lvRestaurants = (ListView) findViewById(R.id.listviewRestaurants);
		
		// Sets the footer view to the footerview
		lvRestaurants.addFooterView(footerViewRestaurants, null, false);

		// Sets what the list view will do as it is paged
		scrollListenerDishes = new EndlessScrollListener();
		scrollListenerRestaurants = new EndlessScrollListener();
		
		lvDishes.setOnScrollListener(scrollListenerDishes);
		lvRestaurants.setOnScrollListener(scrollListenerRestaurants);
		
		lvDishes.setAdapter(adapterDish);
		lvRestaurants.setAdapter(adapterRestaurant);
		
		lvDishes.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Dish dishClicked = (Dish) lvDishes.getItemAtPosition(position);
				
				Bundle b = new Bundle();
				b.putInt("id", dishClicked.getId());
				b.putInt("restaurant_id", dishClicked.getRestaurantId());
				b.putString("name", dishClicked.getName());
				b.putString("restaurant_name", dishClicked.getRestaurant());
				b.putString("imageURL", dishClicked.getImageURL());
				
				Intent intent = new Intent(SearchResults.this,
						DishResult.class).putExtras(b);
				startActivity(intent);
				overridePendingTransition(R.anim.slideleft, R.anim.slideright);
			} 
		});
		
		lvRestaurants.setOnItemClickListener(new AdapterView.OnItemClickListener() { 

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Restaurant restaurantClicked = (Restaurant) lvRestaurants.getItemAtPosition(position);
				goToRestaurant(restaurantClicked);
			} 
		});
		
		toggleGroup = (RadioGroup) findViewById(R.id.toggleGroup);
		toggleGroup.setOnCheckedChangeListener(ToggleListener);
		// Must follow setOnCheckedChangeListener and the list lookups, because the listener it
		// fires sets getDishes and touches both lists.
		toggleGroup.check(R.id.buttonDishes);
		
		mapLayout = (RelativeLayout) findViewById(R.id.mapLayout);
				
		/** Getting a reference to the map fragment */
		mMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		
		/** Getting a reference to the map */
		mMap = mMapFragment.getMap();
		
		// Allows user to locate themselves on the map
		if (mMap != null) {
			mMap.setMyLocationEnabled(true);
			mMap.getUiSettings().setMyLocationButtonEnabled(true);
			
			mMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

				@Override
				public void onMyLocationChange(Location location) {

				}
			});
			
			mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			    @Override
			    public void onInfoWindowClick(Marker marker) {
			    	// Looks up the restaurant the marker was created for in loadList.
			    	Restaurant restaurant = markerMap.get(marker);
			    	FlurryAgent.logEvent("MAPVIEW_PIN_RESTAURANT_SELECTED");
			    	goToRestaurant(restaurant);
			    }
			});
			
			SharedPreferences mainSearchPrefs = getSharedPreferences(
					"MainSearchPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = mainSearchPrefs.edit();
			
			String dietaryDesires = mainSearchPrefs.getString("dietary_desires", "ANY");
			
			// Matches exact comma-separated tokens with no trimming, so the default "ANY" counts
			// as not gluten free.
			boolean glutenFree = Arrays.asList(dietaryDesires.split(",")).contains("Gluten Free");
			
			// Each flag is committed before its dialog shows, so each reminder appears once. The
			// general reminder is also suppressed once the gluten reminder has appeared.
			if(glutenFree && !mainSearchPrefs.getBoolean("gluten_warning_was_shown", false)) {
				
				editor.putBoolean("gluten_warning_was_shown", true);
				editor.commit();
								
				// set dialog message
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				String messageText = "If you have a gluten allergy, please remember to always verify with the restaurant before ordering. If you have any other allergies or restrictions, please continue to take proper precautions when visiting restaurants in here.";
				alert.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>Just a reminder</b></font>"));	
				alert.setIcon(R.drawable.logo_small);
				alert.setMessage(Html.fromHtml("<font color='#E3DBC6'>" + messageText + "</font>"));
				alert.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {									
							}
						});
				alert.show();
			}
			
			if(!glutenFree && !mainSearchPrefs.getBoolean("general_warning_was_shown", false)
					&& !mainSearchPrefs.getBoolean("gluten_warning_was_shown", false)) {
				
				editor.putBoolean("general_warning_was_shown", true);
				editor.commit();
								
				// set dialog message
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				String messageText = "If you have a food allergy or dietary restriction, please remember to take proper precautions when visiting restaurants found in here.";
				alert.setTitle(Html.fromHtml("<font color='#E3DBC6'><b>Just a reminder</b></font>"));	
				alert.setIcon(R.drawable.logo_small);
				alert.setMessage(Html.fromHtml("<font color='#E3DBC6'>" + messageText + "</font>"));
				alert.setNegativeButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(
									DialogInterface dialog,
									int whichButton) {									
							}
						});
				alert.show();
			}
			
			// lat and long are stored as strings. The defaults apply only when nothing is stored;
			// "What's here" overwrites them.
			double lat = Double.parseDouble(mainSearchPrefs
					.getString("lat", "37.902481")); // Default lat
			
			double lon = Double.parseDouble(mainSearchPrefs
					.getString("long", "-122.065017")); // Default lon
			
			mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(
					lat, lon)));
			
		}
		
		// Filled in loadList. The info-window listener reads it only when a marker is clicked.
		this.markerMap = new HashMap<Marker, Restaurant>();
		
		showMoreButton = (Button) findViewById(R.id.showMore);
		showMoreButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(mMap != null) {
	            	FlurryAgent.logEvent("SHOW_MORE_SELECTED");
					// dialog is null until the first load, so dismiss may throw here.
					try {
	            	 dialog.dismiss();
	            	} catch(Exception e) {
	            		
	            	}
	            	dialog = getAndShowNonModalDialog(SearchResults.this, "Finding more restaurants");
	            	getItemsFromDatabase(false);
	            }
			}
			
		});
		
		whatsHereButton = (Button) findViewById(R.id.whatsHere);
		whatsHereButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			
				if(mMap != null) {
	            	FlurryAgent.logEvent("WHATS_HERE_SELECTED");
	            	try {
	            	dialog.dismiss();
	            	} catch(Exception e) {
	            		
	            	}
					dialog = getAndShowNonModalDialog(SearchResults.this, "Searching this area");
	            	
	            	// Clears the list
	    			restaurants.clear();
	    			dishes.clear();
	    			
	    			// Updates the listviews
	    			adapterDish.notifyDataSetChanged();
	    			adapterRestaurant.notifyDataSetChanged();
					
	    			lvDishes.clearFocus();
	    			// Posted so the scroll to the top runs after the list has laid out its cleared
	    			// contents.
	    			lvDishes.post(new Runnable() {
	    			    @Override
	    			    public void run() {
	    			        lvDishes.setSelection(0);
	    			    }
	    			});
	    			
					lvRestaurants.clearFocus();
					lvRestaurants.post(new Runnable() {
	    			    @Override
	    			    public void run() {
	    			        lvRestaurants.setSelection(0);
	    			    }
	    			});
					
					// Listeners and offsets are reset before the request, so the new search starts
					// at offset 0 with fresh scroll tracking.
					scrollListenerDishes.resetListener();
					scrollListenerRestaurants.resetListener();
					
	    			// Resets the dish offset
	    			offsetDish = 0;
	    			offsetRestaurant = 0;
	    			
	    			// Get rid of all markers
	    			for (Map.Entry<Marker,Restaurant> entry : markerMap.entrySet())
		    		{
		    			Marker m = entry.getKey();
		    			m.remove();
		    		}
	    			
	    			// Markers are removed from the map before the map is cleared, or they would
	    			// stay drawn with no restaurant behind them.
	    			markerMap.clear();
	            	
					SharedPreferences mainSearchPrefs = getSharedPreferences(
							"MainSearchPrefs", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = mainSearchPrefs.edit();
					// Stores the camera target in the same keys onCreate reads for the starting
					// camera position, and clears the text location.
					editor.putString("lat", "" + mMap.getCameraPosition().target.latitude);
					editor.putString("long", "" + mMap.getCameraPosition().target.longitude);
					editor.putString("srch_loc_text", "");
					editor.putBoolean("srch_loc", false);
					editor.commit();
	            	
					// A page still loading for the earlier area is dropped, so its reply can't fill
					// the cleared list, and this search goes out now
					if(restaurantsRequest != null) {
						restaurantsRequest.cancel(true);
					}
					loadingRestaurants = false;
					
					// Gets the first restaurants at offset 0 (new search)
					getItemsFromDatabase(false);
	            }
			}
			
		});
	}
	
	/*
	 * Queries the database for the next page of dishes or restaurants
	 */
	public void getItemsFromDatabase(final boolean getDishes) {
		String url = "";
		if(getDishes) {
			// Page sizes are 50 dishes and 20 restaurants. The offsets below must advance by the
			// same amounts, so the third restaurant page is requested at offset 40.
			url = buildURL(this, "/api/v2/menu_items",
					50, offsetDish);
		} else {
			url = buildURL(this, "/api/v2/restaurants",
					20, offsetRestaurant);
		}
		
		// Restaurant requests are skipped while one is pending, but dish requests always go out.
		// loadingRestaurants is cleared once a response has come, whatever it holds.
		if(!loadingRestaurants || getDishes) {
			
			if(!getDishes) {
				loadingRestaurants = true;
			}
			
			// The following code calls the background thread created
			// in RequestMethods
			AsyncTask<Object, Integer, String> request = new BackgroundRequest() {

				/*
				 * Stores the JSON object created from the BackgroundRequest.
				 */
				@Override
				protected void onPostExecute(String results) {
					try {
						JSONObject object = new JSONObject(results);

						if (object.getInt("status") == 200) {
							SharedPreferences mainSearchPrefs = getSharedPreferences(
									"MainSearchPrefs", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = mainSearchPrefs
									.edit();

							// The raw response is handed to loadList through the "results"
							// preference, so each response overwrites the previous one.
							editor.putString("results", results);
							editor.commit();
							
							// Increments offset, so next time
							// we query the database we get the
							// next page of results
							if(getDishes) {
								// Offsets advance before loadList parses the page, so a page that
								// fails to parse is still skipped on the next request.
								offsetDish += 50;
							} else {
								offsetRestaurant += 20;
							}

							// Loads up the results into our list
							// according to a specific layout
							loadList(getDishes);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						// Whatever the reply, loaded, refused or unreadable, the loading ends, so a
						// later page can be asked for, and the loading dialog closes
						loadingRestaurants = false;
						try { dialog.dismiss(); } catch (Exception e1) { }
					}
				}

			}.execute("GET", url, this);
			if(!getDishes) {
				restaurantsRequest = request;
			}
		}
	}
	
	/**
	 * Linear scan, so a page of 50 checked against n dishes costs up to 50·n comparisons.
	 * Duplicates by id are skipped.
	 */
	public boolean isDishInList(int id) {
		for(int i = 0; i < dishes.size(); i++) {
			if(id == dishes.get(i).getId()) {
				return true;
			}
		}
		
		return false;
	}
	
	public void loadList(final boolean getDishes) {
		// Retrieves the shared preferences for this file
		SharedPreferences mainSearchPrefs = getSharedPreferences(
				"MainSearchPrefs", Context.MODE_PRIVATE);
		
		// The result string that contains all of the items
		String results = mainSearchPrefs.getString("results", null);

		// If getDishes is true, then we're getting dishes
		if(getDishes) {
			try {
				JSONObject o = new JSONObject(results);

				JSONArray menuitems = o.getJSONArray("menu_items");
				
				// A page shorter than the server's limit is the last one. For example, 37 items
				// against a limit of 50 switches the footer to its end message and hides the
				// spinner.
				if (menuitems.length() < o.getInt("limit")) {
					footerTextDishes
							.setText("No more results for this search");
					footerSpinnerDishes
							.setVisibility(View.GONE);
				}
				
				// Goes through and adds all menu items to the "dishes" list
				for (int i = 0; i < menuitems.length(); i++) {
					// An item that lacks a field or has a non-numeric distance is skipped, and
					// the rest of the page still loads
					try {
						Dish dish = new Dish();
						
						JSONObject menuItem = menuitems.getJSONObject(i);
						
						// Only add if this menu item isn't in the current list
						if(!isDishInList(menuItem.getInt("id"))) {
							dish.setName(menuItem.getString("name"));
							dish.setId(menuItem.getInt("id"));
							
							JSONObject company = menuItem.getJSONObject("company");
							
							dish.setRestaurant(company.getString("name"));
							dish.setCompanyId(company.getInt("id"));
							
							JSONObject restaurant = menuItem.getJSONObject("restaurant");
							double distance = Double.parseDouble(restaurant.getString("distance"));
							// Rounds to one decimal place: 2.347 gives round(23.47) = 23, which
							// becomes 2.3.
							dish.setDistance("" + Math.round(distance*10)/10.0);
							dish.setRestaurantId(restaurant.getInt("id"));
							
							dish.setCalories(menuItem.getString("calories"));
							dish.setImageURL(menuItem.getString("thumbnail"));
							
							dishes.add(dish);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Updates listview to include the dishes
				adapterDish.notifyDataSetChanged();
			} catch (Exception e1) {
	
			}
		} else {
			try {
				JSONObject o = new JSONObject(results);
				
				JSONArray restaurantItems = o.getJSONArray("restaurants");
				
				// The restaurant path also drives showMoreButton. It is dimmed to alpha 150 of 255
				// and disabled on the last page, and restored to alpha 229 otherwise.
				if (restaurantItems.length() < o.getInt("limit")) {
					footerTextRestaurants
							.setText("No more results for this search");
					footerSpinnerRestaurants
							.setVisibility(View.GONE);
					
					showMoreButton.setEnabled(false);
					showMoreButton.getBackground().setAlpha(150);
					showMoreButton.setText("NO\nMORE");
				} else {
					showMoreButton.setEnabled(true);
					showMoreButton.getBackground().setAlpha(229);
					showMoreButton.setText("SHOW\nMORE");
				}
				
				for (int i = 0; i < restaurantItems.length(); i++) {
					// A restaurant that lacks a field is skipped, and the rest of the page still loads
					try {
					
						Restaurant restaurant = new Restaurant();
					
						JSONObject restaurantItem = restaurantItems.getJSONObject(i);
					
						restaurant.setId(restaurantItem.getInt("id"));
					
						/*COMPANY SPECIFIC*/
					
						JSONObject company = restaurantItem.getJSONObject("company");
							restaurant.setName(company.getString("name"));
					
						/*RESTAURANT SPECIFIC*/
					
						try {
						// price_range and open are optional. If missing, the Restaurant keeps its
						// defaults.
						restaurant.setPriceRange(restaurantItem.getInt("price_range"));
						} catch(Exception e) {
						
						}
					
						try {
							if(restaurantItem.getBoolean("open")) {
								restaurant.setOpenedOrClosed("Open");
							} else {
								restaurant.setOpenedOrClosed("Closed");
							}
						} catch(Exception e) {
						
						}
					
						JSONArray cuisineTagsArray = company.getJSONArray("cuisine_tags");
						// JSONArray.join quotes string elements, so ["Thai","Vegan"] becomes "Thai",
						// "Vegan" with quotes. The replaceAll strips them to give Thai, Vegan.
						restaurant.setCuisineTags(cuisineTagsArray.join(", ").replaceAll("\"", ""));
					
						String address = restaurantItem.getString("address") + "\n"; 
						address += restaurantItem.getString("city") + ", "; 
						address += restaurantItem.getString("state") + " "; 
						address += restaurantItem.getString("zip_code");
						restaurant.setAddress(address);
					
						restaurant.setLatitude(restaurantItem.getDouble("latitude"));
						restaurant.setLongitude(restaurantItem.getDouble("longitude"));
					
						double distance = Double.parseDouble(restaurantItem.getString("distance"));
					
						restaurant.setDistance("" + Math.round(distance*10)/10.0);
					
						if(mMap != null) {
							MarkerOptions options = new MarkerOptions();
							LatLng ll = new LatLng(restaurantItem.getDouble("latitude"), restaurantItem.getDouble("longitude"));
							options.position(ll);
						
							options.title(company.getString("name"));
							options.snippet(restaurantItem.getString("address"));
							options.icon(BitmapDescriptorFactory.fromResource(R.drawable.healthy_marker));
						
							Marker marker = mMap.addMarker(options);
							// Markers are added hidden. animateMarkers or onCancel reveals them once
							// the camera move ends.
							marker.setVisible(false);
			        	
					        markerMap.put(marker, restaurant);
						}
	
						restaurants.add(restaurant);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				// Updates listview to include the restaurants
				adapterRestaurant.notifyDataSetChanged();
				
				// Now we move the camera
				final LatLngBounds.Builder builder = new LatLngBounds.Builder();
				
				// Bounds cover every marker in markerMap, not only this page. With no markers,
				// build() throws IllegalStateException; the outer catch absorbs it and the camera
				// stays where it is.
				for (Map.Entry<Marker, Restaurant> entry : markerMap.entrySet())
	    		{
	    			Marker m = entry.getKey();
	    			builder.include(m.getPosition());
	    		}
				
				LatLngBounds bounds = builder.build();
				
				mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 75), new GoogleMap.CancelableCallback() {
					
					@Override
					public void onFinish() {
						// Runs after the camera settles so screen projections match the final
						// view. The 25 degree tilt then keeps the same target and zoom.
						animateMarkers();
						
						CameraPosition cpCurrent = mMap.getCameraPosition();

			    		// Constructs a new position based on the old position, to apply some tilt
			    		CameraPosition cp = new CameraPosition.Builder()
			    		.target(cpCurrent.target)
			    		.zoom(cpCurrent.zoom)
			    		.tilt(25)
			    		.build();
			    		mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cp));
					}
					
					@Override
					public void onCancel() {
						// If the camera move is interrupted, all markers are shown without
						// animation so none stay hidden.
						for (Map.Entry<Marker, Restaurant> entry : markerMap.entrySet())
			    		{
			    			Marker m = entry.getKey();
			    			m.setVisible(true);
			    		}
					}
				});
				
			} catch (Exception e1) {

			}
		}
		
		// Disposes of the loading dialog once the list is loaded
        try { dialog.dismiss(); } catch (Exception e1) { }
        
	}
	
	/*
	 * Resets the paging state and returns to the previous screen.
	 */
	@Override
	public void onBackPressed() {
		// Resets the paging state to the first page. The launching intent must carry "from", or
		// the equals call throws.
		super.onBackPressed();
		
		offsetDish = 0;
		offsetRestaurant = 0;
		
		firstMapLoad = true;
		
		adapterDish.imageLoader.clearCache();
		
		if(getIntent().getStringExtra("from").equals("main_search")) {
			Intent intent = new Intent(SearchResults.this,
					MainSearch.class).putExtra("redo_search", false);
			startActivity(intent);
			overridePendingTransition(R.anim.do_nothing, R.anim.slide_down);
		} else {
			overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
		}
	}
	
	public class EndlessScrollListener implements AbsListView.OnScrollListener {

	    /**
	     * Declare the amount of items (0 as default) that should be left before updating 
	     * the list when a user hits the bottom of a page.
	     */     
	    private int visibleThreshold = 0;
	    
	    /**
	     * Keep track of the last amount of items so we know when it has changed. This is used in order 
	     * to know when the app has finished loading.
	     */
	    private int previousTotal = 0;
	    
	    private boolean loading = true;
	        
	    /**
	     * Listener used to handle "Loading..." state. 
	     * 
	     * Constructor that sets the value of visibleThreshold.
	     * @param visibleThreshold
	     */
	    public EndlessScrollListener(int visibleThreshold) { 
	        this.visibleThreshold = visibleThreshold; 
	    }
	    
	    public EndlessScrollListener() {
	    	
	    }
	    
	    /**
	     * Also puts visibleThreshold back to 0, even if the constructor set another value.
	     */
	    public void resetListener() {
	    	 visibleThreshold = 0;
	    	 previousTotal = 0;
	    	 loading = true;
	    }
	    
	    /*
	     * Loads the next page of items when the end of the list is reached.
	     */
	    @Override
	    public void onScroll(AbsListView view, int firstVisibleItem,
	        int visibleItemCount, int totalItemCount) {
	        // After a request, paging stays blocked until the adapter reports more items than
	        // before. The first call sees the footer alone (1 > 0), which clears the flag and
	        // triggers the initial load of an empty list.
	        if (loading) {
	            if (totalItemCount > previousTotal) {
	                loading = false;
	                previousTotal = totalItemCount;
	            }
	        }
	        // Fires when the last item is within visibleThreshold of the bottom. totalItemCount
	        // includes the footer, so with 50 dishes it is 51. If 8 rows show and the first
	        // visible is 43, then 51 - 8 = 43 <= 43 + 0, and the next page is requested.
	        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold )) {             
	        	
	        	// Both listeners page whichever type the toggle currently selects, not the list
	        	// they are attached to.
	        	getItemsFromDatabase(getDishes);
	        	
	        	loading = true;
	        }
	    }
	    
	    /*
	     * Does nothing when scroll changes state at the moment.
	     */
	    @Override
	    public void onScrollStateChanged(AbsListView view, int scrollState) {
	    	
	    }
	}
}
