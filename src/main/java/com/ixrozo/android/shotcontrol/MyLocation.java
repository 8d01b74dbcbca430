package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.location.Location;

public class MyLocation {
	public boolean getLocation(Context context, LocationResult result) {
		return false;
	}

	public static abstract class LocationResult {
		public abstract void gotLocation(Location location);
	}
}
