/*
 * Loads a five-photo roll and walks FilmRoll through its ordering, neighbour lookups, lock and
 * star status, the closest-star search, star filtering and deletions. The roll is a single shared
 * instance obtained from the application, so every step builds on the state left by the one
 * before. Shared positions are indexes into the whole roll even in star mode, and the test tracks
 * how deletions before and after the selection move them.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The roll's rules. One roll per JVM, as the roll lives in static fields, so one test. */
@RunWith(RobolectricTestRunner.class)
public class FilmRollTest {

	@Test
	public void ordersNewestFirstStepsWithinTheFilterFindsTheClosestStarAndForgetsDeletedPhotos() throws Exception {
		// TestRoll.load returns the photos in the order the roll must show them, so p[i] is
		// expected at index i.
		File[] p = TestRoll.load(5);
		ShotControlApplication app = (ShotControlApplication) RuntimeEnvironment.getApplication();
		FilmRoll roll = (FilmRoll) app.getFilmRoll();

		// Newest first, whatever the names say.
		for (int i = 0; i < p.length; i++)
			assertEquals(p[i], roll.getImageAt(i));

		// Neighbours in the whole roll, and none past either end.
		roll.setSharedRollPosition(0);
		assertNull(roll.getImageBefore());
		assertEquals(p[1], roll.getImageAfter());
		roll.setSharedRollPosition(4);
		assertEquals(p[3], roll.getImageBefore());
		assertNull(roll.getImageAfter());
		// The forms that take a file look around that photo, not around the shared position, which
		// is still 4 here.
		assertEquals(p[1], roll.getImageBefore(p[2]));
		assertEquals(p[3], roll.getImageAfter(p[2]));
		assertNull(roll.getImageAfter(p[4]));
		assertTrue(roll.contains(p[2]));

		// A star outranks the lock; the lock alone is unlocked or locked.
		PhotoFileData.setPhotoLock(p[1], false);
		assertEquals(FilmRoll.FILE_MODE_UNLOCKED, PhotoFileData.getPhotoStatusMode(p[1]));
		PhotoFileData.setPhotoLock(p[1], true);
		assertEquals(FilmRoll.FILE_MODE_LOCKED, PhotoFileData.getPhotoStatusMode(p[1]));
		FilmRoll.addStar(p[3], app);
		assertEquals(FilmRoll.FILE_MODE_STARRED, PhotoFileData.getPhotoStatusMode(p[3]));

		// The closest star, looking both ways.
		assertEquals(p[3], roll.getStarFileClosestTo(p[1]));
		FilmRoll.addStar(p[0], app);
		// After p[0] is starred, p[1] is one step from p[0] and two from p[3], so p[0] wins; p[2]
		// is one step from p[3], so p[3] wins.
		assertEquals(p[0], roll.getStarFileClosestTo(p[1]));
		assertEquals(p[3], roll.getStarFileClosestTo(p[2]));

		// In star mode the neighbours are the next stars, newest first.
		roll.setFilterMode(FilmRoll.FILTER_MODE_STARS);
		assertEquals(p[0], roll.getStarImageAt(0));
		roll.setSharedRollPosition(0);
		assertEquals(p[3], roll.getImageAfter());
		// Index 3 is p[3] in the whole roll; in star mode the star before it is p[0], and there is
		// none after it.
		roll.setSharedRollPosition(3);
		assertEquals(p[0], roll.getImageBefore());
		assertNull(roll.getImageAfter());
		assertEquals(p[3], roll.getImageAfter(p[0]));

		// A deleted photo leaves the roll and, starred, the stars; a selection before it stays.
		roll.setFilterMode(FilmRoll.FILTER_MODE_ALL);
		// The selection is on p[1], at index 1. Deleting p[3], which comes after it, leaves the
		// position at 1, and only p[0] remains starred.
		roll.setSharedRollPosition(1);
		roll.deletePhoto(p[3]);
		assertFalse(p[3].exists());
		assertFalse(roll.contains(p[3]));
		assertEquals(4, roll.getCount());
		assertEquals(1, roll.getStarCount());
		assertEquals(1, roll.getSharedRollPosition());

		// A photo deleted by another app leaves the roll too, through the folder's watcher, also
		// after another file went from the folder.
		File note = new File(p[4].getParentFile(), "note.txt");
		assertTrue(note.createNewFile() && note.delete());
		assertTrue(p[4].delete());
		// The folder watcher reports asynchronously, so the test polls for up to 100 × 50 ms = 5
		// s.
		for (int i = 0; i < 100 && roll.contains(p[4]); i++)
			Thread.sleep(50);
		assertFalse(roll.contains(p[4]));
		// The roll is now p[0], p[1] and p[2]; position 1 still points at p[1].
		assertEquals(3, roll.getCount());
		assertEquals(1, roll.getSharedRollPosition());

		// A photo deleted before the selection moves it back with its photo.
		roll.deletePhoto(p[0]);
		// Deleting p[0], at index 0 before the selection, moves the position from 1 to 0, which is
		// still p[1].
		assertEquals(0, roll.getSharedRollPosition());
		assertEquals(p[1], roll.getImageAt(roll.getSharedRollPosition()));
	}
}
