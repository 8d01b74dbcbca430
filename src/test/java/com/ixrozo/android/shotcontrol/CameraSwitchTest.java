/*
 * Robolectric tests that switch the camera screen between cameras and between right-hand and
 * left-hand layouts, checking each change and what the next open shows. Each change must finish
 * the activity and start a new one. The tests share helpers from CameraControlsTest, such as
 * prefs, tap, key, selector and params. Every screen is opened through ShotControlStart, so the
 * checks after a change run on the new instance. assertRelaunched checks both halves of a restart:
 * the old instance is finishing, and the next started intent names ManualCameraActivity.
 */
package com.ixrozo.android.shotcontrol;

import static com.ixrozo.android.shotcontrol.CameraControlsTest.cameraPrefs;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.draw;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.key;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.params;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.prefs;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.selector;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.tap;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixrozo.android.shotcontrol.host.ShotControlStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** Switching camera and hand: the activity starts again and opens what was chosen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CameraSwitchTest {

	@Test
	public void switchCameraOpensTheFrontCameraWithItsOwnValuesAndBack() throws Exception {
		// The key functions are stored before the first open so the screen reads them. The
		// front-camera checks below press these keys and expect exposure to move on volume up
		// while zoom stays 0 on volume down.
		prefs().putString("btnVolumeUpFunction", "3").putString("btnVolumeDownFunction", "1").commit();
		ManualCameraActivity back = ShotControlStart.open();
		back.showMenu(back.findViewById(R.id.buttonPrefs));
		// Item 0 of the menu dialog is the camera switch; the default of 0 in the read below
		// differs from the expected 1, so a missing key cannot pass.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertRelaunched(back);
		assertEquals(1, cameraPrefs(back).getInt("currentCameraNum", 0));

		ManualCameraActivity front = ShotControlStart.open();
		// The reopened screen is bound to camera 1, which shows the saved number is read on open.
		assertEquals(1, ShotControlStart.camera(front).getCameraId());
		// The front camera has no scenes, one focus mode, no flash, no zoom and -2..2 exposure.
		assertNull(front.horzSettingsLayout.findViewById(3));
		tap(front, front.findViewById(R.id.whiteBalanceButton));
		assertEquals("[Auto]*, Incandescent, Daylight", selector(front));
		tap(front, front.findViewById(R.id.focusButton));
		assertEquals("[Fixed]*", selector(front));
		tap(front, front.findViewById(R.id.controlsFlashButton));
		assertEquals("No Flash Available", selector(front));
		// The key is pressed more times than the top of -2..2 needs from 0, so the value must stop
		// at the camera's maximum of 2.
		for (int i = 0; i < 3; i++) {
			key(front, KeyEvent.KEYCODE_VOLUME_UP);
		}
		assertEquals(2, params(front).getExposureCompensation());
		// With no zoom the key is still consumed, returning true, and the zoom stays 0.
		assertTrue(key(front, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(0, params(front).getZoom());

		front.findViewById(R.id.switchCameraIcon).performClick();
		assertRelaunched(front);
		// The default of 1 differs from the expected 0, so only a saved switch back passes.
		assertEquals(0, cameraPrefs(front).getInt("currentCameraNum", 1));
		assertEquals(0, ShotControlStart.camera(ShotControlStart.open()).getCameraId());
	}

	@Test
	public void leftHandPreferenceRestartsWithTheLeftHandLayout() throws Exception {
		ManualCameraActivity right = ShotControlStart.open();
		// In the right-hand layout the control frame sits away from the left edge.
		assertTrue(right.findViewById(R.id.viewFinderControlFrame).getLeft() > 0);
		prefs().putBoolean("prefLeftControls", true).commit();
		// The preference is written before the pause, and the restart only follows the pause and
		// resume pair, as when coming back from the settings screen.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(right);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(right);
		assertRelaunched(right);

		ManualCameraActivity left = ShotControlStart.open();
		// The new instance must not restart itself again once it sees the left-hand setting.
		assertFalse(left.isFinishing());
		assertEquals(0, left.findViewById(R.id.viewFinderControlFrame).getLeft());
		assertEquals(left.getWindow().getDecorView().getWidth(), left.findViewById(R.id.largeDisplayFrame).getRight());
		// The zoom meter, on the viewfinder's left, takes its touch; the exposure bar is on the right.
		draw(left);
		int middle = left.viewFinder.getHeight() / 2;
		// A tap at x = 30 lands in the left strip: zoom becomes 5 and exposure stays 0.
		touch(left, left.viewFinder, MotionEvent.ACTION_DOWN, 30, middle);
		touch(left, left.viewFinder, MotionEvent.ACTION_UP, 30, middle);
		assertEquals(5, params(left).getZoom());
		assertEquals(0, params(left).getExposureCompensation());
	}

	private static void assertRelaunched(ManualCameraActivity a) {
		assertTrue(a.isFinishing());
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(ManualCameraActivity.class.getName(), next.getComponent().getClassName());
	}
}
