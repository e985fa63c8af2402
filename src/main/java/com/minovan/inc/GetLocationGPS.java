package com.minovan.inc;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the enabled location providers for one fix and hands it to a LocationResult once. When no
 * fix comes in time, the newest last known location (or null) is handed over instead.
 */
public class GetLocationGPS {

	private static final long TIMEOUT = 20000;

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}

	LocationManager locationManager;
	LocationResult locationResult;
	boolean answered = false;
	final Handler handler = new Handler(Looper.getMainLooper());

	final LocationListener locationListener = new LocationListener() {
		public void onLocationChanged(Location location) {
			answer(location);
		}
		public void onProviderDisabled(String provider) {}
		public void onProviderEnabled(String provider) {}
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

	final Runnable lastKnownLocation = new Runnable() {
		public void run() {
			Location newest = null;
			try {
				for (String provider : locationManager.getProviders(true)) {
					Location location = locationManager.getLastKnownLocation(provider);
					if (location != null && (newest == null || location.getTime() > newest.getTime()))
						newest = location;
				}
			} catch (SecurityException e) { }
			answer(newest);
		}
	};

	/**
	 * Returns false, and never calls back, when neither the GPS nor the network provider is on.
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gpsEnabled && !networkEnabled)
			return false;

		try {
			if (gpsEnabled)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			if (networkEnabled)
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			handler.postDelayed(lastKnownLocation, TIMEOUT);
		} catch (SecurityException e) {
			// Location permission not granted: the search keeps its stored location
			answer(null);
		}
		return true;
	}

	void answer(Location location) {
		if (answered)
			return;
		answered = true;
		handler.removeCallbacks(lastKnownLocation);
		locationManager.removeUpdates(locationListener);
		locationResult.gotLocation(location);
	}
}
