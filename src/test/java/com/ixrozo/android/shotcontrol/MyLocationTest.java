/*
 * Checks how ShotControlApplication.getLocation fills app.location, using Robolectric's shadow
 * location manager. With GPS on, the first simulated fix is stored. With GPS off, the network
 * provider's last known location is stored only after a delay.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class MyLocationTest {

	/**
	 * The fields are made afresh for each test, so each one sets its own providers.
	 */
	private final ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
	private final ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

	/**
	 * Only the latitude differs between fixes, so the tests tell them apart by it; the time is set
	 * to now.
	 */
	private static Location location(String provider, double latitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(-3.0);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	@Test
	public void theFirstFixReachesTheApplication() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		app.getLocation(Robolectric.buildActivity(Activity.class).setup().get());
		shadowOf(Looper.getMainLooper()).idle();
		// Asking for the location gives nothing until a fix arrives.
		assertNull(app.location);

		locationManager.simulateLocation(location(LocationManager.GPS_PROVIDER, 51.5));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51.5, app.location.getLatitude(), 0);
	}

	@Test
	public void withoutAFixTheLastKnownLocationIsUsed() {
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locationManager.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(LocationManager.NETWORK_PROVIDER, 48.8));
		app.getLocation(Robolectric.buildActivity(Activity.class).setup().get());
		// At 19 s nothing is stored yet, and at 20 s the last known location is taken, so the
		// fallback waits somewhere after 19 s and by 20 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertNull(app.location);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(48.8, app.location.getLatitude(), 0);
	}
}
