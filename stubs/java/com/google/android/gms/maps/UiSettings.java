package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps: the map's own controls, of which it draws none.
 */
public final class UiSettings {

	public void setMyLocationButtonEnabled(boolean enabled) {
	}
}
