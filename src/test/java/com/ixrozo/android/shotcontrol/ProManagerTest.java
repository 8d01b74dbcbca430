/*
 * Checks, under Robolectric, how pro licensing behaves for a user who has not paid: the price and
 * licence query a fresh ProManager produces, and the watermarking that starts once the roll grows
 * past a photo count. Each test builds its ProManager through startProManager, which installs
 * PlayStore, starts HostServers, binds billing and blocks until both the saved pro status and the
 * price callback have arrived. The watermark test then feeds camera JPEGs through the roll's
 * processPhoto. It runs the WatermarkService intent it observes by hand, then checks pixels, EXIF
 * and the cache copy.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.os.Looper;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.host.HostServers;
import com.ixrozo.android.shotcontrol.host.PlayStore;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
public class ProManagerTest {

	private final ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Set only by the listener's onProPriceUpdated and read by the wait in startProManager; JUnit
	 * builds a new test instance per test, so each test starts with it false.
	 */
	private boolean priceUpdated = false;

	/** A JPEG as the camera writes it: solid colour, with the camera's EXIF make and model. */
	static byte[] cameraJpeg(File file, int color) throws Exception {
		// The 320 by 240 size matters to the watermark test, which samples pixels at (317, 216)
		// near the bottom-right corner and (3, 3) near the top-left of this same frame.
		Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		// The EXIF tags are added after compressing because Bitmap.compress writes a JPEG without
		// them; saveAttributes rewrites the file, so the returned bytes carry the make and model
		// the watermark test expects to survive.
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_MAKE, "StandInMake");
		exif.setAttribute(ExifInterface.TAG_MODEL, "StandInModel");
		exif.saveAttributes();
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Polls up to 300 times, idling the main looper and sleeping 50 ms between checks, so about 15
	 * seconds at most: background threads get real time while posts to the main thread are run by
	 * the idle. The final idle and assert make a timeout fail the test.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(condition.getAsBoolean());
	}

	/** As ManualCameraActivity.onCreate starts it, with Play and the licence server stand-ins. */
	private ProManager startProManager() throws Exception {
		PlayStore.install(app);
		HostServers.start();
		ProManager proManager = new ProManager(activity);
		proManager.bindToGooglePlay();
		proManager.setProManagerListener(new ProManagerListener() {
			@Override
			public void onProPurchased(boolean payment) {
			}

			@Override
			public void onProPriceUpdated() {
				priceUpdated = true;
			}
		});
		// Waits for PREF_PRO_STATUS to become 0, read as -1 while absent, and for the price
		// callback; the price assert in the first test depends on the latter.
		waitFor(() -> activity.getPreferences(Activity.MODE_PRIVATE).getInt("PREF_PRO_STATUS", -1) == 0 && priceUpdated);
		return proManager;
	}

	@Test
	public void anUnpaidUserIsNotProAndGetsThePrice() throws Exception {
		ProManager proManager = startProManager();

		assertFalse(proManager.isPro());
		assertEquals(PlayStore.PRO_PRICE, proManager.getPrice());
		// Takes the newest licence query HostServers recorded and its "q" parameter, which must
		// carry the app's install ID as a JSON field.
		String query = HostServers.licenceQueries.get(HostServers.licenceQueries.size() - 1).get("q");
		assertTrue(query.contains("\"installID\":\"" + app.getInstallID() + "\""));
	}

	@Test
	public void fromThe37thPhotoOnPhotosAreWatermarkedKeepingTheirExif() throws Exception {
		File rollFolder = new File(FilmRoll.getBasePath(), "roll/Roll - Shot Control");
		assertTrue(rollFolder.mkdirs());
		// 35 photos already exist, named from 1000.jpg on, so the next processed photo is the 36th
		// and the one after it the 37th.
		for (int i = 0; i < 35; i++) {
			cameraJpeg(new File(rollFolder, (1000 + i) + ".jpg"), Color.BLUE);
		}
		app.proManager = startProManager();
		// Drops the service start left by bindToGooglePlay, so the next started service seen can
		// only come from photo processing.
		shadowOf(app).clearStartedServices(); // the billing bind
		FilmRollInterface roll = app.getFilmRoll();
		waitFor(() -> !roll.isLoading() && roll.getCount() == 35);
		File shot = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg");

		final File photo36 = roll.processPhoto(cameraJpeg(shot, Color.BLUE), null);
		waitFor(() -> ShadowMediaScannerConnection.getSavedPaths().contains(photo36.getAbsolutePath()));
		// The extra half second gives a late service start from photo 36 time to appear before
		// asserting that none did.
		Thread.sleep(500);
		assertNull(shadowOf(app).getNextStartedService());

		File photo37 = roll.processPhoto(cameraJpeg(shot, Color.BLUE), null);
		waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Intent started = shadowOf(app).getNextStartedService();
		// Photo 37 must start a service whose FILE_PATH is that photo, and a file whose name
		// contains the photo's name must sit in FilmRoll's cache folder while the watermark is
		// pending.
		assertEquals(photo37.getPath(), started.getStringExtra("FILE_PATH"));
		assertTrue(FilmRoll.getCacheDir().list((dir, name) -> name.contains(photo37.getName())).length > 0);

		// Runs onHandleIntent on the test thread with the captured intent, so the watermark is
		// applied before the checks below.
		Robolectric.buildService(WatermarkService.class, started).create().get().onHandleIntent(started);

		Bitmap watermarked = BitmapFactory.decodeFile(photo37.getPath());
		// The photo is solid blue, so strong red near the bottom-right corner shows the watermark
		// was drawn there, while the top-left corner stays without red.
		assertTrue(Color.red(watermarked.getPixel(317, 216)) > 150);
		assertTrue(Color.red(watermarked.getPixel(3, 3)) < 60);
		assertEquals("StandInMake", new ExifInterface(photo37.getPath()).getAttribute(ExifInterface.TAG_MAKE));
		// Once the service has run, no cache file for the photo remains.
		assertEquals(0, FilmRoll.getCacheDir().list((dir, name) -> name.contains(photo37.getName())).length);
	}
}
