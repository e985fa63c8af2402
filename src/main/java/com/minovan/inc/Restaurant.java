/*
 * Plain holder for one restaurant's fields. Each getter and setter stores or returns its value
 * unchanged. Text fields start empty and numbers start at 0, so a getter called before its setter
 * returns "" or 0, never null.
 */
package com.minovan.inc;

/**
 * One restaurant as the restaurant list and the map show it.
 */
public class Restaurant {
	private int id = 0;
	private String name = "";
	private int priceRange = 0;
	private String openedOrClosed = "";
	private String cuisineTags = "";
	private String address = "";
	/**
	 * Latitude and longitude both default to 0, which is a real point on the globe, so these
	 * fields alone cannot tell an unset position apart from that point.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private String distance = "";

	public int getId() { return id; }
	public void setId(int id) { this.id = id; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getPriceRange() { return priceRange; }
	public void setPriceRange(int priceRange) { this.priceRange = priceRange; }
	public String getOpenedOrClosed() { return openedOrClosed; }
	public void setOpenedOrClosed(String openedOrClosed) { this.openedOrClosed = openedOrClosed; }
	public String getCuisineTags() { return cuisineTags; }
	public void setCuisineTags(String cuisineTags) { this.cuisineTags = cuisineTags; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public double getLatitude() { return latitude; }
	public void setLatitude(double latitude) { this.latitude = latitude; }
	public double getLongitude() { return longitude; }
	public void setLongitude(double longitude) { this.longitude = longitude; }
	public String getDistance() { return distance; }
	public void setDistance(String distance) { this.distance = distance; }
}
