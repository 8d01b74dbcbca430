/*
 * Registers one listener on every enabled provider among GPS and network, and posts a timeout of
 * FIX_TIMEOUT ms on a Handler bound to the calling thread's Looper. Whichever comes first ends the
 * wait. A fix cancels the pending timeout, and either path unregisters the listener before passing
 * a location to the LocationResult. With neither provider enabled, no listener is registered and
 * the result comes from the timeout alone, 20 s later.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

/**
 * Asks the GPS and network providers for a fix and hands the first one that arrives to the
 * LocationResult. With no fix after FIX_TIMEOUT ms, the last known location is handed over
 * instead (GPS first, then network), which may be null.
 * Must be called on a thread with a Looper, as ShotControlApplication does on the UI thread.
 */
public class MyLocation {

	private static final long FIX_TIMEOUT = 20000;

	/**
	 * Set by getLocation and read by both callbacks, so getLocation must run before either of them
	 * can fire.
	 */
	LocationManager locationManager;
	LocationResult locationResult;
	Handler handler;

	public void getLocation(Context context, LocationResult result) {
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		handler = new Handler();

		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (locationManager.isProviderEnabled(provider)) {
				// A minimum time and distance of 0 ask for updates as soon as the provider has
				// them; the first update ends the wait.
				locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
			}
		}
		handler.postDelayed(lastKnownLocation, FIX_TIMEOUT);
	}

	LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			handler.removeCallbacks(lastKnownLocation);
			locationManager.removeUpdates(this);
			locationResult.gotLocation(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	Runnable lastKnownLocation = new Runnable() {
		@Override
		public void run() {
			locationManager.removeUpdates(locationListener);
			Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			locationResult.gotLocation(location);
		}
	};

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
