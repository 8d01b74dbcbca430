/*
 * Presses the camera screen's shutter with synthetic touch events and checks what the roll,
 * preview, thumbnail strip and media scanner show afterwards. It covers a single tap and a held
 * shutter that shoots a burst until release, also with burst turned off in settings. It also
 * covers the geotagging question asked on first resume, whose answer decides whether photos get a
 * GPS tag. ShotControlStart opens and settles the activity, and waitForPhotos polls the roll count
 * while idling the main looper; each new photo is read at position 0.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.ixrozo.android.shotcontrol.data.ThumbnailHolderFactory;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;
import com.ixrozo.android.shotcontrol.host.PhoneLocation;
import com.ixrozo.android.shotcontrol.host.ShotControlStart;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TakePhotoTest {

	@Test
	public void aTapOnTheShutterSavesTheCamerasJpegFirstInTheRoll() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();
		final List<byte[]> given = new ArrayList<byte[]>();
		// Wraps the activity's JPEG callback to record the bytes the camera delivered before the
		// app handles them; the saved file must match them byte for byte.
		final Camera.PictureCallback app = activity.jpegCallback;
		activity.jpegCallback = new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				given.add(data);
				app.onPictureTaken(data, camera);
			}
		};
		int before = activity.roll.getCount();

		press(activity, MotionEvent.ACTION_DOWN);
		press(activity, MotionEvent.ACTION_UP);
		waitForPhotos(activity, before + 1);

		File photo = activity.roll.getImageAt(0);
		// The saved name must be digits plus .jpg, inside the roll folder.
		assertTrue(photo.getName().matches("\\d+\\.jpg"));
		assertEquals(activity.roll.getRollImagePath(), photo.getParentFile());
		assertArrayEquals(given.get(0), Files.readAllBytes(photo.toPath()));
		// A thumbnail cache file for the screen height must exist once the photo is saved.
		assertTrue(ThumbnailHolderFactory.getCacheFile(photo, activity.roll.getScreenHeight()).exists());
		assertEquals(photo, activity.mediumImageView.baseFile);
		assertEquals(0, activity.roll.getSharedRollPosition());
		// The first strip view built from fra must show the new photo.
		assertEquals(photo, ((ThumbnailHolderView) activity.fra.getView(0, null, activity.smallRollGallery)).baseFile);
		// Waits 1.2 s of real time for the media scan before checking the photo's path was
		// scanned.
		Thread.sleep(1200);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(photo.getAbsolutePath()));
	}

	@Test
	public void holdingTheShutterTakesABurstUntilRelease() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();
		int before = activity.roll.getCount();

		press(activity, MotionEvent.ACTION_DOWN);
		// While the shutter is held, photos keep coming; three beyond the starting count are
		// awaited before release, and the toast reports the burst number.
		waitForPhotos(activity, before + 3);
		assertTrue(ShadowToast.getTextOfLatestToast().matches("Burst Photo #\\d+\\.  Release shutter to stop\\."));
		press(activity, MotionEvent.ACTION_UP);
		ShotControlStart.settle(activity);
		int burst = activity.roll.getCount();
		ShotControlStart.settle(activity);
		// Settling twice with the same count in between shows the burst stopped at release.
		assertEquals(burst, activity.roll.getCount());
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(activity.roll.getImageAt(0).getAbsolutePath()));
		// The burst's thumbnail is shown, so the histogram is no longer held back.
		assertEquals(0, activity.uiBlocks);

		// With burst off in Settings, the photo taken while the shutter is held is shown.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("prefShutterBurst", false).commit();
		activity = ShotControlStart.open();
		int single = activity.roll.getCount();
		press(activity, MotionEvent.ACTION_DOWN);
		waitForPhotos(activity, single + 1);
		// uiBlocks must be back to 0 while the shutter is still held, before the release below.
		assertEquals(0, activity.uiBlocks);
		press(activity, MotionEvent.ACTION_UP);
	}

	@Test
	public void geotaggingAskedOnFirstResumeTagsPhotosOnlyAfterYes() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();
		// The first open asks the geotag question; answering no leaves the next photo without a
		// GPS tag.
		answerGeotagQuestion(DialogInterface.BUTTON_NEGATIVE);
		assertNull(gps(shoot(activity)));

		// Asked again, as on a fresh install.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("PREF_GEO_TAG_CONFIRMED", false).commit();
		activity = ShotControlStart.open();
		answerGeotagQuestion(DialogInterface.BUTTON_POSITIVE);
		// The location fix and a settle come before the shot, so the position is known when the
		// photo is tagged.
		PhoneLocation.fix();
		ShotControlStart.settle(activity);
		double[] tag = gps(shoot(activity));
		// gps returns longitude at index 0 and latitude at index 1.
		assertEquals(PhoneLocation.LONGITUDE, tag[0], 0.001);
		assertEquals(PhoneLocation.LATITUDE, tag[1], 0.001);
	}

	private static void answerGeotagQuestion(int button) {
		// Searches every dialog Robolectric saw shown for one still showing the geotag message,
		// clicks the given button and idles the main looper so its handler runs; no match fails
		// the test.
		for (android.app.Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()
					&& "Enable Photo Location Tagging?".equals(shadowOf((AlertDialog) dialog).getMessage().toString())) {
				((AlertDialog) dialog).getButton(button).performClick();
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError("no geotag question");
	}

	private static File shoot(ManualCameraActivity activity) throws Exception {
		int before = activity.roll.getCount();
		press(activity, MotionEvent.ACTION_DOWN);
		press(activity, MotionEvent.ACTION_UP);
		waitForPhotos(activity, before + 1);
		return activity.roll.getImageAt(0);
	}

	/** Longitude and latitude of the photo's EXIF GPS tag, or null. */
	private static double[] gps(File photo) throws Exception {
		// A photo without EXIF fails the assert, while EXIF without a GPS directory yields null.
		JpegImageMetadata metadata = (JpegImageMetadata) Sanselan.getMetadata(photo);
		assertNotNull(metadata.getExif());
		if (metadata.getExif().getGPS() == null) {
			return null;
		}
		return new double[] { metadata.getExif().getGPS().getLongitudeAsDegreesEast(),
				metadata.getExif().getGPS().getLatitudeAsDegreesNorth() };
	}

	private static void press(ManualCameraActivity activity, int action) {
		View shutter = activity.findViewById(R.id.shutter);
		// Each event uses the current uptime as both down and event time, at (10, 10) inside the
		// shutter view, and the shutter must report it consumed.
		long now = SystemClock.uptimeMillis();
		assertSame(true, shutter.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0)));
	}

	private static void waitForPhotos(ManualCameraActivity activity, int count) throws Exception {
		// Polls up to 100 times at 100 ms, about 10 seconds, then settles and asserts at least
		// count photos, so extra burst photos still pass.
		for (int i = 0; i < 100 && activity.roll.getCount() < count; i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		ShotControlStart.settle(activity);
		assertTrue(activity.roll.getCount() >= count);
	}
}
