/*
 * Drives the roll and stars folder pickers end to end and checks that the film roll follows each
 * choice. It starts from a stored custom stars path and loads a five-photo roll with two stars. It
 * then browses through the pickers' list rows and buttons: going up, being refused for nesting one
 * folder in the other, selecting and cancelling. After each accepted choice it waits for the old
 * folder to disappear and checks photos and stars with assertRoll. Finally it recreates the state
 * of a new process, reloads the roll and expects the same folders and contents.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;
import com.ixrozo.android.shotcontrol.storageconfiguration.StorageRollConfigurationActivity;
import com.ixrozo.android.shotcontrol.storageconfiguration.StorageStarsConfigurationActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoragePickerTest {

	/**
	 * Reads the row labels from the list adapter, in adapter order, so asserts can compare a whole
	 * listing.
	 */
	private static List<String> rows(Activity picker) {
		ListView list = (ListView) picker.findViewById(R.id.storageConfigurationSelectList);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add((String) list.getAdapter().getItem(i));
		return rows;
	}

	/**
	 * Clicks a row by its label, passing the label's index as both position and id and no view.
	 */
	private static void tap(Activity picker, String row) {
		ListView list = (ListView) picker.findViewById(R.id.storageConfigurationSelectList);
		int i = rows(picker).indexOf(row);
		list.performItemClick(null, i, i);
	}

	private static String path(Activity picker) {
		return ((TextView) picker.findViewById(R.id.storageConfigurationPathTextView)).getText().toString();
	}

	private static void click(Activity picker, int button) {
		picker.findViewById(button).performClick();
	}

	@Test
	public void pickersBrowseRefuseSelectAndCancelAndTheRollUsesTheChosenFolder() throws Exception {
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		File rollBase = new File(FilmRoll.getBasePath(), "roll");
		File stars = new File(rollBase, "Starred");
		// a stars folder chosen earlier, next to the roll
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(ShotControlApplication.CUSTOM_STARS_PATH_KEY, stars.getPath()).commit();
		File[] p = TestRoll.load(5);
		FilmRollInterface roll = app.getFilmRoll();
		assertEquals(stars, roll.getStarImagePath());
		FilmRoll.addStar(p[1], app);
		FilmRoll.addStar(p[3], app);
		File picked = new File(rollBase, "Picked");
		// The .thumbnails folder is created so the listing below shows it is left out.
		assertTrue(picked.mkdir() && new File(rollBase, ".thumbnails").mkdir());

		Activity rollPicker = Robolectric.buildActivity(StorageRollConfigurationActivity.class).setup().get();
		assertEquals("Select Roll Directory...",
				((TextView) rollPicker.findViewById(R.id.storageConfigurationHeadingTextView)).getText().toString());
		assertEquals(roll.getRollImagePath().getPath(), path(rollPicker));
		// Inside the current roll folder only the parent entry is listed, as the folder has no
		// subfolders.
		assertEquals(Arrays.asList(".."), rows(rollPicker));
		tap(rollPicker, "..");
		// Going up shows a toast, and the path text follows the folder being browsed.
		assertEquals("Loading roll", ShadowToast.getTextOfLatestToast());
		assertEquals(rollBase.getPath(), path(rollPicker));
		// The expected order puts cache before Picked, so after .. the rows are in
		// case-insensitive order.
		assertEquals(Arrays.asList("..", "cache", "Picked", "Roll - Shot Control", "Starred"), rows(rollPicker));
		tap(rollPicker, "Starred");
		click(rollPicker, R.id.storageConfigurationSelectDirectoryButton);
		// Choosing the stars folder as roll folder is refused with a toast and the picker stays
		// open.
		assertEquals("Roll Directory Not Allowed In Stars Directory", ShadowToast.getTextOfLatestToast());
		assertFalse(rollPicker.isFinishing());
		tap(rollPicker, "..");
		tap(rollPicker, "Picked");
		click(rollPicker, R.id.storageConfigurationSelectDirectoryButton);
		assertEquals("Selected:\nPicked", ShadowToast.getTextOfLatestToast());
		// Accepting Picked closes the picker and at once switches both the roll and
		// ShotControlApplication.rollPath.
		assertTrue(rollPicker.isFinishing());
		assertEquals(picked, roll.getRollImagePath());
		assertEquals(picked, ShotControlApplication.rollPath);
		// The roll's photos move into the picked folder, and the emptied folder goes.
		File rollFolder = p[0].getParentFile();
		// The photos move in the background; this polls up to 100 times at 50 ms, about 5 seconds,
		// for the old folder to go.
		for (int i = 0; i < 100 && rollFolder.exists(); i++)
			Thread.sleep(50);
		assertFalse(rollFolder.exists());
		assertRoll(roll, picked, 5);
		// A newly saved photo lands in the picked folder and becomes the sixth, which is why later
		// counts are 6.
		assertEquals(picked, roll.savePhoto(new byte[] { 1 }).getParentFile());

		Activity starsPicker = Robolectric.buildActivity(StorageStarsConfigurationActivity.class).setup().get();
		assertEquals(stars.getPath(), path(starsPicker));
		tap(starsPicker, "..");
		tap(starsPicker, "Picked");
		click(starsPicker, R.id.storageConfigurationSelectDirectoryButton);
		// Picked is now the roll folder, so it is refused as stars folder.
		assertEquals("Star Directory Not Allowed In Roll Directory", ShadowToast.getTextOfLatestToast());
		assertFalse(starsPicker.isFinishing());
		click(starsPicker, R.id.storageConfigurationCancelButton);
		assertTrue(starsPicker.isFinishing());
		// Cancel closes the picker and leaves the stars path as it was.
		assertEquals(stars, roll.getStarImagePath());

		// Another stars folder: the stars move into it.
		File chosenStars = new File(rollBase, "Chosen Stars");
		assertTrue(chosenStars.mkdir());
		starsPicker = Robolectric.buildActivity(StorageStarsConfigurationActivity.class).setup().get();
		tap(starsPicker, "..");
		tap(starsPicker, "Chosen Stars");
		click(starsPicker, R.id.storageConfigurationSelectDirectoryButton);
		assertEquals(chosenStars, roll.getStarImagePath());
		// As with the roll, the stars move in the background and the emptied folder is awaited for
		// up to about 5 seconds.
		for (int i = 0; i < 100 && stars.exists(); i++)
			Thread.sleep(50);
		assertFalse(stars.exists());
		// The two starred copies now lie in the chosen folder.
		assertEquals(2, chosenStars.list().length);
		assertRoll(roll, picked, 6);

		// After a restart the roll reads all its photos, with their stars, from the picked folders.
		// A new process starts with an empty stars list and a roll still loading.
		((FilmRoll) roll).getStarFilesList().clear();
		// FilmRoll's isLoading is static, hence set through reflection with a null target; with
		// the star list emptied and app.filmRoll null, getFilmRoll must rebuild the roll from the
		// stored paths.
		Field loading = FilmRoll.class.getDeclaredField("isLoading");
		loading.setAccessible(true);
		loading.set(null, true);
		app.filmRoll = null;
		roll = app.getFilmRoll();
		while (roll.isLoading())
			Thread.sleep(20);
		assertEquals(chosenStars, roll.getStarImagePath());
		assertRoll(roll, picked, 6);
	}

	/** The roll holds count photos, all in the folder, with the stars of TestRoll's photos 1 and 3 listed there. */
	private static void assertRoll(FilmRollInterface roll, File folder, int count) {
		assertEquals(count, roll.getCount());
		int starred = 0;
		for (int i = 0; i < count; i++) {
			File photo = roll.getImageAt(i);
			assertEquals(folder, photo.getParentFile());
			assertTrue(photo.canRead());
			if (PhotoFileData.hasStar(photo))
				starred++;
		}
		// Exactly two roll photos report a star, and the roll lists exactly two star images.
		assertEquals(2, starred);
		assertEquals(2, roll.getStarCount());
		// The star images are expected among the roll's own files in folder, not among the copies
		// in the stars folder.
		for (int i = 0; i < 2; i++)
			assertEquals(folder, roll.getStarImageAt(i).getParentFile());
	}
}
