/*
 * Helpers for the Robolectric tests: they write a small roll of solid-colour JPEGs, have the
 * application load it, then read back what views show or drive them with taps. load must come
 * first, since it sets the application's static date cache and loader before getFilmRoll starts
 * the load, and it blocks until loading ends. The view helpers run the main looper through idle,
 * so work the app posts from its threads reaches the views; shownColour and near check a photo by
 * its colour rather than its file.
 */
package com.ixrozo.android.shotcontrol;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.PhotoDateCache;
import com.ixrozo.android.shotcontrol.data.PhotoFileDateLoader;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** A film roll built the way the app builds it, for the tests. */
final class TestRoll {

	/** Photo i is filled with this colour. */
	static int colour(int i) {
		// Each photo raises red by 50 and lowers green by 40, far beyond near's tolerance of 12 in
		// any channel: photo 0 is (40, 200, 100), photo 1 is (90, 160, 100).
		return Color.rgb(40 + 50 * i, 200 - 40 * i, 100);
	}

	/**
	 * Writes count JPEGs without EXIF into the roll folder, photo i one minute older than photo
	 * i - 1, and returns them newest first.
	 */
	static File[] photos(int count) throws Exception {
		File folder = new File(FilmRoll.getBasePath(), "roll/Roll - Shot Control");
		folder.mkdirs();
		File[] photos = new File[count];
		long now = System.currentTimeMillis();
		for (int i = 0; i < count; i++) {
			// Names run the other way round from the times, so only the times give the order.
			photos[i] = new File(folder, (100 + count - i) + ".jpg");
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.eraseColor(colour(i));
			FileOutputStream out = new FileOutputStream(photos[i]);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
			out.close();
			// With count 3, photos[0] is 103.jpg at now, photos[1] is 102.jpg a minute older and
			// photos[2] is 101.jpg two minutes older.
			photos[i].setLastModified(now - 60000L * i);
		}
		// Robolectric's native runtime sets up its JNI class references on the first decode of a
		// file, and the JVM aborts ("JniConstants: Class not found") when several threads make that
		// first decode at once, as the light box's grid does; so make it here.
		FileInputStream in = new FileInputStream(photos[0]);
		BitmapFactory.decodeFileDescriptor(in.getFD());
		in.close();
		return photos;
	}

	/**
	 * Sets up the date cache and loader as ManualCameraActivity.onCreate does, writes the photos,
	 * then loads the roll.
	 */
	static File[] load(int count) throws Exception {
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		ShotControlApplication.photoDateCache = new PhotoDateCache(app);
		ShotControlApplication.dateLoader = new PhotoFileDateLoader();
		File[] photos = photos(count);
		FilmRollInterface roll = app.getFilmRoll();
		// The load runs off the test thread, since the main looper is not run during this wait.
		while (roll.isLoading())
			Thread.sleep(20);
		return photos;
	}

	/**
	 * Runs the tasks already queued on the main looper, including ones the app's worker threads
	 * posted.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the view shows a decoded photo and returns the colour at its centre. */
	static int shownColour(ImageView view) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			idle();
			if (view.getDrawable() instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
				// A missing or recycled bitmap reads as black, so the loop keeps waiting instead
				// of reading its pixels.
				int pixel = bitmap == null || bitmap.isRecycled() ? Color.BLACK
						: bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
				if (pixel != Color.BLACK && Color.alpha(pixel) == 255)
					return pixel;
			}
			Thread.sleep(20);
		}
		// Black on timeout never passes near against a test colour, whose red is at least 40.
		return Color.BLACK;
	}

	/** True when the two colours differ by at most a JPEG's rounding in each channel. */
	static boolean near(int expected, int actual) {
		// Strict: a channel off by 11 passes, one off by 12 fails.
		return Math.abs(Color.red(expected) - Color.red(actual)) < 12
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 12
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 12;
	}

	static GridView grid(FragmentActivity box, int page) {
		return (GridView) box.getSupportFragmentManager().getFragments().get(page).getView();
	}

	/**
	 * A tap on the item at the given fraction of its width, just below its top edge, through the
	 * window's root view, so whatever lies over the item on screen takes it.
	 */
	static void tap(ViewGroup list, View item, float across) {
		int[] at = new int[2];
		item.getLocationInWindow(at);
		// Example: an item at (100, 300) in the window, 200 px wide, tapped at 0.97 gives x 294
		// and y 302.
		float x = at[0] + item.getWidth() * across;
		float y = at[1] + 2;
		View root = list.getRootView();
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the main looper 500 ms ahead, so the click the view posts on the up event has run
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Waits for the thumbnail, draws it so it places its status badge, and taps the badge. */
	static void tapBadge(ViewGroup list, ThumbnailHolderView item) throws InterruptedException {
		// Only waits for the thumbnail to show its photo; the colour it returns is unused.
		shownColour(item);
		item.draw(new Canvas(Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888)));
		tap(list, item, 0.97f);
	}
}
