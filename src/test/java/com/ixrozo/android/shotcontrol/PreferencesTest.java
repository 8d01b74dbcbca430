package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private static Preferences open() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the row of the list preference, as the user does, and the entry in its dialog. */
	private static void choose(Preferences screen, Preference pref, int entry) {
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref)
				list.performItemClick(null, i, i);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getListView().performItemClick(null, entry, entry);
		// the dismiss that ListPreference posts to the dialog's window never runs under Robolectric
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenHoldsTheSettingsWithTheDefaultsTheCodeReads() {
		Preferences screen = open();
		ListPreference search = (ListPreference) screen.findPreference("btnSearchFunction");
		assertEquals("6", search.getValue());
		assertEquals("Shutter (hold for burst)", search.getEntry());
		assertEquals("0", ((ListPreference) screen.findPreference("btnVolumeUpFunction")).getValue());
		assertEquals("0", ((ListPreference) screen.findPreference("prefStorageConfig")).getValue());
		assertTrue(((CheckBoxPreference) screen.findPreference("prefMuteSystemShutter")).isChecked());
		// the defaults land where the code reads them, as strings for the lists
		assertEquals("6", prefs().getString("btnSearchFunction", null));
		assertTrue(prefs().getBoolean("prefShutterBurst", false));
		assertTrue(prefs().getBoolean("prefAllowHaptic", false));

		// a key function chosen on the screen is the code that ManualCameraActivity parses
		choose(screen, screen.findPreference("btnVolumeUpFunction"), 1);
		assertEquals(1, Integer.parseInt(prefs().getString("btnVolumeUpFunction", "0")));
		// no camera range recorded: neither list is offered
		assertNull(screen.findPreference("prefSharpness"));
	}

	@Test
	public void htcZoomBugSettingIsOfferedOnlyOnHtcDevicesWithoutTheKnownBug() {
		PreferenceCategory bugs = (PreferenceCategory) open().findPreference("bugs");
		assertNull(bugs.findPreference("prefBugHTCzoom"));
		String manufacturer = Preview.DEVICE_MANUFACTURER;
		String device = Preview.DEVICE_DEVICE;
		try {
			Preview.DEVICE_MANUFACTURER = "HTC";
			Preview.DEVICE_DEVICE = "vivo";
			assertNotNull(((PreferenceCategory) open().findPreference("bugs")).findPreference("prefBugHTCzoom"));
			Preview.DEVICE_DEVICE = "ace";
			assertNull(((PreferenceCategory) open().findPreference("bugs")).findPreference("prefBugHTCzoom"));
			Preview.DEVICE_DEVICE = "endeavoru";
			assertNull(((PreferenceCategory) open().findPreference("bugs")).findPreference("prefBugHTCzoom"));
		} finally {
			Preview.DEVICE_MANUFACTURER = manufacturer;
			Preview.DEVICE_DEVICE = device;
		}
	}

	@Test
	public void cameraRangesBecomeListsAndTheChosenValueReachesTheCamera() {
		Camera camera = Camera.open(0);
		Camera.Parameters reported = camera.getParameters();
		reported.set("sharpness", "3");
		reported.set("sharpness-min", "0");
		reported.set("sharpness-max", "6");
		reported.set("saturation", "5");
		reported.set("saturation-min", "-2");
		reported.set("saturation-max", "10");
		camera.release();
		Preview preview = new Preview(RuntimeEnvironment.getApplication());
		preview.startPreview();

		Preferences screen = open();
		PreferenceCategory shutter = (PreferenceCategory) screen.findPreference("shutterBehavior");
		ListPreference sharpness = (ListPreference) shutter.findPreference("prefSharpness");
		ListPreference saturation = (ListPreference) shutter.findPreference("prefSaturation");
		assertEquals("Camera Sharpness", sharpness.getTitle());
		assertArrayEquals(new CharSequence[] { "0", "1", "2", "3", "4", "5", "6" }, sharpness.getEntries());
		// unsaved, sharpness starts at the camera's maximum and saturation at its current value
		assertEquals("6", sharpness.getValue());
		assertEquals("Color Saturation", saturation.getTitle());
		assertEquals("5", saturation.getValue());
		assertEquals(13, saturation.getEntries().length);

		choose(screen, sharpness, 2);
		choose(screen, saturation, 0);

		// the camera is opened again on the next resume and the settings applied
		preview.onPause();
		preview.startPreview();
		preview.applySettings(true);
		Camera.Parameters applied = Camera.open(0).getParameters();
		assertEquals(2, applied.getInt("sharpness"));
		assertEquals(-2, applied.getInt("saturation"));
	}

	@Test
	public void rangeListsRunFromMinToMaxInclusive() {
		assertArrayEquals(new String[] { "-2", "-1", "0", "1", "2" }, Preferences.getRangeListAsStrings(-2, 2));
		assertArrayEquals(new String[] { "0" }, Preferences.getRangeListAsStrings(0, 0));
		assertEquals(0, Preferences.getRangeListAsStrings(3, 1).length);
	}
}
