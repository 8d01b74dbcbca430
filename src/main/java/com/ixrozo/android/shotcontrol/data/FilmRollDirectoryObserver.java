package com.ixrozo.android.shotcontrol.data;

import android.os.FileObserver;
import android.util.Log;

import java.io.File;

public class FilmRollDirectoryObserver extends FileObserver {
	private int mode = 0;
	private FilmRoll roll = null;

	public static int MODE_ROLL = 0;
	public static int MODE_STARS = 1;

	public FilmRollDirectoryObserver(int mode, FilmRoll roll) {
		// Only DELETE events are delivered. The watched directory is the roll folder or the star
		// folder, chosen by mode.
		super(getPathForMode(mode,roll), FileObserver.DELETE);
		this.mode = mode;
		this.roll = roll;
		startWatching();
	}

	public static String getPathForMode(int mode,FilmRoll roll) {
		if (mode == MODE_ROLL) {
			return roll.rollImagePath.getPath();
		} else if (mode == MODE_STARS) {
			return roll.getStarImagePath().getPath();
		}
		return null;
	}

	public void onEvent(int event, String path) {
		if (event == FileObserver.DELETE) {
			// The key is the deleted name, lowercased and cut at its first ".jpg". For example,
			// IMG_01.JPG gives img_01. A name without ".jpg" is no photo and is passed over.
			int idx = path.toLowerCase().indexOf(".jpg");
			if (idx < 0)
				return;
			String searchName = path.substring(0, idx).toLowerCase();
			Log.d("ManualCamera", "Observer detected file delete " + path
					+ " searchName: " + searchName);
			try {
				String[] cacheFileList = FilmRoll.cacheDir.list();
				for (String image : cacheFileList) {
					File f = new File(FilmRoll.cacheDir, image);
					// The match is case-sensitive against the lowercased key. Every cache file
					// whose name contains the key is removed.
					if (f.getName().contains(searchName)) {
						// delete file
						Log.d("ManualCamera", "Deleting cache file " + f.getPath());
						f.delete();
						if (!f.exists()) {
							Log.d("ManualCamera", "Deleted cache file " + f.getPath());
						}
					}
				}
				// The event names the file relative to the watched folder. A delete made by
				// deletePhoto itself finds the photo already gone from the roll.
				File deleted = new File(getPathForMode(mode, roll), path);
				if (mode == MODE_ROLL && roll.contains(deleted)) {
					roll.deletePhoto(deleted);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void updatePath() {
		stopWatching();
	}

}
