/*
 * Tests the Preferences screen: the defaults it writes, the HTC zoom setting shown only for
 * certain devices, the sharpness and saturation lists built from the camera's ranges, and the
 * range helper. The camera-range test follows the real order. The camera screen starts the
 * settings screen and is paused, choices are made, and on resume the camera gets the new
 * parameters. open, tap and choose act as a user would, idling the main looper after each step so
 * posted work finishes.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixrozo.android.shotcontrol.host.ShotControlStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * The main looper is idled after setup so the screen's posted work is done before the test
	 * reads it.
	 */
	private static Preferences open() {
		Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Taps the row of the preference, as the user does. */
	private static void tap(Preferences screen, Preference pref) {
		// The row is found by identity in the list's adapter and clicked at its own position, as a
		// user's tap would be.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == pref)
				list.performItemClick(null, i, i);
	}

	/** Taps the row of the list preference and the entry in its dialog. */
	private static void choose(Preferences screen, Preference pref, int entry) {
		// The dialog the tap opens is taken as the latest one, so a choice needs a fresh tap each
		// time.
		tap(screen, pref);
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
		// The value is stored as the string "1" and parsed back to the number 1.
		assertEquals(1, Integer.parseInt(prefs().getString("btnVolumeUpFunction", "0")));
		// no camera range recorded: neither list is offered
		assertNull(screen.findPreference("prefSharpness"));
	}

	@Test
	public void htcZoomBugSettingIsOfferedOnlyOnHtcDevicesWithoutTheKnownBug() {
		PreferenceCategory bugs = (PreferenceCategory) open().findPreference("bugs");
		assertNull(bugs.findPreference("prefBugHTCzoom"));
		// The static device fields are saved and restored in finally, so later tests see the real
		// values even if an assertion fails.
		String manufacturer = Preview.DEVICE_MANUFACTURER;
		String device = Preview.DEVICE_DEVICE;
		try {
			Preview.DEVICE_MANUFACTURER = "HTC";
			// An HTC device named vivo is offered the setting; ace and endeavoru are not.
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
	@Config(qualifiers = "w800dp-h480dp-land")
	public void cameraRangesBecomeListsAndChangesTakeEffectOnTheCameraScreensNextResume() throws Exception {
		ManualCameraActivity camera = ShotControlStart.open();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.shutter).getVisibility());
		// The settings screen is built from the exact intent the camera screen started. The camera
		// is paused first and resumed after the screen finishes, in the order the system uses.
		camera.showPreferences();
		Intent started = shadowOf(camera).getNextStartedActivity();
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		instrumentation.callActivityOnPause(camera);
		Preferences screen = Robolectric.buildActivity(Preferences.class, started).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the stand-in camera reports sharpness 0..6 and saturation 0..10, currently 5
		PreferenceCategory shutter = (PreferenceCategory) screen.findPreference("shutterBehavior");
		ListPreference sharpness = (ListPreference) shutter.findPreference("prefSharpness");
		ListPreference saturation = (ListPreference) shutter.findPreference("prefSaturation");
		assertEquals("Camera Sharpness", sharpness.getTitle());
		// A range of 0..6 gives seven entries, each the number as text.
		assertArrayEquals(new CharSequence[] { "0", "1", "2", "3", "4", "5", "6" }, sharpness.getEntries());
		// unsaved, sharpness starts at the camera's maximum and saturation at its current value
		assertEquals("6", sharpness.getValue());
		assertEquals("Color Saturation", saturation.getTitle());
		// A range of 0..10 gives 11 entries.
		assertEquals(11, saturation.getEntries().length);
		assertEquals("5", saturation.getValue());
		// Entry index 2 is "2" and index 0 is "0", the values the camera must receive on resume.
		choose(screen, sharpness, 2);
		choose(screen, saturation, 0);
		// Tapping the checkbox row switches hideShutterIcon on, which hides the shutter on resume.
		tap(screen, screen.findPreference("hideShutterIcon"));
		screen.finish();

		instrumentation.callActivityOnResume(camera);
		// settle lets the camera work started by the resume finish before the parameters are read.
		ShotControlStart.settle(camera);
		Camera.Parameters applied = camera.preview.rawCamera.getParameters();
		assertEquals(2, applied.getInt("sharpness"));
		assertEquals(0, applied.getInt("saturation"));
		assertEquals(View.GONE, camera.findViewById(R.id.shutter).getVisibility());
	}

	@Test
	public void rangeListsRunFromMinToMaxInclusive() {
		// Both ends are included, equal ends give one entry, and a minimum above the maximum gives
		// an empty array.
		assertArrayEquals(new String[] { "-2", "-1", "0", "1", "2" }, Preferences.getRangeListAsStrings(-2, 2));
		assertArrayEquals(new String[] { "0" }, Preferences.getRangeListAsStrings(0, 0));
		assertEquals(0, Preferences.getRangeListAsStrings(3, 1).length);
	}
}
