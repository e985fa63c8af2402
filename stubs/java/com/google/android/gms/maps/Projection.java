package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Stand-in for Google Maps: maps latitude and longitude linearly onto the map view, the camera's
 * target at its centre, 256 pixels for the whole world at zoom 0.
 */
public final class Projection {

	private final CameraPosition camera;
	private final int width, height;

	Projection(CameraPosition camera, int width, int height) {
		this.camera = camera;
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng point) {
		double pixelsPerDegree = 256 * Math.pow(2, camera.zoom) / 360;
		return new Point((int) Math.round(width / 2.0 + (point.longitude - camera.target.longitude) * pixelsPerDegree),
				(int) Math.round(height / 2.0 - (point.latitude - camera.target.latitude) * pixelsPerDegree));
	}
}
