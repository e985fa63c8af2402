/*
 * Binds a list of Restaurant objects to restaurant_item rows for a list view. Rows are inflated
 * only when no recycled view is offered; each new row keeps its TextViews in a ViewHolder tag, so
 * later binds skip the lookups.
 */
package com.minovan.inc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class RestaurantAdapter extends ArrayAdapter<Restaurant> {

	  private final Context context;
	  private final ArrayList<Restaurant> restaurants;

	  public RestaurantAdapter(Context context, ArrayList<Restaurant> restaurants) {
	    super(context, R.layout.restaurant_item, restaurants);
	    this.context = context;
	    this.restaurants = restaurants;
	  }

	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) {
		  ViewHolder holder;
	     // A recycled row already carries its holder as a tag; only a fresh row is inflated,
	     // looked up and tagged.
	     if(convertView == null){
	    	 
	    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	convertView = inflater.inflate(R.layout.restaurant_item, parent, false);
	    	
	    	holder = new ViewHolder();
	    	
		    holder.restaurantName = (TextView) convertView.findViewById(R.id.restaurantName);
		    holder.priceRange = (TextView) convertView.findViewById(R.id.priceRange);
		    holder.openedOrClosed = (TextView) convertView.findViewById(R.id.openedOrClosed);
		    holder.cuisineTags = (TextView) convertView.findViewById(R.id.cuisineTags);
		    holder.address = (TextView) convertView.findViewById(R.id.address);
		    holder.distance = (TextView) convertView.findViewById(R.id.distance);		
	    	
	    	convertView.setTag(holder);
	    }else{
	    	holder = (ViewHolder) convertView.getTag();
	    }
	    holder.restaurantName.setText(restaurants.get(position).getName());
	    String priceRangeString = "";
	    // The price range becomes that many dollar signs, so 3 shows "$$$" and 0 or a negative
	    // value shows nothing.
	    for(int i=0; i<restaurants.get(position).getPriceRange(); i++){
	    	priceRangeString += "$";
	    }
	    holder.priceRange.setText(priceRangeString);
	    holder.openedOrClosed.setText(restaurants.get(position).getOpenedOrClosed());
	    holder.cuisineTags.setText(restaurants.get(position).getCuisineTags());
	    holder.address.setText(restaurants.get(position).getAddress());
	    // The distance is shown as it is with " miles" appended, with no rounding or unit change.
	    holder.distance.setText(restaurants.get(position).getDistance() + " miles");

	    return convertView;
	  }
	  
	  /**
	   * Caches one row's TextViews so getView does not search the row again each time it is
	   * rebound.
	   */
	  static class ViewHolder{
		    public TextView restaurantName;
			public TextView priceRange;
			public TextView openedOrClosed;
			public TextView cuisineTags;
			public TextView address;
			public TextView distance;
	  }
}
