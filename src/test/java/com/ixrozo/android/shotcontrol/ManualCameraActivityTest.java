/*
 * Checks the camera screen as it opens: the camera is previewing, the picture size is shown, the
 * settings entries hold the camera's values, and the roll and gallery adapter are shared. A second
 * test checks that tapping the thumbnail while FilmRoll.savingPhoto is set shows a waiting toast
 * and opens Touch only once saving ends.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.host.ShotControlStart;
import com.ixrozo.android.shotcontrol.host.StandInCamera;
import com.ixrozo.android.shotcontrol.touch.Touch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ManualCameraActivityTest {

	@Test
	public void screenOpensWithTheCameraPreviewingAndTheControlsAndRollBound() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();

		StandInCamera camera = ShotControlStart.camera(activity);
		assertTrue(camera.isPreviewing());
		assertEquals(0, camera.getCameraId());
		// A 1600x1200 size is 1,920,000 pixels, which the size button shows as 1.9MP.
		assertEquals("1600x1200", activity.preview.getPictureSizeString());
		assertEquals("1.9MP", ((TextView) activity.findViewById(R.id.sizeButton)).getText().toString());
		// Each settings entry carries its control number as id and shows the camera's value.
		assertEquals("auto", settingValue(activity, 2));
		assertEquals("none", settingValue(activity, 5));
		assertEquals("1600x1200", settingValue(activity, 6));
		// The screen uses the application's single roll, not its own copy.
		assertSame(activity.roll, ((ShotControlApplication) activity.getApplication()).getFilmRoll());
		assertSame(activity.fra, activity.smallRollGallery.getAdapter());
	}

	@Test
	public void aTapOnTheThumbnailWhileAPhotoSavesWaitsThenShowsThePhoto() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();
		// While savingPhoto is set the tap has to wait. It is cleared 300 ms later, and the start
		// of Touch must follow.
		FilmRoll.savingPhoto = true;
		activity.mediumImageView.performClick();
		Thread.sleep(300);
		FilmRoll.savingPhoto = false;
		Intent started = null;
		// The test polls for up to 50 × 100 ms, idling the main looper each time so the posted
		// start can run.
		for (int i = 0; i < 50 && started == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			started = shadowOf(activity).getNextStartedActivity();
		}
		assertEquals("Waiting For Photo To Save...", ShadowToast.getTextOfLatestToast());
		assertEquals(Touch.class.getName(), started.getComponent().getClassName());
	}

	/**
	 * Finds the settings entry whose id is the control number, then reads its second text line.
	 */
	private static String settingValue(ManualCameraActivity activity, int control) {
		return ((TextView) activity.horzSettingsLayout.findViewById(control)
				.findViewById(R.id.control_twoline_line2_textview)).getText().toString();
	}
}
