/*
 * Checks when device reports go out: on Report Issue, and on a shot when no report was sent or the
 * last one is at least a week old. reports filters the shared HostServers list down to this
 * install's entries. The test polls it with ProManagerTest.waitFor, because sending happens off
 * the test's thread. The report's fields are compared with Build values, with the EXIF of the
 * newest photo in the roll and with the preview's parameter string.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.ExifInterface;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixrozo.android.shotcontrol.host.HostServers;
import com.ixrozo.android.shotcontrol.host.ShotControlStart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class DeviceReportTest {

	/**
	 * Milliseconds in one day, used to move the last report time back by exactly a week.
	 */
	private static final long DAY = 24 * 60 * 60 * 1000L;

	/** The reports the server has received from this install. */
	private static List<Map<String, String>> reports(ShotControlApplication app) {
		// The copy is made while holding the shared list's monitor, and the caller gets its own
		// list, so the waits below can poll it again and again.
		List<Map<String, String>> mine = new ArrayList<Map<String, String>>();
		synchronized (HostServers.reports) {
			for (Map<String, String> report : HostServers.reports) {
				if (report.get("device_uuid").equals(app.getInstallID())) {
					mine.add(report);
				}
			}
		}
		return mine;
	}

	@Test
	public void reportsGoOutOnReportIssueAndAWeekAfterTheLastOneOnAShot() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();
		ShotControlApplication app = (ShotControlApplication) activity.getApplication();

		// Before any photo the camera's EXIF make and model are unknown: the mail goes, no report.
		shadowOf(activity).clickMenuItem(1);
		Intent email = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("cases@bugreports.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("(" + app.getInstallID() + ")"));
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("\nCamera Details: "));

		// No report was ever sent, so the first shot sends one.
		activity.shootCamera();
		ShotControlStart.settle(activity);
		// The first shot sends a report because none was ever sent. It arrives asynchronously, so
		// the test waits for a count of 1.
		ProManagerTest.waitFor(() -> reports(app).size() == 1);
		Map<String, String> report = reports(app).get(0);
		assertEquals(Build.DEVICE, report.get("device"));
		assertEquals(Build.MODEL, report.get("model"));
		assertEquals(Build.MANUFACTURER, report.get("manufacturer"));
		assertEquals(Build.BRAND, report.get("brand"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), report.get("sdk"));
		assertEquals(Build.VERSION.RELEASE, report.get("os"));
		// Index 0 is the newest photo, the one just taken, so its EXIF make and model are what the
		// report must carry.
		ExifInterface exif = new ExifInterface(activity.roll.getImageAt(0).getPath());
		assertNotNull(report.get("exifmanufacturer"));
		assertEquals(exif.getAttribute(ExifInterface.TAG_MAKE), report.get("exifmanufacturer"));
		assertEquals(exif.getAttribute(ExifInterface.TAG_MODEL), report.get("exifmodel"));
		assertEquals("0", report.get("cameranum"));
		assertEquals(activity.preview.getParametersString(), report.get("rawdata"));
		// The time is saved to preferences after the send, so it is awaited rather than checked at
		// once.
		ProManagerTest.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("lastReportTime0", 0) == app.lastReportTime);

		// Within the week a shot sends none; a week later it does.
		activity.shootCamera();
		ShotControlStart.settle(activity);
		// The absence of a report cannot be polled for, so a fixed second is allowed before
		// checking that the count is still 1.
		Thread.sleep(1000);
		assertEquals(1, reports(app).size());
		// Setting the last report to exactly seven days ago makes the next shot due.
		app.lastReportTime = System.currentTimeMillis() - 7 * DAY;
		activity.shootCamera();
		ShotControlStart.settle(activity);
		ProManagerTest.waitFor(() -> reports(app).size() == 2);

		// Report Issue sends one whenever asked.
		shadowOf(activity).clickMenuItem(1);
		// A third report goes out even though one was just sent.
		ProManagerTest.waitFor(() -> reports(app).size() == 3);
	}
}
