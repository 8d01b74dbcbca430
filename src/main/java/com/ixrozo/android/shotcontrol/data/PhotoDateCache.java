/*
 * Keeps a map from file path to PhotoFileData in static fields, so every instance shares one
 * cache. The first construction stores the Context and reads the map from an app-private file with
 * Java serialization; until then context is null and lookups return -1 or null. savePhotoFile puts
 * an entry and asks writeDateCache3 for a background write. That write waits until three seconds
 * pass with no add, then rewrites the whole file. Lookups count hits and misses as they go.
 */
package com.ixrozo.android.shotcontrol.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.StreamCorruptedException;
import java.util.ConcurrentModificationException;
import java.util.HashMap;

public class PhotoDateCache {
	private static final String DATE_CACHE_V2_FILENAME = "dateCache";
	private static final String DATE_CACHE = "datacache-v3";
	private static final String SAVED_DATE_CACHE_OF_SIZE = "Saved dateCache (v3) of size ";
	private static final String DEBUG_KEY = "ManualCamera";

	/**
	 * Also marks whether an instance has been built: getDate and getData answer -1 or null while
	 * it is null.
	 */
	private static Context context = null;
	private static boolean needsSave = false;
	private static long lastSave = -1;
	private static long lastAdd = -1;
	public static volatile boolean isSaving = false;
	/**
	 * Because this is static, only the first instance reads the file; later ones keep the map
	 * already in memory, and writes are refused until it is set.
	 */
	private static boolean isLoaded = false;
	
	private static HashMap<String, PhotoFileData> dateCache3 = null;
	private static long cacheHit = 0;
	private static long cacheMiss = 0;
	
	public PhotoDateCache(Context ctx) {
		Log.d(DEBUG_KEY,"Loading date cache object...(v3)");
		context = ctx;
		readDataCacheFile3();
		// Reached only if the read left the map null; every caught read failure has already
		// installed an empty map.
		if (dateCache3 == null)
			dateCache3 = new HashMap<String, PhotoFileData>();
	}
	public int size() {
		return dateCache3.size();
	}
	
	public static void savePhotoFile(PhotoFileData pf) {
		// Nothing is stored before an instance has built the map, and entries with no path are
		// passed over; a new entry for an existing path replaces the old one.
		if (pf != null && pf.path != null && dateCache3 != null)
			try {
				dateCache3.put(pf.path, pf);
				lastAdd = System.currentTimeMillis();
				needsSave = true;
				writeDateCache3();
			} catch (Exception e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * f must not be null, since its path is the map key.
	 */
	public static long getDate(File f) {
		if (context == null)
			return -1;
		return getDate(f.getPath());
	}
	public static PhotoFileData getData(String path) {
		if (context == null)
			return null;
		PhotoFileData data = dateCache3.get(path);
		if (data != null) {
			cacheHit++;
		} else {
			cacheMiss++;
		}
		return data;
	}
	public static long getDate(String path) {
		if (context == null)
			return -1;
		if (path != null && dateCache3 != null) {
			PhotoFileData tmpDate = dateCache3.get(path);
			// An entry whose photoDate is 0 or negative counts as a miss and gives -1, the same
			// result as no entry.
			if (tmpDate != null && tmpDate.photoDate > 0) {
				cacheHit++;
				return tmpDate.photoDate;
			} else {
				cacheMiss++;
				return -1;
			}
		}
		return -1;
	}
	
	private static long getTimeSinceAdd() {
		return System.currentTimeMillis()-lastAdd;
	}
	
	private static synchronized void writeDateCache3() {
		// A write is refused before the first load has finished and while a writer thread is
		// running.
		if (dateCache3 == null || !isLoaded || isSaving)
			return;
		
		// if we haven't made any changes since lastSave then don't write again
		if (!needsSave)
			return;

		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				// Sleeps in 3-second steps until three seconds pass with no add. With adds at 0 ms
				// and 2000 ms, only 1000 ms have passed at the 3000 ms check, so the write happens
				// after waking at 6000 ms.
				while (getTimeSinceAdd()<3000) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Cleared before the write rather than after, so a needsSave set by savePhotoFile
				// during the write is not lost.
				needsSave = false;
				FileOutputStream fos = null;
				try {
					// The old file is removed and a fresh one is written from the whole map.
					context.deleteFile(DATE_CACHE);
					fos = context.openFileOutput(DATE_CACHE,
							Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(dateCache3);
					oos.close();
					fos.close();
					lastSave = System.currentTimeMillis();
					Log.d(DEBUG_KEY, SAVED_DATE_CACHE_OF_SIZE + dateCache3.size() + "(v3)"
							+ " to " + DATE_CACHE);
				} catch (FileNotFoundException e) {
					Log.d(DEBUG_KEY, "FileNotFoundException WRITING starDateCache "+e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					// A failed write deletes the partly written file, so the next read finds no
					// file rather than a truncated one.
					context.deleteFile(DATE_CACHE);
					Log.d(DEBUG_KEY, "IOException WRITING starDateCache "+e.getMessage());
					e.printStackTrace();
				} catch (ConcurrentModificationException e) {
					Log.d(DEBUG_KEY, "ConcurrentModificationException WRITING starDateCache "+e.getMessage());
					e.printStackTrace();
				} finally {
					try {
						if (fos != null)
							fos.close();
					} catch (IOException e) {
					}
				}
				isSaving = false;
				// An add made during the write is saved by the next one.
				writeDateCache3();
			}
		});
		// Set before the thread starts, so a second call made meanwhile starts no second writer.
		isSaving = true;
		t.start();
	}
	
		@SuppressWarnings("unchecked")
	private static void readDataCacheFile3() {
		Log.d(DEBUG_KEY, "Loading date cache...(v3) ");
		if (!isLoaded) {
			InputStream fis = null;
			try {
				long start = System.currentTimeMillis();
				fis = new BufferedInputStream(context.openFileInput(DATE_CACHE));
				Log.d(DEBUG_KEY, "Loading date cache...byte length available "+fis.available()+"...(v3)");
				ObjectInputStream ois = new ObjectInputStream(fis);
				dateCache3 = (HashMap<String, PhotoFileData>) ois.readObject();
				ois.close();
				long end = System.currentTimeMillis();
				if (dateCache3 == null) {
					Log.d(DEBUG_KEY, "Unable to load date cache...(v3) ");
					dateCache3 = new HashMap<String, PhotoFileData>();
					isLoaded = true;
				} else {
					Log.d(DEBUG_KEY, "Loaded Date Cache (v3) of size "+dateCache3.size()+" in time of "+(end-start)+"ms");
					isLoaded = true;
				}
			} catch (StreamCorruptedException sce) {
				Log.d(DEBUG_KEY, "Unable to load date cache...(v3) StreamCorruptedException");
				// An unreadable file is deleted, so the next start begins with an empty map
				// instead of failing on the same file; a missing file, handled below, just starts
				// empty.
				context.deleteFile(DATE_CACHE);
				dateCache3 = new HashMap<String, PhotoFileData>();
				isLoaded = true;
			} catch (OptionalDataException ode) {
				Log.d(DEBUG_KEY, "Unable to load date cache...(v3) OptionalDataException");
				context.deleteFile(DATE_CACHE);
				dateCache3 = new HashMap<String, PhotoFileData>();
				isLoaded = true;
			} catch (FileNotFoundException e) {
				Log.d(DEBUG_KEY, "Unable to load date cache...(v3) FileNotFoundException");
				dateCache3 = new HashMap<String, PhotoFileData>();
				isLoaded = true;
				Log.d(DEBUG_KEY, "Loading date cache...file not found, new file will be created. (v3)");
			} catch (IOException e) {
				Log.d(DEBUG_KEY, "Unable to load date cache...(v3) IOException"+e.getMessage());
				context.deleteFile(DATE_CACHE);
				dateCache3 = new HashMap<String, PhotoFileData>();
				isLoaded = true;
			} catch (ClassNotFoundException e) {
				Log.d(DEBUG_KEY, "Unable to load date cache...(v3) ClassNotFoundException");
				context.deleteFile(DATE_CACHE);
				dateCache3 = new HashMap<String, PhotoFileData>();
				isLoaded = true;
			} finally {
				try {
					if (fis != null)
						fis.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
