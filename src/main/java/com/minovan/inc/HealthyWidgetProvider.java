/*
 * Fills a home screen widget with a randomly chosen menu item, using two chained requests. The
 * first request fetches the search URL stored in "MainSearchPrefs", or the default menu items
 * endpoint, only to learn the result count. A random offset within that count then builds a second
 * URL for one item, whose thumbnail is downloaded in the background. The dish and restaurant
 * details, tap targets and nutrition text are then written into one shared RemoteViews and pushed
 * to every widget id. The next-dish button sends an update broadcast back to this provider, which
 * repeats the cycle.
 */
package com.minovan.inc;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthyWidgetProvider extends AppWidgetProvider {
	/**
	 * One RemoteViews is reused for every widget id and every update, so any field not set again
	 * keeps its earlier value. That is why empty text is written explicitly for missing calories
	 * and points.
	 */
	private RemoteViews views = new RemoteViews(getClass().getPackage().getName(), R.layout.widget_layout);
	
	/**
	 * Details of the chosen dish, set in the second request's callback and then copied into the
	 * intent extras.
	 */
	int id = 0;
	int restaurantId = 0;
	String name = "";
	String restaurantName = "";
	String imageURL = "";
	
	/**
	 * Distinct request codes keep the three PendingIntents apart. The dish and restaurant intents
	 * both target Splashscreen with no action, so with one shared code they would match, and
	 * FLAG_UPDATE_CURRENT would overwrite one's extras with the other's.
	 */
	int OPEN_DISH = 0;
	int OPEN_RESTAURANT = 1;
	int NEXT_DISH = 2;
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		// Any exception while starting the update is printed instead of escaping the broadcast
		// callback.
		try {
			updateDishInfo(context, appWidgetManager, appWidgetIds);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void updateDishInfo(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		for (int i = 0; i < appWidgetIds.length; i ++) {
			int appWidgetId = appWidgetIds[i];
		    // The spinner is shown on every widget first and is hidden again only once a dish has
		    // been applied.
		    views.setViewVisibility(R.id.spinner, View.VISIBLE);
		    appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		
		SharedPreferences searchMenuPrefs = context.getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
		final String url = searchMenuPrefs.getString("stored_url", Utilities.productionURL + "/api/v2/menu_items");
		new BackgroundRequest() {
    		@Override
  		  	protected void onPostExecute(String results) {
  		        try {
  		        	JSONObject o = new JSONObject(results);
  		        	int status = o.getInt("status");
  		        	
  		        	// nextInt needs a positive bound, so skip searches without results
  		        	if (status == 200 && o.getInt("count") > 0) {
  		        		Random generator = new Random();
  		        		// nextInt(count) returns 0 to count-1. For example, a count of 37 yields
  		        		// an offset from 0 to 36, always a position inside the results.
  		        		int randomOffset = generator.nextInt(o.getInt("count"));
  		        		
  		        		SharedPreferences searchMenuPrefs = context.getSharedPreferences("MainSearchPrefs", Context.MODE_PRIVATE);
  			    		String url = searchMenuPrefs.getString("stored_url", Utilities.productionURL + "/api/v2/menu_items");
  			    		final String offsetUrl;
  		        		// The default endpoint has no query string, so its offset URL starts one
  		        		// with ?limit=1. Any other stored URL is treated as already carrying a
  		        		// query, so only &offset= is appended. For example, the default becomes
  		        		// .../api/v2/menu_items?limit=1&offset=12.
  		        		if (url.equals(Utilities.productionURL + "/api/v2/menu_items")) {
  		        			offsetUrl = url + "?limit=1&offset=" + randomOffset;
  		        		} else {
  		        			offsetUrl = url + "&offset=" + randomOffset;
  		        		}
  		        		
  		        		new BackgroundRequest() {
  		        			// Set on the background thread and read in onPostExecute. It stays
  		        			// null if the thumbnail could not be fetched or decoded.
  		        			Bitmap photo;

  		        			// The thumbnail is downloaded here, off the UI thread, once for all
  		        			// widget ids
  		        			@Override
  		        			protected String doInBackground(Object... params) {
  		        				String results = super.doInBackground(params);
  		        				try {
  		        					String thumbnail = new JSONObject(results).getJSONArray("menu_items").getJSONObject(0).getString("thumbnail");
  		        					try (InputStream in = new URL(thumbnail).openConnection().getInputStream()) {
  		        						photo = BitmapFactory.decodeStream(in);
  		        					}
  		        				} catch (Exception e) {
  		        					e.printStackTrace();
  		        				}
  		        				// The JSON text is returned unchanged, so onPostExecute parses the
  		        				// same response the thumbnail came from.
  		        				return results;
  		        			}

  		            		@Override
  		          		  	protected void onPostExecute(String results) {
  		          		        try {
  		          		        	JSONObject o = new JSONObject(results);
  		          		        	int status = o.getInt("status");
  		          		        	
  		          		        	// Only the first item is read, because the random offset
  		          		        	// already chose which item the server returns first.
  		          		        	if (status == 200) {
  		          						JSONArray menuitems = o.getJSONArray("menu_items");
  		          						JSONObject menuItem = menuitems.getJSONObject(0);
  		              	                id = menuItem.getInt("id");
  		              	                name = menuItem.getString("name");
  		              	                imageURL = menuItem.getString("thumbnail");
  		              	                JSONObject company = menuItem.getJSONObject("company");
  		              	                restaurantName = company.getString("name");
  		              	                JSONObject restaurant = menuItem.getJSONObject("restaurant");
  		              	                restaurantId = restaurant.getInt("id");
  		              	                
  		              	                // Every widget gets the same dish, so the intents and
  		              	                // texts are rebuilt identically for each id.
  		              	                for (int i = 0; i < appWidgetIds.length; i ++) {
  		          							int appWidgetId = appWidgetIds[i];
  		              	                
  		          							//INTENT FOR DISH DATA
  		          							Intent dishIntent = new Intent(context, Splashscreen.class);
  		          							Bundle dishBundle = new Bundle();
  		          							dishBundle.putInt("id", id);
  		          							dishBundle.putInt("restaurant_id", restaurantId);
  		          							dishBundle.putString("name", name);
  		          							dishBundle.putString("restaurant_name", restaurantName);
  		          							dishBundle.putString("imageURL", imageURL);
  		          							dishBundle.putBoolean("from_widget", true);
  		          							// The two Splashscreen intents differ in toResult and
  		          							// in which id they carry: the dish id here, the
  		          							// restaurant id below.
  		          							dishBundle.putString("toResult", "dish");
  		          							dishIntent.putExtras(dishBundle);
  		          							PendingIntent dishPendingIntent = PendingIntent.getActivity(context, OPEN_DISH, dishIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  		          							views.setOnClickPendingIntent(R.id.dishPhoto, dishPendingIntent);
  		          				            // A thumbnail that failed to download shows the
  		          				            // placeholder drawable instead.
  		          				            if (photo != null) {
  		          				            	views.setImageViewBitmap(R.id.dishPhoto, photo);
  		          				            } else {
  		          				            	views.setImageViewResource(R.id.dishPhoto, R.drawable.listingviewsliverware);
  		          				            } 
  		          					        
  		          							views.setTextViewText(R.id.dishName, name);
  		          					        views.setTextViewText(R.id.at, "at ");
  		          					        
  		          					        //INTENT FOR RESTAURANT DATA
  		          							Intent restaurantIntent = new Intent(context, Splashscreen.class);
  		          							Bundle restaurantBundle = new Bundle();
  		          							restaurantBundle.putInt("id", restaurantId);
  		          							restaurantBundle.putString("restaurant_name", restaurantName);
  		          							restaurantBundle.putBoolean("from_widget", true);
  		          							restaurantBundle.putString("toResult", "restaurant");
  		          							restaurantIntent.putExtras(restaurantBundle);
  		          							PendingIntent restaurantPendingIntent = PendingIntent.getActivity(context, OPEN_RESTAURANT, restaurantIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  		          							views.setOnClickPendingIntent(R.id.restaurantName, restaurantPendingIntent);
  		          					        
  		          							views.setTextViewText(R.id.restaurantName, restaurantName);
  		          					        
  		          					        try {
  		          				                // A negative value clears the field, so no earlier
  		          				                // dish's text stays. A missing or non-numeric value
  		          				                // throws and clears it too.
  		          				                if (menuItem.getInt("calories") >= 0) {
  		          				                	views.setTextViewText(R.id.calories, menuItem.getInt("calories") + " cal");
  		          				                } else {
  		          				                	views.setTextViewText(R.id.calories, "");
  		          				                }
  		          					        } catch (Exception e) {
  		          			 					   views.setTextViewText(R.id.calories, "");
  		          			 				   }
  		          					        try {
  		          					        	// Same rule as calories: negative, missing or
  		          					        	// non-numeric points leave the field empty.
  		          					        	if (menuItem.getInt("ww_points") >= 0) {
  		          					        		views.setTextViewText(R.id.points, menuItem.getInt("ww_points") + " pts");
  		          					        	} else {
  		          					        		views.setTextViewText(R.id.points, "");
  		          					        	}
  		          					        } catch (Exception e) {
  		          			 					   views.setTextViewText(R.id.points, "");
  		          			 				   }
  		          					        
  		          					        //NEXT DISH BUTTON
  		          					        Intent nextDishIntent = new Intent(context, HealthyWidgetProvider.class);
  		          					        nextDishIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
  		          							// Because the broadcast carries all current ids, it
  		          							// reaches onUpdate for every widget, and each one
  		          							// fetches a fresh random dish.
  		          							nextDishIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
  		          							PendingIntent nextDishPendingIntent = PendingIntent.getBroadcast(context, NEXT_DISH, nextDishIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  		          					        views.setOnClickPendingIntent(R.id.nextDish, nextDishPendingIntent);
  		          					        
  		          					        views.setViewVisibility(R.id.spinner, View.GONE);
  		          					        // The spinner is hidden only here, after all views for
  		          					        // this id have been set.
  		          					        appWidgetManager.updateAppWidget(appWidgetId, views);
  		              	                }
  		          	                } 
  		          		       } catch (JSONException e) {
  		          		    	   	e.printStackTrace();
  		          		       }
  		          		    }
  		              }.execute("GET", offsetUrl, context);  
  		        	}
  		       } catch (JSONException e) {
  		    	   	e.printStackTrace();
  		       }
  		    }
		  }.execute("GET", url, context);  
	}
}
