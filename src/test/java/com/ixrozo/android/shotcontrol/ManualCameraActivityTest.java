package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.ixrozo.android.shotcontrol.host.ShotControlStart;
import com.ixrozo.android.shotcontrol.host.StandInCamera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ManualCameraActivityTest {

	@Test
	public void screenOpensWithTheCameraPreviewingAndTheControlsAndRollBound() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();

		StandInCamera camera = ShotControlStart.camera(activity);
		assertTrue(camera.isPreviewing());
		assertEquals(0, camera.getCameraId());
		assertEquals("1600x1200", activity.preview.getPictureSizeString());
		assertEquals("1.9MP", ((TextView) activity.findViewById(R.id.sizeButton)).getText().toString());
		// Each settings entry carries its control number as id and shows the camera's value.
		assertEquals("auto", settingValue(activity, 2));
		assertEquals("none", settingValue(activity, 5));
		assertEquals("1600x1200", settingValue(activity, 6));
		assertSame(activity.roll, ((ShotControlApplication) activity.getApplication()).getFilmRoll());
		assertSame(activity.fra, activity.smallRollGallery.getAdapter());
	}

	private static String settingValue(ManualCameraActivity activity, int control) {
		return ((TextView) activity.horzSettingsLayout.findViewById(control)
				.findViewById(R.id.control_twoline_line2_textview)).getText().toString();
	}
}
