package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps: a marker's picture, as a drawable resource.
 */
public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}
}
