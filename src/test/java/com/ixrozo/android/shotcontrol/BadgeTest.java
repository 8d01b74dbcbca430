/*
 * Drives the light box's All Photos grid as a user does. A tap on the first cell's status badge
 * opens a menu, and picking its first entry twice toggles the photo from starred and locked to
 * neither. Each step is checked on disk, through the copy in the star folder and the lock, and in
 * the roll's star list.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.GridView;
import android.widget.ListPopupWindow;

import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.GridImageHolderView;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest {

	@Test
	public void theBadgeStarsAndLocksAPhotoOnceAndUnstarringUnlocksIt() throws Exception {
		// Two photos are loaded, but only the first is acted on.
		File[] photos = TestRoll.load(2);
		FilmRollInterface roll = ((ShotControlApplication) RuntimeEnvironment.getApplication()).getFilmRoll();
		SwipeyTabsSampleActivity box = Robolectric.buildActivity(SwipeyTabsSampleActivity.class).setup().get();
		TestRoll.idle();
		GridView all = TestRoll.grid(box, 0);
		GridImageHolderView cell = (GridImageHolderView) all.getChildAt(0);
		// The star copy carries the photo's own file name, in the roll's star folder.
		File star = new File(roll.getStarImagePath(), photos[0].getName());

		// A locked photo's menu offers the star first, a starred one's the unlock.
		chooseFromBadge(all, cell, 0);
		assertTrue(star.exists());
		assertTrue(PhotoFileData.hasLock(photos[0]));
		assertEquals(1, roll.getStarCount());
		// The star list gives back the roll's photo, not the copy in the star folder.
		assertEquals(photos[0], roll.getStarImageAt(0));

		chooseFromBadge(all, cell, 0);
		assertFalse(star.exists());
		assertFalse(PhotoFileData.hasLock(photos[0]));
		assertEquals(0, roll.getStarCount());
		// A tap on the badge opens its menu, not the full-screen view.
		assertNull(shadowOf(box).getNextStartedActivity());
	}

	/** Taps the cell's status badge and picks an item of the menu it opens. */
	private static void chooseFromBadge(GridView grid, GridImageHolderView cell, int item) throws Exception {
		TestRoll.tapBadge(grid, cell);
		ListPopupWindow menu = ShadowListPopupWindow.getLatestListPopupWindow();
		assertTrue(menu.isShowing());
		menu.performItemClick(item);
		TestRoll.idle();
	}
}
