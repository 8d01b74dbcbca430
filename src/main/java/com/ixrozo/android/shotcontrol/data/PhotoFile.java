/*
 * Tracks a photo file's capture date in a PhotoFileData record it holds, and compares photo files
 * by path. lastModified answers at once from the stored date, the date cache or the file system
 * time, and queues the file on the shared PhotoFileDateLoader. That loader's thread later calls
 * lastModifiedExif, which reads the EXIF DateTime tag, falls back to the file system time, and
 * saves the record to PhotoDateCache. Because PhotoFileDateLoader checks its queue with contains,
 * which uses equals here, two instances with the same path are queued only once.
 */
package com.ixrozo.android.shotcontrol.data;

import android.content.Context;
import android.media.ExifInterface;
import android.util.Log;

import com.ixrozo.android.shotcontrol.ManualCameraActivity;
import com.ixrozo.android.shotcontrol.ShotControlApplication;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class PhotoFile extends File {

	public static final String MANUAL_CAMERA = "ManualCamera";
	/**
	 * Built on first use by getExifDateFromPath and then shared by every call, whatever the path.
	 */
	private static SimpleDateFormat exifDateParser = null;
	
	private PhotoFileData photoFileData;

	public PhotoFile(String path) {
		super(path);
		photoFileData = new PhotoFileData(path);
		photoFileData.path = path;
	}

	public PhotoFile(PhotoFileData data) {
		super(data.path);
		photoFileData = data;
	}

	/**
	 * The context argument is not kept or read; only the path is used.
	 */
	public PhotoFile(File file, Context context) {
		super(file.getPath());
		photoFileData = new PhotoFileData(file.getPath());
	}

	/**
	 * True once photoDate has moved off PHOTO_DATE_UNKNOWN, whether that date came from EXIF, the
	 * cache or the file system.
	 */
	public boolean hasPhotoDate() {
		boolean isDateStored = true;

		if (photoFileData.photoDate == PhotoFileData.PHOTO_DATE_UNKNOWN)
			isDateStored = false;

		return isDateStored;
	}

	public long lastModifiedExif(Context context) {
		long result = -1;

		if (context == null)
			Log.d(MANUAL_CAMERA, "Context is null");

		// A positive cached value is taken as the date and skips the EXIF read entirely.
		result = PhotoDateCache.getDate(getPath());

		if (result > 0) {
			photoFileData.photoDate = result;
		} else {

			// The data held is kept with its sizes and ratios. Only missing data is built, and
			// building from this calls lastModified(), which may queue this file on the shared
			// date loader again.
			if (photoFileData == null)
				photoFileData = new PhotoFileData(this);
			photoFileData.photoDate = getExifDateFromPath(this.getPath());
			if (photoFileData.photoDate > 0) {
				result = photoFileData.photoDate;
				PhotoDateCache.savePhotoFile(photoFileData);
			} else {
				if (photoFileData == null)
					photoFileData = new PhotoFileData(this);
				// With no usable EXIF date the file system time is stored and saved, so the cache
				// still gets a date for this path; File.lastModified gives 0 for a missing file.
				photoFileData.photoDate = super.lastModified();
				PhotoDateCache.savePhotoFile(photoFileData);
				result = super.lastModified();
				ManualCameraActivity.log("Date from lastModified");
			}
		}

		return result;
	}

	/**
	 * Returns the EXIF DateTime as epoch milliseconds, parsed in the device's default time zone,
	 * or -1 when the file can't be opened or the tag is absent or malformed.
	 */
	public static long getExifDateFromPath(String path) {
		long result = -1;

		try {
			ExifInterface exif;
			exif = new ExifInterface(path);
			if (exifDateParser == null)
				exifDateParser = new SimpleDateFormat(
						"yyyy:MM:dd HH:mm:ss");
			try {
				// A missing tag makes getAttribute return null, and parse then throws the
				// NullPointerException caught below.
				result = exifDateParser
						.parse(exif.getAttribute(ExifInterface.TAG_DATETIME))
						.getTime();
			} catch (ParseException e1) {
				ExifInterface exif2;
				// The file is opened a second time only to log the raw tag text that failed to
				// parse.
				exif2 = new ExifInterface(path);
				Log.d(MANUAL_CAMERA, "ERROR Parsed date of "
						+ exif2.getAttribute(ExifInterface.TAG_DATETIME));
			} catch (NullPointerException e1) {
				// no DateTime attribute present
			}

		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	public boolean equals(Object obj) {
		if (obj instanceof PhotoFile) {
			if (this.getPath().equals(((PhotoFile) obj).getPath()))
				return true;
			else
				return false;
		} else
			return false;
	}

	// should never give -1
	public long lastModified() {
		// Order: stored date, then the cache, then the file system time. An EXIF lookup is queued
		// in the background, and it later puts the EXIF date into photoFileData.
		long result = -1;
		if (photoFileData == null)
			photoFileData = new PhotoFileData(this);
		// The literal -1 here is the same value as PHOTO_DATE_UNKNOWN.
		if (photoFileData.photoDate != -1) {
			result = photoFileData.photoDate;
		} else {

			if (ShotControlApplication.photoDateCache != null) {
				result = PhotoDateCache.getDate(this);

				if (result > 0) {
					photoFileData.photoDate = result;
					return result;
				}
			}

			// The shared loader is created lazily here, and loadExifDate starts its thread on
			// first use.
			if (ShotControlApplication.dateLoader == null)
				ShotControlApplication.dateLoader = new PhotoFileDateLoader();

			if (ShotControlApplication.dateLoader != null)
				ShotControlApplication.dateLoader.loadExifDate(this);

			// The quick answer is the file system time; the queued EXIF read may replace it later.
			photoFileData.photoDate = super.lastModified();
			result = photoFileData.photoDate;
		}
		return result;
	}

	/**
	 * Returns the held record; only when none is held is a new one built, and that one is not
	 * stored in the field.
	 */
	public PhotoFileData getPhotoFileData() {
		PhotoFileData photoFileData;
		if (this.photoFileData != null)
			photoFileData = this.photoFileData;
		else
			photoFileData = new PhotoFileData(this);
		return photoFileData;
	}

}
