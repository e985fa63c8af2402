/*
 * The bounds fit here takes latitude spans as linear in degrees, unlike Google Maps, which fits
 * them on its Mercator projection.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * Stand-in for Google Maps: makes camera moves.
 */
public final class CameraUpdateFactory {

	public static CameraUpdate newLatLng(final LatLng target) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current, int width, int height) {
				return new CameraPosition(target, current.zoom, current.tilt);
			}
		};
	}

	public static CameraUpdate newCameraPosition(final CameraPosition position) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current, int width, int height) {
				return position;
			}
		};
	}

	/** The zoom that fits the bounds in the map, less padding on each side. */
	public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
		return new CameraUpdate() {
			CameraPosition apply(CameraPosition current, int width, int height) {
				if (width <= 2 * padding || height <= 2 * padding)
					throw new IllegalStateException("Map size can't be 0");
				double spanX = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-6);
				double spanY = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-6);
				double pixelsPerDegree = Math.min((width - 2 * padding) / spanX, (height - 2 * padding) / spanY);
				float zoom = (float) Math.min(21, Math.log(pixelsPerDegree * 360 / 256) / Math.log(2));
				return new CameraPosition(bounds.getCenter(), zoom, 0);
			}
		};
	}
}
