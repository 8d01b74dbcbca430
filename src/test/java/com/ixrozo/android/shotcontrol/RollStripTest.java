/*
 * Drives the camera screen's thumbnail strip in a landscape 800 by 480 dp configuration with a
 * three-photo test roll: tapping a thumbnail, opening its badge menu, and deleting a photo with
 * and without a star. It ends by calling ThumbnailHolderFactory directly for a decode that needs
 * no scaling. TestRoll supplies the photos, their colours and the tap helpers, while
 * ShotControlStart opens and settles the activity.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolder;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderFactory;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;
import com.ixrozo.android.shotcontrol.host.ShotControlStart;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class RollStripTest {

	@Test
	public void aTappedThumbnailShowsInThePreviewAndDeleteDropsOnlyAnUnstarredPhoto() throws Exception {
		File[] p = TestRoll.photos(3);
		ManualCameraActivity activity = ShotControlStart.open();
		FilmRoll roll = (FilmRoll) activity.roll;

		// The last thumbnail: under Robolectric's paused clock the strip's scroll to a thumbnail in
		// between would never end.
		ForceableGallery strip = activity.smallRollGallery;
		// Strip children are indexed from the first visible position, so subtracting it maps roll
		// position 2 to its view.
		ThumbnailHolderView last = (ThumbnailHolderView) strip.getChildAt(2 - strip.getFirstVisiblePosition());
		TestRoll.tap(strip, last, 0.5f);
		// Ten rounds of advancing the paused clock by 100 ms and settling give the tap time to
		// take effect; afterwards the shared position must be 2 and the preview must show photo 2
		// in its own colour.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			ShotControlStart.settle(activity);
		}
		assertEquals(2, roll.getSharedRollPosition());
		assertEquals(p[2], activity.mediumImageView.getPhotoFile());
		assertTrue(TestRoll.near(TestRoll.colour(2), TestRoll.shownColour(activity.mediumImageView)));

		// A tap on a thumbnail's status badge opens its menu.
		TestRoll.tapBadge(strip, last);
		assertTrue(ShadowListPopupWindow.getLatestListPopupWindow().isShowing());

		FilmRoll.addStar(p[1], activity);
		activity.showDeleteConfirmation(p[1]);
		// A starred photo is refused with a toast and stays on disk.
		assertEquals("Please Remove Star To Delete", ShadowToast.getTextOfLatestToast());
		assertTrue(p[1].exists());

		activity.showDeleteConfirmation(p[2]);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestRoll.idle();
		assertFalse(p[2].exists());
		assertFalse(roll.contains(p[2]));
		assertEquals(2, roll.getCount());

		// A thumbnail whose sampled decode already has the asked height (48 px photos, 24 px
		// thumbnails) stays drawable, and its new cache file is left closed.
		ThumbnailHolder thumbnail = ThumbnailHolderFactory.createUsingHeight(p[0], 24, 64, 24, false);
		assertFalse(thumbnail.getImage().isRecycled());
		String cache = ThumbnailHolderFactory.getCacheFile(p[0], 24).getCanonicalPath();
		// Lists the process's open file descriptors through /proc/self/fd, which needs a Linux
		// host, and fails if any of them resolves to the thumbnail's cache file.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(cache, fd.getCanonicalPath());
	}
}
