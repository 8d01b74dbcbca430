/*
 * Drives the full-screen Touch activity over a four-photo roll in which photos[i] is roll position
 * i: it opens on the shared position, a left swipe moves one photo forward and a right swipe one
 * back, and in star mode swipes go to the next starred photo. It then checks that a view's load
 * thread still ends once its th is cleared, and that back finishes the activity with the
 * application's inReturnToCamera true.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ViewSwitcher;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;
import com.ixrozo.android.shotcontrol.touch.Touch;

import java.io.File;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TouchTest {

	@Test
	public void showsTheSharedPhotoAndSwipesThroughTheRollOrItsStars() throws Exception {
		File[] photos = TestRoll.load(4);
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		FilmRollInterface roll = app.getFilmRoll();
		FilmRoll.addStar(photos[0], app);
		FilmRoll.addStar(photos[3], app);
		roll.setSharedRollPosition(1);

		Touch touch = Robolectric.buildActivity(Touch.class).setup().get();
		ViewSwitcher switcher = (ViewSwitcher) touch.findViewById(R.id.fullImageTouch);
		assertEquals(photos[1], shown(switcher));
		assertTrue(TestRoll.near(TestRoll.colour(1), TestRoll.shownColour((ThumbnailHolderView) switcher.getCurrentView())));

		swipe(touch, -1);
		assertEquals(2, roll.getSharedRollPosition());
		assertEquals(photos[2], shown(switcher));
		swipe(touch, 1);
		assertEquals(photos[1], shown(switcher));

		// In star mode a swipe passes over the photos without a star.
		roll.setFilterMode(FilmRoll.FILTER_MODE_STARS);
		// From position 1 the next starred photo forward is 3, passing over unstarred 2; going
		// back from 3 the next starred one is 0.
		swipe(touch, -1);
		assertEquals(3, roll.getSharedRollPosition());
		assertEquals(photos[3], shown(switcher));
		swipe(touch, 1);
		assertEquals(0, roll.getSharedRollPosition());
		assertEquals(photos[0], shown(switcher));

		// Left without its holder, as a new shot leaves the camera's preview, a view's load ends.
		ThumbnailHolderView view = (ThumbnailHolderView) switcher.getCurrentView();
		view.th = null;
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// Any thread missing from the snapshot taken just before is taken as started by loadImage,
		// and each must end within 2 s.
		view.loadImage();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				thread.join(2000);
				assertFalse(thread.isAlive());
			}
		}

		touch.onBackPressed();
		assertTrue(touch.isFinishing());
		assertTrue(app.inReturnToCamera());
	}

	private static File shown(ViewSwitcher switcher) {
		return ((ThumbnailHolderView) switcher.getCurrentView()).getPhotoFile();
	}

	/** A quick horizontal drag across the screen, leftwards for -1. */
	private static void swipe(Touch touch, int direction) {
		long t = SystemClock.uptimeMillis();
		// Direction -1 starts at x 260 and moves 50 px a step through 210, 160 and 110 to 60, 200
		// px leftwards within 50 ms; direction 1 runs from 60 to 260.
		float x = 160 - direction * 100;
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		for (int i = 1; i <= 4; i++)
			touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + direction * 50 * i, 200, 0));
		touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + direction * 200, 200, 0));
		TestRoll.idle();
	}
}
