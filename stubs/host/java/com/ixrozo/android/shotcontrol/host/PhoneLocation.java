/*
 * Stand-in for the phone's location provider, through Robolectric's ShadowLocationManager: the
 * GPS provider is on and has a last known fix; fix() delivers a new fix to whoever asked for
 * updates, as the GPS does when it gets one.
 */
package com.ixrozo.android.shotcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class PhoneLocation {

	public static final double LATITUDE = 51.4779;
	public static final double LONGITUDE = -0.0015;

	public static void install() {
		locationManager().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		locationManager().setLastKnownLocation(LocationManager.GPS_PROVIDER, location());
	}

	public static void fix() {
		locationManager().simulateLocation(location());
	}

	private static Location location() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static ShadowLocationManager locationManager() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}
}
