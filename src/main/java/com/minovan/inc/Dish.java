/*
 * Plain holder for one menu item's fields. Each setter stores its value as given, and each getter
 * returns it unchanged, with no checks or conversion. Distance and calories are kept as text. The
 * three ids are ints that stay 0 until they are set.
 */
package com.minovan.inc;

/**
 * One menu item as the lists show it. Text fields start empty, because DishAdapter reads their
 * length.
 */
public class Dish {
	private String name = "";
	private int id = 0;
	private String restaurant = "";
	private int companyId = 0;
	private String distance = "";
	private int restaurantId = 0;
	private String calories = "";
	/**
	 * ImageLoader.DisplayImage treats an empty URL here as having no picture: it keeps the
	 * placeholder and fetches nothing.
	 */
	private String imageURL = "";

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getRestaurant() { return restaurant; }
	public void setRestaurant(String restaurant) { this.restaurant = restaurant; }
	public int getCompanyId() { return companyId; }
	public void setCompanyId(int companyId) { this.companyId = companyId; }
	public String getDistance() { return distance; }
	public void setDistance(String distance) { this.distance = distance; }
	public int getRestaurantId() { return restaurantId; }
	public void setRestaurantId(int restaurantId) { this.restaurantId = restaurantId; }
	public String getCalories() { return calories; }
	public void setCalories(String calories) { this.calories = calories; }
	public String getImageURL() { return imageURL; }
	public void setImageURL(String imageURL) { this.imageURL = imageURL; }
}
