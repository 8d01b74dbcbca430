/*
 * Opens the two-page light box over a three-photo roll with one star. It checks each grid's cells,
 * the tab switch, and that a tap opens Touch with the roll's position and filter set. It then
 * checks that a reused cell shows only its latest photo. Last, it checks that pages rebuilt by the
 * system register with FilmRoll once each. TestRoll supplies the roll, the grids, the photo
 * colours and the tap, and the checks read pixels from the shown bitmaps.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.GridImageHolderView;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderFactory;
import com.ixrozo.android.shotcontrol.touch.Touch;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LightBoxTest {

	@Test
	public void showsAllAndStarredGridsSwitchesTabsAndOpensTouchOnATappedCell() throws Exception {
		File[] photos = TestRoll.load(3);
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		FilmRollInterface roll = app.getFilmRoll();
		// The star is added before the activity is built, so the starred page lists photos[2] from
		// its first load.
		FilmRoll.addStar(photos[2], app);

		ActivityController<SwipeyTabsSampleActivity> controller = Robolectric.buildActivity(SwipeyTabsSampleActivity.class).setup();
		SwipeyTabsSampleActivity box = controller.get();
		// Pending work is run so both grids are filled before their children are counted.
		TestRoll.idle();
		ViewPager pager = (ViewPager) box.findViewById(R.id.pager);
		SwipeyTabs tabs = (SwipeyTabs) box.findViewById(R.id.swipeytabs);
		GridView all = TestRoll.grid(box, 0);
		GridView starred = TestRoll.grid(box, 1);
		assertEquals(2, tabs.getChildCount());
		assertEquals(3, all.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(photos[i], ((GridImageHolderView) all.getChildAt(i)).getPhotoFile());
		assertEquals(1, starred.getChildCount());
		assertEquals(photos[2], ((GridImageHolderView) starred.getChildAt(0)).getPhotoFile());
		// The centre colour of the shown thumbnail matches the colour given to photo 2, so the
		// cell shows the image itself and not just the right file.
		assertTrue(TestRoll.near(TestRoll.colour(2), TestRoll.shownColour((GridImageHolderView) starred.getChildAt(0))));

		tabs.getChildAt(1).performClick();
		// The pager scrolls to the page over the display's next frames.
		View root = box.getWindow().getDecorView();
		Canvas display = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
		// Twenty frames of 50 ms each give the pager one second of display time to finish its
		// scroll.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			root.draw(display);
		}
		assertEquals(1, pager.getCurrentItem());
		assertTrue(tabs.getChildAt(1).isSelected());
		assertFalse(tabs.getChildAt(0).isSelected());

		TestRoll.tap(starred, starred.getChildAt(0), 0.5f);
		Intent started = shadowOf(box).getNextStartedActivity();
		assertEquals(Touch.class.getName(), started.getComponent().getClassName());
		// The shared position is 2, the photo's index in the whole roll, not 0, its place in the
		// starred grid.
		assertEquals(2, roll.getSharedRollPosition());
		assertEquals(FilmRoll.FILTER_MODE_STARS, roll.getFilterMode());

		// A cell reused for a photo whose thumbnail is still being made, and at once for another,
		// shows only the other one.
		GridImageHolderView cell = (GridImageHolderView) all.getChildAt(0);
		// Photo 1's thumbnail is shown once, then its cached file at the grid's size, a quarter of
		// the screen height, is deleted, so the next request for photo 1 must make it anew and
		// finishes late.
		TestRoll.shownColour((GridImageHolderView) all.getChildAt(1));
		ThumbnailHolderFactory.getCacheFile(photos[1], roll.getScreenHeight() / 4).delete();
		// The same cell is bound to photo 1 and at once to photo 2, so photo 1's late result
		// arrives after the cell has moved on.
		all.getAdapter().getView(1, cell, all);
		all.getAdapter().getView(2, cell, all);
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// For up to 40 × 50 ms, main-thread tasks run one at a time, each followed by a check, so
		// photo 1 is caught the moment it would be shown.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			while (!main.isIdle()) {
				main.runOneTask();
				assertFalse(shows(cell, TestRoll.colour(1)));
			}
		}
		assertTrue(shows(cell, TestRoll.colour(2)));

		// Paused and resumed, then rebuilt by the system, each page listens to the roll once, and
		// a rebuilt page clears its images.
		controller.pause().resume();
		controller.recreate();
		TestRoll.idle();
		List<Fragment> pages = controller.get().getSupportFragmentManager().getFragments();
		// FilmRoll's static listeners list is read by reflection. Exactly two entries, both the
		// rebuilt pages, mean the pause and resume added no duplicate and the old pages are gone.
		Field field = FilmRoll.class.getDeclaredField("listeners");
		field.setAccessible(true);
		List<?> listeners = (List<?>) field.get(null);
		assertEquals(2, listeners.size());
		assertTrue(listeners.containsAll(pages));
		((SwipeyTabFragment) pages.get(0)).clearImages();
		// After clearImages, the first cell's drawable no longer holds a bitmap.
		assertNull(((BitmapDrawable) ((ImageView) TestRoll.grid(controller.get(), 0).getChildAt(0)).getDrawable()).getBitmap());
	}

	/** Whether the view now shows a photo of the given colour. */
	private static boolean shows(ImageView view, int colour) {
		// A drawable that is not a BitmapDrawable, or a recycled bitmap, counts as not shown.
		// Otherwise the centre pixel is compared with the colour within TestRoll's tolerance.
		Bitmap bitmap = view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
		return bitmap != null && !bitmap.isRecycled()
				&& TestRoll.near(colour, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
	}
}
