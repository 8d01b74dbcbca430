/*
 * Reads the build identity fields once, when the class loads, and answers questions about
 * device-specific behaviour. isTestedDevice checks the device codename against a fixed list, while
 * both zoom checks return false on every device.
 */
package com.ixrozo.android.shotcontrol.quirks;

import android.util.Log;

public class DeviceQuirks {

	public static String DEVICE_MODEL = android.os.Build.MODEL;
	public static String DEVICE_DEVICE = android.os.Build.DEVICE;
	public static String DEVICE_MANUFACTURER = android.os.Build.MANUFACTURER;
	public static String DEVICE_PRODUCT = android.os.Build.PRODUCT;
	public static String DEVICE_BRAND = android.os.Build.BRAND;
	public static String DEVICE_RELEASE = android.os.Build.VERSION.RELEASE;
	public static int DEVICE_SDK = android.os.Build.VERSION.SDK_INT;
	
	/**
	 * The entries are compared with Build.DEVICE, the device codename, and not with the model
	 * name; a match must be exact and case-sensitive.
	 */
	public static String testedDeviceList[] = {
		"sholes",
		"SCH-I500"
	};
	
	/**
	 * Scans the list in order and logs whether or not the device was found.
	 */
	public static boolean isTestedDevice() {
		for(int i = 0; i < testedDeviceList.length; i++) {
			if(testedDeviceList[i].equals(DEVICE_DEVICE)) {
				Log.d("ManualCamera", DEVICE_MANUFACTURER + " " + DEVICE_DEVICE + " is a known device.");
				return true;
			}
		}
		Log.d("ManualCamera", DEVICE_MANUFACTURER + " " + DEVICE_DEVICE + " is an unknown device.");
		return false;
	}

	public static boolean needsSteppedSmoothZoom() {
		return false;
	}

	public static boolean needsZoomPreviewCycle() {
		return false;
	}
}
