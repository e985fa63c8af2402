/*
 * Shows the logged-in user's saved dishes as a list that is reloaded from the server each time the
 * screen resumes. onResume rebuilds the static list, adapter and ListView binding, attaches a
 * click handler that opens DishResult for the tapped dish, then calls loadSavedDishes.
 * loadSavedDishes clears the list and, only if an access token exists, sends a GET whose callback
 * turns each entry of saved_listings into a Dish, refreshes the adapter and dismisses the progress
 * dialog.
 */
package com.minovan.inc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MySaved extends RequestMethods {

	static ArrayList<Dish> dishes;
	static DishAdapter adapterDish;
	static ListView lvDishes;
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.my_saved);
		loadFonts();

		scaleAllTextAndViews(this,(ViewGroup)getWindow().getDecorView());
		setTypefaceAllText(this,(ViewGroup)getWindow().getDecorView(), GothamRoundedMedium);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list and adapter are rebuilt on every resume, so coming back from a dish screen
		// shows a fresh server copy rather than the earlier entries.
		dishes = new ArrayList<Dish>();
		adapterDish = new DishAdapter(this, dishes, true);
		lvDishes = (ListView)findViewById(R.id.listviewDishes);
		lvDishes.setAdapter(adapterDish);

		lvDishes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
		    	try {
			    	Dish dishClicked = (Dish) lvDishes.getItemAtPosition(position);
			    	
					// The dish's id, restaurant id and image URL travel to DishResult as intent
					// extras under these key names.
					Bundle b = new Bundle();
					b.putInt("id", dishClicked.getId());
					b.putInt("restaurant_id", dishClicked.getRestaurantId());
					b.putString("imageURL", dishClicked.getImageURL());
					startActivity(new Intent(MySaved.this, DishResult.class).putExtras(b));    
					overridePendingTransition(R.anim.slideleft, R.anim.slideright);
		    	} catch(Exception e){}
		    }
		});
		
		loadSavedDishes();
	}

	public void loadSavedDishes(){
		// Clearing before the token check means a logged-out user sees an empty list along with
		// the toast.
		dishes.clear();
		if (getAccessToken(this).length() > 0){
			final ProgressDialog dialog = getAndShowNonModalDialog(this, "Loading saved dishes");
			String url = getBaseURL() + "/api/v2/saved_listings?access_token=" + getAccessToken(this);
			new BackgroundRequest() {
				protected void onPostExecute(String results) {
					try{
						JSONObject o = new JSONObject(results);
						int status = o.getInt("status");
						// Any other status adds nothing and shows no toast, though the dialog is
						// still dismissed below.
						if (status == 200){
							JSONArray savedListings = o.getJSONArray("saved_listings");
							for (int i = 0; i < savedListings.length(); i++){
								// Each saved item must hold menu_item, company and restaurant
								// objects. An item with a missing key is skipped, and the others
								// are still listed.
								try {
									JSONObject savedItem = savedListings.getJSONObject(i);
									JSONObject menuItem = savedItem.getJSONObject("menu_item");
									Dish dish = new Dish();
									dish.setName(menuItem.getString("name"));
									dish.setId(menuItem.getInt("id"));
									JSONObject company = savedItem.getJSONObject("company");
									dish.setRestaurant(company.getString("name"));
									dish.setCompanyId(company.getInt("id"));
									JSONObject restaurant = savedItem.getJSONObject("restaurant");
									dish.setRestaurantId(restaurant.getInt("id"));
									
									// Because add comes after every read, a dish missing any
									// field, thumbnail included, is never partly added.
									dish.setImageURL(menuItem.getString("thumbnail"));
									dishes.add(dish);
								} catch (JSONException e){e.printStackTrace();}
							}
							// The adapter is notified once, after the whole loop.
							adapterDish.notifyDataSetChanged();
							if (dishes.size() == 0){
								Toast.makeText(MySaved.this, "No saved dishes yet!", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e){
						e.printStackTrace();
						Toast.makeText(MySaved.this, "Sorry, could not load your saved dishes", Toast.LENGTH_SHORT).show();
					}
					// Runs whether parsing succeeded or failed, so the dialog closes in every
					// outcome.
					try {
						dialog.dismiss();
					} catch(Exception e){
						
					}
				}
			}.execute("GET",url,this);
		} else {
			Toast.makeText(MySaved.this, "You must be logged in to view your saved dishes", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed(); 
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

}
