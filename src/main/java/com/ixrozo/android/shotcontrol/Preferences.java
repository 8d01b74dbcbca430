/*
 * Preference screen loaded from the XML resource and then adjusted to the device. The zoom-bug
 * checkbox is removed unless device checks against Preview pass. Sharpness and saturation lists
 * are added under shutterBehavior only when stored flags say the camera supports them. Each list
 * offers every integer between the stored minimum and maximum.
 */
package com.ixrozo.android.shotcontrol;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class Preferences extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		addPreferencesFromResource(R.xml.preferences);
		// remove the HTC zoom bug setting for these devices
		if (Preview.hasHTCzoomBug() || Preview.DEVICE_DEVICE.equals("endeavoru")
				|| !Preview.DEVICE_MANUFACTURER.equalsIgnoreCase("HTC")) {
			// The checkbox stays only when Preview reports no zoom bug, the device code is not the
			// excluded one, and the manufacturer matches.
			CheckBoxPreference mCheckBoxPref = (CheckBoxPreference) findPreference("prefBugHTCzoom");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("bugs");
			mCategory.removePreference(mCheckBoxPref);
		}
		if (prefs.getBoolean("prefHasSharpness", false)) {
			// Both limits default to 0, so missing values give a single choice of 0.
			int min = prefs.getInt("prefSharpnessMin", 0);
			int max = prefs.getInt("prefSharpnessMax", 0);
			String[] entries = getRangeListAsStrings(min, max);
			ListPreference sharpness = new ListPreference(this);
			sharpness.setTitle("Camera Sharpness");
			sharpness.setEntries(entries);
			// Entries and values are the same strings, so the stored prefSharpness value is the
			// chosen number as text.
			sharpness.setEntryValues(entries);
			sharpness.setKey("prefSharpness");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("shutterBehavior");
			mCategory.addPreference(sharpness);
		}
		if (prefs.getBoolean("prefHasSaturation", false)) {
			int min = prefs.getInt("prefSaturationMin", 0);
			int max = prefs.getInt("prefSaturationMax", 0);
			ManualCameraActivity.log("Creating saturation range from " + min + " to " + max);
			String[] entries = getRangeListAsStrings(min, max);
			ListPreference saturation = new ListPreference(this);
			saturation.setTitle("Color Saturation");
			saturation.setEntries(entries);
			saturation.setEntryValues(entries);
			saturation.setKey("prefSaturation");
			PreferenceCategory mCategory = (PreferenceCategory) findPreference("shutterBehavior");
			mCategory.addPreference(saturation);
		}

	}

	/**
	 * The range is inclusive, e.g. min 0 and max 3 give 0, 1, 2, 3. A min above max gives an empty
	 * array.
	 */
	public static String[] getRangeListAsStrings(int min, int max) {
		List<String> list = new ArrayList<String>();
		for (int i = min; i <= max; i++)
			list.add(String.valueOf(i));
		return list.toArray(new String[list.size()]);
	}
}
