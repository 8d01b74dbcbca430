/*
 * Checks that a change of storage configuration from 0 to 1 moves both the roll and the starred
 * copies between the app's base folder and DCIM. Startup under configuration 0 must also pull in a
 * photo left in DCIM's roll folder. The second half stores prefStorageConfig as 1 and calls
 * updateStorageLocations, migrateRollPath and migrateStarPath in that order. It then checks
 * folders, counts, pixel colours and stars.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StorageMigrationTest {

	/**
	 * Each photo is one solid colour, so a later decode shows which of two same-named files
	 * survived.
	 */
	static File jpeg(File folder, String name, int color) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		File photo = new File(folder, name);
		FileOutputStream out = new FileOutputStream(photo);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return photo;
	}

	@Test
	public void changedConfigurationMovesRollAndStarsToTheOtherLocation() throws Exception {
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		File rollFolder = new File(FilmRoll.getBasePath(), "roll/Roll - Shot Control");
		File starFolder = new File(dcim, "Stars - Shot Control");
		// one photo still lies where configuration 1 kept the roll, and moves in at startup
		File otherRollFolder = new File(dcim, "Roll - Shot Control");
		assertTrue(rollFolder.mkdirs() && starFolder.mkdirs() && otherRollFolder.mkdirs());
		jpeg(otherRollFolder, "1000.jpg", Color.BLUE);
		File starred = jpeg(rollFolder, "2000.jpg", Color.RED);
		// The star is made by placing a same-named copy of the roll photo in the star folder.
		Utils.copyFile(starred, new File(starFolder, "2000.jpg"));
		FilmRollInterface roll = app.getFilmRoll();
		while (roll.isLoading())
			Thread.sleep(20);
		// configuration 0: the roll under shotcontrol, the stars in DCIM
		assertEquals(rollFolder, roll.getRollImagePath());
		assertEquals(starFolder, roll.getStarImagePath());
		assertEquals(rollFolder, ShotControlApplication.rollPath);
		// The DCIM roll folder is gone once its photo moved in, which is why the roll holds 2
		// photos.
		assertFalse(otherRollFolder.exists());
		assertEquals(2, roll.getCount());

		// configuration 1 puts the roll in DCIM, where an older copy of one photo already lies
		File newRollFolder = new File(dcim, "Roll - Shot Control");
		assertTrue(newRollFolder.mkdirs());
		// A green 1000.jpg in the new roll folder collides with the roll's blue 1000.jpg.
		jpeg(newRollFolder, "1000.jpg", Color.GREEN);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("prefStorageConfig", "1").commit();
		// what ManualCameraActivity.onResume runs when the configuration has changed
		roll.updateStorageLocations();
		roll.migrateRollPath();
		roll.migrateStarPath();

		File newStarFolder = new File(FilmRoll.getBasePath(), "roll/Stars - Shot Control");
		assertEquals(newRollFolder, roll.getRollImagePath());
		assertEquals(newStarFolder, roll.getStarImagePath());
		assertFalse(rollFolder.exists());
		assertFalse(starFolder.exists());
		// Only two files remain after the move, so the collision left no extra copy.
		assertEquals(2, newRollFolder.list().length);
		assertEquals(2, roll.getCount());
		for (int i = 0; i < roll.getCount(); i++) {
			File photo = roll.getImageAt(i);
			assertEquals(newRollFolder, photo.getParentFile());
			Bitmap read = BitmapFactory.decodeStream(new FileInputStream(photo));
			int pixel = read.getPixel(10, 10);
			// the roll's own photo replaced the older copy
			assertTrue(photo.getName().equals("1000.jpg") ? Color.blue(pixel) > 200 : Color.red(pixel) > 200);
			// After the move only 2000.jpg still reports a star, and its copy sits in the new star
			// folder.
			assertEquals(photo.getName().equals("2000.jpg"), PhotoFileData.hasStar(photo));
		}
		assertTrue(new File(newStarFolder, "2000.jpg").exists());
	}
}
