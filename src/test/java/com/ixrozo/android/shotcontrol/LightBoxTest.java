package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.GridImageHolderView;
import com.ixrozo.android.shotcontrol.touch.Touch;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LightBoxTest {

	@Test
	public void showsAllAndStarredGridsSwitchesTabsAndOpensTouchOnATappedCell() throws Exception {
		File[] photos = TestRoll.load(3);
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		FilmRollInterface roll = app.getFilmRoll();
		FilmRoll.addStar(photos[2], app);

		SwipeyTabsSampleActivity box = Robolectric.buildActivity(SwipeyTabsSampleActivity.class).setup().get();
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
		assertTrue(TestRoll.near(TestRoll.colour(2), TestRoll.shownColour((GridImageHolderView) starred.getChildAt(0))));

		tabs.getChildAt(1).performClick();
		// The pager scrolls to the page over the display's next frames.
		View root = box.getWindow().getDecorView();
		Canvas display = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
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
		assertEquals(2, roll.getSharedRollPosition());
		assertEquals(FilmRoll.FILTER_MODE_STARS, roll.getFilterMode());
	}
}
