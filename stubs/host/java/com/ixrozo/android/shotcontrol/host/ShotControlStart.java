/*
 * The start: runs Shot Control under Robolectric the way a phone runs it. It does the host's part
 * only (the camera device, Play, the web servers and a location fix are the stand-ins in this
 * folder), opens the launcher activity ManualCameraActivity through its whole life-cycle with the
 * real ShotControlApplication from the manifest, feeds a few preview frames and writes a
 * screenshot of the window to target/shotcontrol-start.png. Run: mvn -B test -Dtest=ShotControlStart
 */
package com.ixrozo.android.shotcontrol.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ixrozo.android.shotcontrol.ManualCameraActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ShotControlStart {

	@Test
	public void start() throws Exception {
		// This user has turned the live histogram on in Settings.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("prefHistogram", true).commit();
		ManualCameraActivity activity = open();
		File shot = new File("target/shotcontrol-start.png");
		screenshot(activity, shot);
		System.out.println("Shot Control started; screenshot: " + shot.getAbsolutePath());
	}

	/** The host's part, then the launcher activity through create, start, resume and display. */
	public static ManualCameraActivity open() throws InterruptedException {
		PlayStore.install(RuntimeEnvironment.getApplication());
		HostServers.start();
		PhoneLocation.install();
		ActivityController<ManualCameraActivity> controller = Robolectric.buildActivity(ManualCameraActivity.class).setup();
		ManualCameraActivity activity = controller.get();
		settle(activity);
		createSurfaces(activity.getWindow().getDecorView());
		settle(activity);
		for (int i = 0; i < 3; i++) {
			Thread.sleep(250);
			camera(activity).feedPreviewFrame();
			settle(activity);
		}
		return activity;
	}

	/** The window system's part: each SurfaceView gets its surface, sized as laid out. */
	static void createSurfaces(View view) {
		if (view instanceof SurfaceView) {
			SurfaceHolder holder = ((SurfaceView) view).getHolder();
			for (SurfaceHolder.Callback callback : shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks()) {
				callback.surfaceCreated(holder);
				// Each callback gets the surface once, in RGBA_8888 at the laid-out size; a device
				// also calls surfaceDestroyed when the surface goes, which never happens here.
				callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				createSurfaces(((ViewGroup) view).getChildAt(i));
			}
		}
	}

	public static StandInCamera camera(ManualCameraActivity activity) {
		return (StandInCamera) shadowOf(activity.preview.rawCamera);
	}

	/** Runs what the app's worker threads post to the main looper until the roll is idle. */
	public static void settle(ManualCameraActivity activity) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			if (i >= 20 && !activity.roll.isLoading() && !activity.roll.isSavingPhoto() && !activity.roll.isProcessing()) {
				break;
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void screenshot(ManualCameraActivity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap window = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Two frames of the display: views that animate from their own threads draw the second.
		root.draw(new Canvas(window));
		Thread.sleep(500);
		root.draw(new Canvas(window));
		// The camera's preview surface lies under the window; it shows black here.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLACK);
		new Canvas(bitmap).drawBitmap(window, 0, 0, null);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
