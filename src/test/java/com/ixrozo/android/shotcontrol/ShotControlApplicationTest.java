/*
 * Checks that the application Robolectric creates from the manifest builds a film roll that finds
 * a JPEG already lying in the roll folder. One 64 by 48 blue JPEG is written, the roll is fetched
 * from the application, and once loading ends it must hold exactly that file at position 0.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.robolectric.RuntimeEnvironment;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShotControlApplicationTest {

	@Test
	public void applicationFromManifestListsAJpegInTheRollFolder() throws Exception {
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		File rollFolder = new File(FilmRoll.getBasePath(), "roll/Roll - Shot Control");
		// mkdirs returns true only if the folder did not exist yet, so a leftover folder fails
		// here.
		assertTrue(rollFolder.mkdirs());
		File photo = new File(rollFolder, "1000.jpg");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();

		FilmRollInterface roll = app.getFilmRoll();
		// The roll loads in the background; the loop has no time limit, so a load that never ends
		// hangs the test.
		while (roll.isLoading()) {
			Thread.sleep(20);
		}
		assertEquals(1, roll.getCount());
		assertEquals(photo.getPath(), roll.getImageAt(0).getPath());
	}
}
