package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * Stand-in for Google Maps: a camera move, worked out against the current camera and the map's
 * size in pixels.
 */
public abstract class CameraUpdate {

	abstract CameraPosition apply(CameraPosition current, int width, int height);
}
