/*
 * Declares what a roll of photos must offer the rest of the app: turning captured image bytes into
 * saved files, counts of all and starred photos, stepping through files by index or relative to a
 * given file, a filter between all and starred views, changing storage locations, and deleting
 * photos one at a time or in lists. Callers learn of roll changes through listeners registered
 * with the add, remove and set methods. They check whether work is still running through the
 * loading and saving queries.
 */
package com.ixrozo.android.shotcontrol.data;

import com.ixrozo.android.shotcontrol.viewfinder.CameraController;

import java.io.File;
import java.util.List;

public interface FilmRollInterface {

	/**
	 * Takes the raw bytes of a capture together with the camera controller and returns the
	 * resulting file.
	 */
	public File processPhoto(final byte[] data, CameraController cameraController);
	
	public boolean isProcessing();

	public File savePhoto(final byte[] data);

	public boolean savingPhoto();

	public int getCount();

	public int getStarCount();

	public void addFilmRollListener(RollUpdateListener listener);

	public void removeFilmRollListener(RollUpdateListener listener);
	
	public abstract long lastModified();

	public int getScreenWidth();

	public int getScreenHeight();
	
	public File getImageLast();
	
	public boolean isSavingPhoto();
	
	public int getLoadingPhoto();
	
	public int getPrefStorageConfig();
	
	public String getExifModel();

	public String getExifMake();
	
	public int getSharedRollPosition();
	
	public void setSharedRollPosition(int index);
	
	public int getFilePosition(File f);
	
	public File getRollImagePath();
	
	public File getImageAfter();
	
	public File getImageBefore();
	
	public File getImageAfter(File f);
	
	public File getImageBefore(File f);
	
	public File getImageAt(int i);
	
	public File getStarImageAt(int i);
	
	public void setRollUpdateListener(RollUpdateListener listener);
	
	public boolean isLoading();
	
	public void migrateStarPath();

	public void migrateRollPath();
	
	public int getFilterMode();
	
	public void setFilterMode(int filterMode);
	
	public File getStarImagePath();
	
	public void updateStorageLocations();
	
	public void updateOldRollNames();
	
	public int getLoadPercent();
	
	public File getSharedRollPositionFile();
	
	public int getStarPositionOf(File f);
	
	public File getStarFileClosestTo(File f);

	public void deletePhoto(File file);
	
	public void deleteMediaStoreRecord(File file);
	
	public void deletePhotosInList(List<File> fileList);
	
	public List<File> getAllUnlockedFiled();
	
	/**
	 * Interface fields are implicitly public, static and final, so these can be read as
	 * FilmRollInterface.FILTER_MODE_ALL without an instance.
	 */
	public static final int FILTER_MODE_ALL = 0;
	public static final int FILTER_MODE_STARS = 1;
}
