/*
 * Holds the data kept for one photo path: capture date, file mode, raw size and ratios. It is
 * Serializable so it can be stored, and the PhotoFile back-reference is transient and rebuilt from
 * path when needed. lastModified follows the same order as PhotoFile's: the stored date, then the
 * cache, then the file time with an EXIF read queued. The static helpers derive a photo's status
 * from marker files. A same-named file in the starred directory marks a star, and a file named by
 * the photo's base name in the "unlocks" directory marks it unlocked; setPhotoLock creates or
 * deletes that marker.
 */
package com.ixrozo.android.shotcontrol.data;

import android.util.Log;

import com.ixrozo.android.shotcontrol.ShotControlApplication;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

public class PhotoFileData implements Serializable{

	public static final int PHOTO_DATE_UNKNOWN = -1;
	private static final long serialVersionUID = -6925336814036441754L;
	public long photoDate = PHOTO_DATE_UNKNOWN;
	public int fileMode = -1;
	public int rawWidth = -1;
	public int rawHeight = -1;
	private long rawFileLastModified = -1;
	public float heightRatio = -1;
	public float widthRatio = -1;
	public String path;
	private transient PhotoFile photoFile = null;
	
	/**
	 * Calling photoFile.lastModified() here may read the cache and queue the file on the date
	 * loader while this record is being built.
	 */
	public PhotoFileData(PhotoFile photoFile) {
		super();
		photoDate = photoFile.lastModified();
		path = photoFile.getPath();
	}

	public PhotoFileData(String path) {
		this.photoDate = PhotoFileData.PHOTO_DATE_UNKNOWN;
		this.path = path;
	}

	/**
	 * Two records are equal when their paths match, whatever their dates or sizes.
	 */
	public boolean equals(Object obj) {
		return  ((obj instanceof PhotoFileData) && ((PhotoFileData)obj).path.equals(path));
	}

	// should never give -1
	public long lastModified() {
		long result = -1;

		if (photoDate != PhotoFileData.PHOTO_DATE_UNKNOWN) {
			result = photoDate;
		} else {

			if (ShotControlApplication.photoDateCache != null) {


				result = PhotoDateCache.getDate(path);

				if (result > 0) {
					photoDate = result;
					return result;
				}
			}

			// getPhotoFile must run before the next line, because it is what fills the transient
			// photoFile field that line reads.
			ShotControlApplication.dateLoader.loadExifDate(getPhotoFile());

			photoDate = photoFile.lastModified();
			result = photoDate;
			// The file-time fallback is saved so the cache holds a date for this path even before
			// the EXIF read finishes.
			PhotoDateCache.savePhotoFile(this);
		}
		return result;
	}
	
	/**
	 * After deserialization photoFile is null again, so a new PhotoFile is built from path on
	 * first call; a null path gives null.
	 */
	public PhotoFile getPhotoFile(){
		if (path == null) return null;
		if (photoFile == null)
			photoFile = new PhotoFile(path);
		return photoFile;
	}

	public int getFileMode() {
		return getPhotoStatusMode(getPhotoFile());
	}

	public boolean exists() {
		return getPhotoFile() != null ? getPhotoFile().exists() : false;
	}

	/**
	 * Passing false creates the unlock marker and true deletes it, then FilmRoll is told the
	 * status changed. The marker name is the photo name up to its last dot, so "IMG_1.jpg" maps to
	 * "IMG_1"; a name with no dot makes substring throw StringIndexOutOfBoundsException.
	 */
	public static void setPhotoLock(File photo, boolean locking) {

        if (ShotControlApplication.unlocksDir == null) {
            ShotControlApplication.unlocksDir = new File(FilmRoll.getBasePath(), "unlocks");
        }

        if (!ShotControlApplication.unlocksDir.exists()) {
            ShotControlApplication.unlocksDir.mkdir();
        }

		File unlockFile = new File(ShotControlApplication.unlocksDir, photo.getName().substring(0,
		        photo.getName().lastIndexOf(".")));
		if (!locking) {
			if (!unlockFile.exists()) {
				try {
					unlockFile.createNewFile();
					Log.d(PhotoFile.MANUAL_CAMERA, "Unlocking " + unlockFile.getName());
				}
				catch (IOException e) {e.printStackTrace();}
			} else Log.d(PhotoFile.MANUAL_CAMERA, "Already Unlocked " + unlockFile.getName());
		} else {
			if (unlockFile.exists()) {
				unlockFile.delete();
				Log.d(PhotoFile.MANUAL_CAMERA, "Locking " + unlockFile.getName());
			} else Log.d(PhotoFile.MANUAL_CAMERA, "Already Locked " + unlockFile.getName());
		}
		FilmRoll.notifyPhotoStatusUpdated(photo);
	}

	public static boolean hasStar(File photo) {
		boolean starred = false;
		File starredFile;
		try {
			// A null photo throws on getName and is caught, so the result is false.
			starredFile = new File(ShotControlApplication.starredPath, photo.getName());
		} catch (Exception e) {
			return starred;
		}
		if (starredFile.exists()) {
			starred = true;
		}
		return starred;
	}

	/**
	 * Returns false only when the unlock marker exists, and true otherwise, including for a null
	 * photo.
	 */
	public static boolean hasLock(File photo) {
		boolean unlocked = true;
		if (photo != null) {
			if (ShotControlApplication.unlocksDir == null) {
	            ShotControlApplication.unlocksDir = new File(FilmRoll.getBasePath(), "unlocks");
	        }

	        if (!ShotControlApplication.unlocksDir.exists()) {
	            ShotControlApplication.unlocksDir.mkdir();
	        }

			File unlockedFile = new File(ShotControlApplication.unlocksDir, photo.getName().substring(0,
			        photo.getName().lastIndexOf(".")));
			if (unlockedFile.exists()) {
				unlocked = false;
			}
		}
		return unlocked;
	}

	// 2 = starred, 0 = unlocked, 1 = locked
	public static int getPhotoStatusMode(File photo) {
		// The star is checked first, so a starred photo reports starred whatever its lock marker
		// says.
		return hasStar(photo) ? FilmRoll.FILE_MODE_STARRED : (!hasLock(photo) ? FilmRoll.FILE_MODE_UNLOCKED : FilmRoll.FILE_MODE_LOCKED);
	}
}
