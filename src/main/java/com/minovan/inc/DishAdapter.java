/*
 * Fills each row of a dish list from a Dish: name, restaurant, distance, calories and a picture
 * handed to ImageLoader. getView reuses recycled rows through a ViewHolder stored as the row's
 * tag, so views are found by id only when a row is first inflated. An empty restaurant, an empty
 * distance or calories that are not an integer leave that text blank.
 */
package com.minovan.inc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DishAdapter extends ArrayAdapter<Dish> {
	private final Context context;
	private final ArrayList<Dish> dishes;
	/**
	 * When false, new rows get a background without the bottom lines and a 5-pixel top padding on
	 * the dish name.
	 */
	private final boolean bottomLines;
	
	public ImageLoader imageLoader; 
	
    static class ViewHolder {
        public TextView dishName, restaurantName, distance, calories;
        public ImageView pic;
    }
	
	public DishAdapter(Context context, ArrayList<Dish> values, boolean bottomLines) {
		super(context, R.layout.dish_item, values);
		this.context = context;
		this.dishes = values;
		this.bottomLines = bottomLines;
		// One loader per adapter, shared by all rows.
		imageLoader = new ImageLoader(context.getApplicationContext());
	}
			  
	@Override
	public long getItemId(int position) {
	    // The id is just the row position, not a value from the Dish.
	    return position;
	}
			  
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
	
	    if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView= inflater.inflate(R.layout.dish_item, parent, false);

	        holder = new ViewHolder();
	        holder.dishName = (TextView) convertView.findViewById(R.id.dishName);
	        holder.restaurantName = (TextView) convertView.findViewById(R.id.restaurantName);
	        holder.distance = (TextView) convertView.findViewById(R.id.distance);
	        holder.calories = (TextView) convertView.findViewById(R.id.calories);
	        holder.pic = (ImageView) convertView.findViewById(R.id.image);
	        
	        //means we dont have the bottom lines.
	        if(bottomLines == false) { 
	        	// Set only at inflation; recycled rows come from this same adapter, so they
	        	// already have this background.
	        	convertView.setBackgroundResource(R.drawable.listingresultbar_nolines);
	        	holder.dishName.setPadding(0, 5, 0, 0);
	        }
	        
	        convertView.setTag(holder);
	    } else {
	    	//means we are getting our convertView back from an old view.
	        holder = (ViewHolder) convertView.getTag();
	    }
	
	    //now fill in all the layout stuff
		holder.dishName.setText(dishes.get(position).getName());
		if(dishes.get(position).getRestaurant().length() > 0) holder.restaurantName.setText("at " + dishes.get(position).getRestaurant());
		else holder.restaurantName.setText("");
		if(dishes.get(position).getDistance().length() > 0) holder.distance.setText(dishes.get(position).getDistance() + " miles");
		else holder.distance.setText("");
		
		// Stays -1 when the text is not a plain integer, such as empty or 12.5, and then no
		// calorie text is shown; otherwise the original text is shown with " cal" added.
		int calories = -1;
		try {
			calories = Integer.parseInt(dishes.get(position).getCalories());
		} catch(Exception e) {}
		
		if(calories != -1) {
			holder.calories.setText(dishes.get(position).getCalories() + " cal");
		} else {
			holder.calories.setText("");
		}
		
		// A failure while starting the image load is ignored, and the row is still returned with
		// its text set.
		try {
			imageLoader.DisplayImage(dishes.get(position).getImageURL(), holder.pic);
		} catch(Exception e) {}

	    return convertView;
	}
			   
}
