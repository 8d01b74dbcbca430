/*
 * Drives focus three ways on the camera screen, through the StandInCamera's focus counter: the
 * focus button, the focus key, and volume up set to function 7. Function 7 focuses and then
 * shoots, and that shot is checked through its effect on the AudioManager.
 */
package com.ixrozo.android.shotcontrol;

import static com.ixrozo.android.shotcontrol.CameraControlsTest.key;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.prefs;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.selector;
import static com.ixrozo.android.shotcontrol.CameraControlsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.ixrozo.android.shotcontrol.host.ShotControlStart;
import com.ixrozo.android.shotcontrol.host.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Focus, and the shot that follows focus-and-shoot. Alone in its class: the test ends when the
 * shot is taken, and the photo then goes on into the roll, whose state later tests would share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FocusAndShootTest {

	@Test
	public void focusFromTheButtonsTheKeyAndFocusAndShoot() throws Exception {
		// Function 7 is stored before the open so the screen binds it to volume up.
		prefs().putString("btnVolumeUpFunction", "7").commit();
		ManualCameraActivity a = ShotControlStart.open();
		StandInCamera camera = ShotControlStart.camera(a);
		tap(a, a.findViewById(R.id.focusButton));
		// A tap on the focus button both runs one focus and opens the focus-mode selector.
		assertEquals(1, camera.focusCount);
		assertEquals("[Auto]*, Infinity, Macro, Continuous-picture", selector(a));
		key(a, KeyEvent.KEYCODE_FOCUS);
		assertEquals(2, camera.focusCount);
		AudioManager audio = (AudioManager) a.getSystemService(AudioManager.class);
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		a.onKeyUp(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		// Work the key posts to the main looper must run before the focus count is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, camera.focusCount);
		// The shot after the focus mutes the system shutter sound (prefMuteSystemShutter, on by default).
		for (int i = 0; i < 60 && audio.getRingerMode() != AudioManager.RINGER_MODE_SILENT; i++) {
			Thread.sleep(50);
		}
		assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}
}
