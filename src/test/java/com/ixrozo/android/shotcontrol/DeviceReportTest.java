package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;

import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.host.HostServers;

import java.io.File;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceReportTest {

	/**
	 * The camera screen cannot be built here yet, so the Preview is made on a plain activity
	 * around an opened camera.
	 */
	@Test
	public void theReportWaitsForTheCamerasExifThenPostsDeviceAndCamera() throws Exception {
		HostServers.start();
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		Preview preview = new Preview(Robolectric.buildActivity(Activity.class).setup().get());
		preview.rawCamera = Camera.open(0);
		FilmRollInterface roll = app.getFilmRoll();
		ProManagerTest.waitFor(() -> !roll.isLoading());

		app.sendDeviceReport(preview);
		assertTrue(HostServers.reports.isEmpty());

		roll.processPhoto(ProManagerTest.cameraJpeg(new File(app.getCacheDir(), "shot.jpg"), 0xff808080), null);
		app.sendDeviceReport(preview);

		Map<String, String> report = HostServers.reports.get(0);
		assertEquals(app.getInstallID(), report.get("device_uuid"));
		assertEquals(Build.DEVICE, report.get("device"));
		assertEquals(Build.MODEL, report.get("model"));
		assertEquals(Build.MANUFACTURER, report.get("manufacturer"));
		assertEquals(Build.BRAND, report.get("brand"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), report.get("sdk"));
		assertEquals(Build.VERSION.RELEASE, report.get("os"));
		assertEquals("StandInMake", report.get("exifmanufacturer"));
		assertEquals("StandInModel", report.get("exifmodel"));
		assertEquals("0", report.get("cameranum"));
		assertNotNull(preview.getParametersString());
		assertEquals(preview.getParametersString(), report.get("rawdata"));
		assertTrue(app.lastReportTime > 0);
		assertEquals(app.lastReportTime, PreferenceManager.getDefaultSharedPreferences(app).getLong("lastReportTime0", 0));
	}
}
