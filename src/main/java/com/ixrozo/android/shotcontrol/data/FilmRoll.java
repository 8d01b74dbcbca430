/*
 * Keeps the camera app's photo roll. New shots are written as JPEG files into a roll folder, and
 * each file is held as PhotoFileData in a static vector kept sorted descending, with starred
 * photos in a second vector of files. The constructor resolves the folders and starts an
 * ImageLoaderThread, which migrates files out of the previously used roll and star folders, lists
 * the roll folder, swaps the built list into place and calls onRollLoaded on the listeners.
 * processPhoto saves a shot through savePhoto, which puts it at the front, then hands sorting,
 * media scanning and cache writing to a background thread. The roll, stars, listeners and context
 * are static, so all instances share them, and updateStorageLocations has to run before the
 * migrations because it sets the old folders they move from.
 */
package com.ixrozo.android.shotcontrol.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.ixrozo.android.shotcontrol.ManualCameraActivity;
import com.ixrozo.android.shotcontrol.ShotControlApplication;
import com.ixrozo.android.shotcontrol.Utils;
import com.ixrozo.android.shotcontrol.WatermarkService;
import com.ixrozo.android.shotcontrol.viewfinder.CameraController;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Vector;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;

public class FilmRoll implements FilmRollInterface
{
	/**
	 * Set while savePhoto writes a shot and cleared when it returns; isSavingPhoto reports it.
	 */
	public static boolean savingPhoto;

	public static final int	FILE_MODE_UNLOCKED	= 0;
	public static final int	FILE_MODE_LOCKED	= 1;
	public static final int	FILE_MODE_STARRED	= 2;

	/**
	 * Chosen through setFilterMode. The File-based getImageBefore and getImageAfter return null
	 * for any other value, and the no-argument versions treat anything but FILTER_MODE_STARS as
	 * all.
	 */
	public static final int	FILTER_MODE_ALL		= 0;
	public static final int	FILTER_MODE_STARS	= 1;

	/**
	 * Parsed from the prefStorageConfig preference. With 0, stars go under DCIM and the roll under
	 * rollPath; 1 swaps the two, and updateStorageLocations treats the other place as the old
	 * folder to migrate from.
	 */
	private static final int STORAGE_CONFIG_STARS = 0;
	private static final int STORAGE_CONFIG_ROLL = 1;
	
	/**
	 * Folder names for the roll and the starred copies, placed under rollPath or DCIM depending on
	 * the storage config.
	 */
	static final String rollName = "Roll - Shot Control";
	static final String rollStarsName = "Stars - Shot Control";

	/**
	 * Directory where all DCIM photos are stored.
	 */
	static final File DCIM = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

	/**
	 * Directory where all shotcontrol photos are stored.
	 */
	static final File CAMERA_DIR = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

	/**
	 * Entries are PhotoFileData, equal by path. deletePhoto and getFilePosition go through
	 * PhotoDateCache.getData, so there a photo without cached data is not found.
	 */
	private static Vector<PhotoFileData>	rollV		= new Vector<PhotoFileData>();
	/**
	 * Shots saved while the loader is still running. savePhoto inserts each at index 0, and the
	 * loader copies them into the rebuilt roll after its sort.
	 */
	private static Vector<File>	preRollShotV		= new Vector<File>();
	private static Vector<File>	starsV				= new Vector<File>();
	/**
	 * Picks savePhoto's branch. The loader clears it only after a non-empty listing, right after
	 * onRollLoaded.
	 */
	private static boolean isPreloading = true;

	/**
	 * Folder under the base path named by rollId. It is the parent of the roll cache and, in
	 * storage config 0, of the roll images.
	 */
	private static File rollPath = null;

	/**
	 * Cleared once the loader's run ends, whatever its listing held.
	 */
	private static boolean isLoading = true;
	/**
	 * Latest context passed to the constructor or addStar; used for PhotoFile wrapping, media
	 * scanning and the MediaStore cleanup.
	 */
	static Context context = null;
	
	/**
	 * Shared by all instances. Both registration methods add without a duplicate check, so a
	 * listener added twice gets each event twice.
	 */
	static ArrayList<RollUpdateListener>	listeners	= new ArrayList<RollUpdateListener>();
	/**
	 * Resolved by the first getCacheDir call and returned as is afterwards, even if rollPath later
	 * changes.
	 */
	static File cacheDir = null;
	static volatile boolean isSavingRollCache = false;
	
	/**
	 * Loaded from preferences at construction and replaced from the EXIF of each photo that
	 * processPhoto saves.
	 */
	public String exifMake = null;
	public String exifModel = null;
	
	private String rollId = null;
	/**
	 * Folder that migrateRollPath moves files out of; set by updateOldRollNames and
	 * updateStorageLocations.
	 */
	private File rollImagePathOld = null;
	/**
	 * Folder that new shots are written to and that the loader lists.
	 */
	public File rollImagePath = null;
	/**
	 * Folder that migrateStarPath moves star files out of.
	 */
	private File starredPathOld = null;
	/**
	 * Star folder resolved by the last updateStorageLocations; a newly picked custom star folder
	 * makes this the old one.
	 */
	private File starredPathInUse = null;
	
	/**
	 * Index into rollV and the file found there, stored in preferences by setSharedRollPosition.
	 * When read back, the file takes priority while it still exists.
	 */
	private File sharedRollPositionFile = null;
	private int sharedRollPosition = 0;

	private int loadPercent = 0;
	private int filterMode = 0;

	/**
	 * The loader swaps these so that width holds the larger side.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	ImageLoaderThread loader = null;
	/**
	 * Reset after each photo that processPhoto saves, and returned by lastModified.
	 */
	long modifiedStamp = System.currentTimeMillis();
	public boolean	needsFullMediaScannerRefresh	= false;
	/**
	 * Index of the listed file the loader is examining, readable as progress through
	 * getLoadingPhoto.
	 */
	int loadingPhoto = 0;

	/**
	 * Background load of the roll: runs the two migrations, lists rollImagePath, builds the
	 * PhotoFileData list and publishes it.
	 */
	public class ImageLoaderThread extends Thread
	{
		boolean running = false;
		File[] images = null;

		private static final String DOT_JPG_lowercase = ".jpg";

		void setRunning(boolean running)
		{
			this.running = running;
		}

		/**
		 * Lists the folder into the images field and wraps each entry as a PhotoFile bound to the
		 * shared context.
		 */
		void setImagesPath(File imagesPath)
		{
			long startTime = System.currentTimeMillis();
			images = imagesPath.listFiles();
			long endTime = System.currentTimeMillis();
			Log.d("ManualCamera", "Roll dir load time: " + (endTime - startTime));
			
			for(int i = 0; i < images.length; i++)
				images[i] = new PhotoFile(images[i], context);
		}

		@Override
		public void run()
		{
			// Both migrations run before the folder is listed, so files that migrateRollPath moves
			// into rollImagePath are part of this load's images.
			migrateStarPath();
			migrateRollPath();
			Log.d("ManualCamera", "Most Recent Roll: " + rollImagePath.getPath());

			long startTime = System.currentTimeMillis();
			long endTime = System.currentTimeMillis();
			Log.d("ManualCamera", "Roll dir scan (string) time: " + (endTime - startTime));

			startTime = System.currentTimeMillis();
			// Local listing, separate from the images field. listFiles gives null when the folder
			// is missing or unreadable, and then loadRoll builds nothing.
			File[] images = rollImagePath.listFiles();
			endTime = System.currentTimeMillis();
			Log.d("ManualCamera", "Roll dir scan time: " + (endTime - startTime));
			startTime = System.currentTimeMillis();
			if (images != null)
			{
				for(int i = 0; i < images.length; i++)
					images[i] = new PhotoFile(images[i], context);
				
				if ((images != null) && (images.length > 0))
					images[0].lastModified();
			}
			endTime = System.currentTimeMillis();
			Log.d("ManualCamera", "Roll dir load time: " + (endTime - startTime));

			loadRoll(images);
			// Cleared here even when the listing was null or empty.
			isLoading = false;
			Log.d("ManualCamera", "Roll Is Fully Loaded.");
		}

		/**
		 * Builds the roll from the listing and publishes it. With a null or empty listing nothing
		 * changes and no listener is called.
		 */
		private void loadRoll(File[] images)
		{
			boolean loadedSent = false;

			// Orients the sizes to landscape, e.g. width 1080 and height 1920 become width 1920
			// and height 1080.
			if (screenHeight > screenWidth)
			{
				int tmp = screenHeight;
				screenHeight = screenWidth;
				screenWidth = tmp;
			}

			// Built in a separate vector, so rollV keeps its previous content until the swap
			// below.
			Vector<PhotoFileData> loadingV = new Vector<PhotoFileData>();

			if ((images != null) && (images.length > 0))
			{
				Log.d("ManualCamera", "Loading roll phase 1");

				for (int j = 0; j < images.length; j++)
				{
					loadingPhoto = j;

					// A case-sensitive substring test: a.jpg and a.jpg.bak pass, A.JPG does not.
					if (images[j].getName().contains(".jpg") )
					{
						// Cached data is looked up by path. On a miss it is built from the file
						// and stored, so the next load finds it.
						PhotoFileData data = PhotoDateCache.getData(images[j].getPath());
						if (data == null)
						{
							PhotoFile photo = new PhotoFile(images[j], context);
							data = photo.getPhotoFileData();
							PhotoDateCache.savePhotoFile(data);
						}
						
						loadingV.add(data);
						// Star membership comes from hasStar on the listed file; the stars list
						// gets the data's own file.
						if (PhotoFileData.hasStar(images[j]))
							starsV.add(data.getPhotoFile());
					}
				}

				Log.d("ManualCamera", "Loading roll phase 1 complete");

				PhotoFileDateLoader dateLoader = ShotControlApplication.dateLoader;
				if (dateLoader != null) dateLoader.freeze();
				Utils.sortPhotoFilesDesc(loadingV);
				if (dateLoader != null) dateLoader.thaw();

				Log.d("ManualCamera", "Loading roll phase 2 complete");

				// Swaps in the fully built list, then sortPhotoRoll sorts it again together with
				// the stars list.
				rollV = loadingV;
				sortPhotoRoll();

				Log.d("ManualCamera", "Loading roll phase 3 complete");
				
				if(loadedSent)
				{
					for (RollUpdateListener listener : listeners)
						listener.onRollUpdate();
				}
				else
				{
					// savePhoto inserts at index 0, so the end holds the oldest pre-load shot.
					// Shots A then B give [B, A], so A is appended first and B last. They come
					// after the sort, so they stay at the end until the next sortPhotoRoll.
					while(!preRollShotV.isEmpty())
					{
						rollV.add(new PhotoFile(preRollShotV.remove(preRollShotV.size()-1).getPath()).getPhotoFileData());
						Log.d("ManualCamera", "Copying pre-shot to final rollV.");
					}

					// onRollLoaded goes out once per load, and isPreloading is cleared only after
					// every listener has returned.
					for (RollUpdateListener listener : listeners)
						listener.onRollLoaded();
					
					isPreloading = false;

					Log.d("ManualCamera", "onRollLoaded called");
				}
				Log.d("ManualCamera", "Loading roll phase 4 complete");
			}
		}
	}

	// ####################################################################################
	// ### public FilmRoll interface methods / implementations
	// ####################################################################################

	public FilmRoll(int width, int height, Context ctx, ShotControlApplication app)
	{
		{
			// Reads preferences and ensures the base folder exists. Then it picks roll folders and
			// starts a loader for them, and resolves storage if a folder is still missing.
			this.app = app;
			long start = System.currentTimeMillis();
			
			prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

			// Restores the make and model that processPhoto stored from an earlier photo.
			exifMake = prefs.getString("exifMake", null);
	        exifModel = prefs.getString("exifModel", null);
			
			screenWidth = width;
			screenHeight = height;

			context = ctx;

			// create base path on first run if not exists
			File f = getBasePath();

			// First run: the base folder is created with mkdir, which needs its parent to exist.
			if (f.exists() == false)
			{
				onFreshInstall(ctx);
				f.mkdir();
			}
			
			File[] files = f.listFiles();
			if (files == null)
				files = new File[]{};
			
			if (files.length > 0)
				files = Utils.sortFilesDesc(files);

			// An empty base folder gets roll/raw, hidden from the media scanner, and is listed
			// again so the loop below finds it.
			if (files == null || files.length == 0)
			{
				createRollImagePath();
				Utils.hideFromMediaScanner(rollImagePath);
				files = f.listFiles();
			}

			if (files == null)
				files = new File[]{};
			
			// Each directory whose name starts with roll sets rollId and rollPath and starts its
			// own loader. With several such folders, the last one's paths stay in the fields.
			for (int i = 0; i < files.length; i++)
			{
				if (files[i].isDirectory() && files[i].getName().startsWith("roll"))
				{
					rollId = files[i].getName();
					if (rollId == null)
						break;

					rollPath = new File(getBasePath() + "/" + rollId);

					// Order matters: legacy folders are renamed first, then the current and old
					// locations are set, and only then does the loader migrate from the old ones.
					updateOldRollNames();
					updateStorageLocations();
					loadRoll();
								
					// The cache folder is resolved only once, so it stays under the first roll
					// folder handled.
					File rollCache = getCacheDir();
					Utils.hideFromMediaScanner(rollCache);
				}
			}
			
			// Fallback when no roll folder gave an existing image path: create roll/raw and load
			// from there.
			if (rollImagePath == null || (rollImagePath.exists() == false))
			{
				createRollImagePath();
				loadRoll();
			}

			long stop = System.currentTimeMillis();

			// Resolves the storage folders when the roll or the star folder is still unset or
			// missing, as after the fallback, which sets only rollImagePath.
			if (rollImagePath == null || ShotControlApplication.starredPath == null || (rollImagePath.exists() == false)
				|| ShotControlApplication.starredPath.exists() == false)
			{
				updateStorageLocations();
			}

			Log.d("ManualCamera", "FilmRoll() time: " + (stop - start) + "ms");
		}
	}

	/**
	 * Resets to the roll folder under the base path with a raw subfolder for images, and fixes the
	 * cache folder if it is not yet resolved.
	 */
	private void createRollImagePath()
	{
		rollId = "roll";
		rollPath = new File(getBasePath() + "/" + rollId);
		rollImagePath = new File(rollPath, "raw");
		if (rollImagePath.exists() == false)
			rollImagePath.mkdirs();
		
		getCacheDir();
	}

	private void onFreshInstall(Context ctx)
	{
		Log.d("ManualCamera", "onFreshShotControlInstall");
	}

	public static File getCacheDir()
	{
		// reuse the known cache folder or create it inside the roll path
		File rollCache = null;
		if (cacheDir != null)
			rollCache = cacheDir;
		else
		{
			rollCache = new File(rollPath, "cache");
			cacheDir = rollCache;
			if ((rollCache.exists() == false))
				rollCache.mkdirs();
		}
		return rollCache;
	}

	/**
	 * Each call starts a new loader thread; earlier ones are not stopped.
	 */
	private void loadRoll()
	{
		loader = new ImageLoaderThread();
		loader.setRunning(true);
		loader.start();
	}

	/**
	 * Points the roll at rollPath/rollName and the stars at DCIM, then renames the legacy raw and
	 * ShotControl subfolders into the roll folder. A legacy folder whose rename fails stays where
	 * it is.
	 */
	@Override
	public void updateOldRollNames()
	{
		if (rollPath.exists() == false)
			rollPath.mkdir();

		rollImagePathOld = new File(rollPath, "raw");
		
		rollImagePath = new File(rollPath, rollName);
		ShotControlApplication.starredPath = new File(DCIM, rollStarsName);

		if (rollImagePathOld.exists())
			rollImagePathOld.renameTo(rollImagePath);
		
		rollImagePathOld = new File(rollPath, "ShotControl");
		if (rollImagePathOld.exists())
			rollImagePathOld.renameTo(rollImagePath);
	}

	SharedPreferences prefs = null;
	ShotControlApplication app = null;
	
	@Override
	public void updateStorageLocations()
	{
		// The old folder's watcher stops, so files moved out of it are not taken for deletions.
		if (rollWatcher != null)
			rollWatcher.updatePath();
		rollWatcher = null;
				
		getPrefStorageConfig(); 
		// Refreshes prefStorageConfig, which the migrations also read. Config 0 gives stars in
		// DCIM and the roll under rollPath, with the opposite places as old; 1 reverses both.
		// Other values leave the previous paths.
		switch(prefStorageConfig)
		{
		case STORAGE_CONFIG_STARS:
			ShotControlApplication.starredPath = new File(DCIM, rollStarsName);
			starredPathOld = new File(rollPath, rollStarsName);
			
			rollImagePath = new File(rollPath, rollName);
			rollImagePathOld = new File(DCIM, rollName);
			break;
		case STORAGE_CONFIG_ROLL:
			ShotControlApplication.starredPath = new File(rollPath, rollStarsName);
			starredPathOld = new File(DCIM, rollStarsName);

			rollImagePath = new File(DCIM, rollName);
			rollImagePathOld = new File(rollPath, rollName);
			break;
		}
		// A folder chosen in the storage pickers replaces the configured one. The folder in use
		// until then, configured or picked before, is the one the migrations move out of.
		String customPath = prefs.getString(ShotControlApplication.CUSTOM_ROLL_PATH_KEY, null);
		if (customPath != null)
		{
			if (ShotControlApplication.rollPath != null && !ShotControlApplication.rollPath.getPath().equals(customPath))
				rollImagePathOld = ShotControlApplication.rollPath;
			rollImagePath = new File(customPath);
		}
		customPath = prefs.getString(ShotControlApplication.CUSTOM_STARS_PATH_KEY, null);
		if (customPath != null)
		{
			if (starredPathInUse != null && !starredPathInUse.getPath().equals(customPath))
				starredPathOld = starredPathInUse;
			ShotControlApplication.starredPath = new File(customPath);
		}
		// Published so the next call can tell whether a picked custom roll folder differs from the
		// one in use.
		ShotControlApplication.rollPath = rollImagePath;
		starredPathInUse = ShotControlApplication.starredPath;
		
		// Ensures every target folder exists before the observer is created.
		if (ShotControlApplication.starredPath.exists() == false)
			ShotControlApplication.starredPath.mkdirs();
		
		if (rollImagePath.exists() == false)
			rollImagePath.mkdirs();
		
		if (ShotControlApplication.unlocksDir != null && ShotControlApplication.unlocksDir.exists() == false)
			ShotControlApplication.unlocksDir.mkdirs();
		
		Utils.showToMediaScanner(rollImagePath);

		// Watches the newly resolved roll folder in roll mode, with this roll as owner.
		rollWatcher = new FilmRollDirectoryObserver(FilmRollDirectoryObserver.MODE_ROLL, this);
	}

	private int prefStorageConfig = 0;

	/**
	 * Re-reads the preference string on each call and caches it for the migrations. A value that
	 * is not a number throws NumberFormatException.
	 */
	@Override
	public int getPrefStorageConfig()
	{
		prefStorageConfig = Integer.parseInt(prefs.getString("prefStorageConfig", "0"));
		return prefStorageConfig;
	}

	@Override
	public void setRollUpdateListener(RollUpdateListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public int getScreenWidth()
	{
		return screenWidth;
	}

	@Override
	public int getScreenHeight()
	{
		return screenHeight;
	}

	@Override
	public boolean isLoading()
	{
		return isLoading;
	}

	@Override
	public long lastModified()
	{
		return modifiedStamp;
	}
		
	/**
	 * Copies the photo into the star folder under its own name and scans the copy. It then records
	 * the roll file in starsV, re-sorts, locks the photo and notifies listeners.
	 */
	public static void addStar(File photo, Context ctx)
	{
		context = ctx;
		
		File starFile = null;
		try 
		{
			// A failure building the path, such as a null photo, leaves everything unchanged.
			starFile = new File(ShotControlApplication.starredPath, photo.getName());
		} 
		catch (Exception e)
		{
			return;
		}
				
		if (starFile.getParentFile() == null || starFile.getParentFile().exists() == false)
			starFile.getParentFile().mkdirs();
				
		ShotControlApplication.starredPath = starFile.getParentFile();
		
		Utils.copyFile(photo, starFile);

		// Tell the media scanner about the new file so that it is
		// immediately available to the user.
		String[] paths = new String[] { starFile.getAbsolutePath() };
		MediaScannerConnection.scanFile(ctx, paths, null, null);

		// The stars list holds the roll file, not the copy, so star navigation yields roll files.
		starsV.add(photo);
		
		sortPhotoRoll();
		// Locked so that getAllUnlockedFiled leaves starred photos out.
		PhotoFileData.setPhotoLock(photo, true);
		
		notifyPhotoStatusUpdated(photo);		
	}

	/**
	 * Deletes the star copy with the photo's name, drops the roll file from starsV and unlocks the
	 * photo, whatever its lock state was before starring.
	 */
	public static void removeStar(File photo, Context ctx)
	{	
		File starFile = null;
		try
		{
			starFile = new File(ShotControlApplication.starredPath, photo.getName());
		}
		catch (Exception e)
		{
			return;
		}

		if (starFile.exists())
			starFile.delete();
		
		starsV.remove(photo);
		PhotoFileData.setPhotoLock(photo, false);
		
		sortPhotoRoll();
		notifyPhotoStatusUpdated(photo);
	}
	
	public static void notifyPhotoStatusUpdated(File photo) 
	{
		// broadcast to all registered 
		for (RollUpdateListener listener : listeners)
			listener.onStarModified(photo);
	}
	
	/**
	 * Returns hasStar read after the change, so true means the photo is now starred.
	 */
	public static boolean toggleStar(File photo, Context ctx)
	{
		if (PhotoFileData.hasStar(photo))
			removeStar(photo, ctx);
		else			
			addStar(photo, ctx);
		
		return PhotoFileData.hasStar(photo);
	}
		
	/**
	 * The shotcontrol folder at the root of external storage; rollPath and the cache sit under it.
	 */
	public static File getBasePath()
	{
		return new File(Environment.getExternalStorageDirectory(), "shotcontrol");
	}

	private FilmRollDirectoryObserver rollWatcher = null;

	/**
	 * Removes the photo from the roll and the stars, adjusts the shared position, deletes the file
	 * and notifies listeners. It then removes the photo's MediaStore row on a separate thread.
	 */
	@Override
	public void deletePhoto(File f)
	{
		long startTime = System.currentTimeMillis();
		ManualCameraActivity.log("Deleting File: " + f.getName());
				
		// Lookup goes by path through PhotoDateCache, so a photo with no cached data stays in the
		// roll.
		PhotoFileData deleted = PhotoDateCache.getData(f.getPath());
		// Index taken before removal for the shared position rule below; -1 when the data is not
		// in the roll.
		int deletedPosition = rollV.indexOf(deleted);
		rollV.remove(deleted);
		starsV.remove(f);

		// A position above 0 moves back by one when the deleted photo stood at or before it.
		if (sharedRollPosition > 0 && deletedPosition >= 0 && deletedPosition <= sharedRollPosition)
			sharedRollPosition--;

		f.delete();

		for (RollUpdateListener listener : listeners)
			listener.onRollUpdate();
			
		long endTime = System.currentTimeMillis();
		ManualCameraActivity.log("Deleting File: " + f.getName() + " took " + (endTime-startTime) + "ms");
		
		// The MediaStore row is found by its _data path and deleted by its _id; exceptions are
		// only printed.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							null,
							"_data=?",
							new String[]
							{
								f.getPath()
							}, null);
		
					if (c.getCount() > 0)
					{
						if (c.moveToFirst())
						{
							Uri shareUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ""+ c.getInt(c.getColumnIndex("_id")));
							context.getContentResolver().delete(shareUri, null, null);
							c.close();
						}
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Static and synchronized, so sorts from the loader, star changes and processing threads run
	 * one at a time under the class lock.
	 */
	private static synchronized void sortPhotoRoll()
	{
		// freeze date loader
		PhotoFileDateLoader dateLoader = ShotControlApplication.dateLoader;
		if (dateLoader != null) dateLoader.freeze();

		// sort roll
		Utils.sortPhotoFilesDesc(rollV);
		Utils.sortFilesDesc(starsV);
		
		// thaw date loader
		if (dateLoader != null) dateLoader.thaw();
	}

	/**
	 * Writes the whole roll as a serialized vector to the app-private file rollCache on a new
	 * thread.
	 */
	public static synchronized void saveRollCache(final Context context)
	{
		// A call while a write is running returns without writing, so changes made meanwhile wait
		// for a later call.
		if (isSavingRollCache)
			return;
		
		if (rollV == null)
			return;
	
		// Set before the writer starts and cleared when it ends, so no second writer runs meanwhile.
		isSavingRollCache = true;
	    new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					// Deleted first, and an IOException deletes it again, so a failed write leaves
					// no file from that write.
					context.deleteFile("rollCache");
					FileOutputStream fos = context.openFileOutput("rollCache", Context.MODE_PRIVATE);
					ObjectOutputStream oos = new ObjectOutputStream(fos);     
					oos.writeObject(rollV);
					oos.close();
					fos.close();
				}
				catch(FileNotFoundException e) 
				{
					Log.d("ManualCamera","FileNotFoundException WRITING starDateCache " + e.getMessage());
					e.printStackTrace();
				}
				catch(IOException e)
				{
					context.deleteFile("rollCache");
					Log.d("ManualCamera","IOException WRITING starDateCache " + e.getMessage());
					e.printStackTrace();
				}
				catch(ConcurrentModificationException e)
				{
					Log.d("ManualCamera","ConcurrentModificationException WRITING starDateCache " + e.getMessage());
					e.printStackTrace();
				}
				finally
				{
					isSavingRollCache = false;
				}
			}
		}).start();
	}

	@Override
	public boolean isProcessing() {
		return ShotControlApplication.isProcessing;
	}

	@Override
	public synchronized File processPhoto(byte[] data, CameraController camera) 
	{
		// Raised for the save, EXIF read and thumbnail steps.
		ShotControlApplication.isProcessing = true;
		
		File outFile = savePhoto(data);

		if (outFile != null)
		{			
			// The device report sends the make and model that the camera writes into the EXIF.
			try
			{
				ExifInterface exif = new ExifInterface(outFile.getPath());
				exifMake = exif.getAttribute(ExifInterface.TAG_MAKE);
				exifModel = exif.getAttribute(ExifInterface.TAG_MODEL);
				// Stored so that a later constructor can restore them.
				prefs.edit().putString("exifMake", exifMake).putString("exifModel", exifModel).apply();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

			// Thumbnail built from the saved file at screen height, then sent to each listener
			// under the listeners lock.
			ThumbnailHolder thumbnail = ThumbnailHolderFactory.createUsingHeight(outFile, screenHeight, screenWidth, screenHeight, false);
			
			if (thumbnail != null)
			{
				synchronized (listeners)
				{
					for (RollUpdateListener listener : listeners)
					{
						listener.onNewPhotoTaken(thumbnail.getImage(), outFile);
					}
				}
			}
			
			final File file = outFile;
			// Low-priority follow-up: sort, move the shared position to the front, refresh
			// listeners and scan the file after a one-second pause. It then saves the roll cache
			// and, for non-pro users, starts the watermark service.
			Thread processThread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					sortPhotoRoll();
		    		// Index 0 is the front of the roll, where savePhoto inserted the shot.
		    		setSharedRollPosition(0);

		    		for (RollUpdateListener listener : listeners)
						listener.onRollUpdate();
		    		
		    		try 
		    		{
		    			try 
		    			{
							Thread.sleep(1000);
							Thread.yield();
						}
		    			catch (InterruptedException e)
						{
							e.printStackTrace();
						}
		    			
		    			String[] paths = new String[] { file.getAbsolutePath() };
		    			MediaScannerConnection.scanFile(context, paths, null, null);
		    		}
		    		catch(Exception e)
		    		{
		    			e.printStackTrace();
		    		}
		    		
		    		saveRollCache(context);
		    		
		    		// Applies only when a pro manager exists and reports not pro, and the roll
		    		// holds more than 36 photos. The service starts for the 37th photo but not for
		    		// the 36th.
		    		boolean proCheckOn = ((app.proManager != null) && (!app.proManager.isPro()) && (rollV.size() > 36));
		    		
		    		if (proCheckOn)
		    		{
		    			Intent watermarkIntent = new Intent(context, WatermarkService.class);
		    			watermarkIntent.putExtra("FILE_PATH", file.getPath());
		    			context.startService(watermarkIntent);
		    		}
				}
			});
			
			processThread.setPriority(Thread.MIN_PRIORITY);
			processThread.start();
			
			
			modifiedStamp = System.currentTimeMillis();

			for (RollUpdateListener listener : listeners)
			{
			}
				
			// Cleared while the background thread may still be running.
			ShotControlApplication.isProcessing = false;

			return outFile;
		}

		return null;
	}	

	/**
	 * Writes the bytes to rollImagePath, with GPS EXIF when geotagging is on and a location is
	 * known, and adds the file at the front of the roll.
	 */
	@Override
	public File savePhoto(byte[] data)
	{
		savingPhoto = true;
		// Named by the current time in milliseconds, e.g. 1234567890123.jpg, so two saves in the
		// same millisecond get the same name.
		String fileName = String.valueOf(System.currentTimeMillis());
		fileName += ".jpg";

		String filePath = rollImagePath.getPath() + "/" + fileName;

		if (rollImagePath.exists() == false)
			rollImagePath.mkdirs();
		
		PhotoFile outFile = new PhotoFile(filePath);
		if (outFile.getParentFile().exists() == false)
			outFile.getParentFile().mkdirs();

		// On a geotag failure the exception is only printed, and the file is used only if it
		// exists below.
		if (prefs.getBoolean("PREF_GEO_TAG", false) && app.location != null)
		{
			Log.d("ManualCamera", "Trying to save photo with location");
			try
			{
				Utils.savePhotoWithExifGPSTag(data, outFile, app.location);
			}
			catch (ImageReadException e)
			{
				e.printStackTrace();
			}
			catch (ImageWriteException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		else 
		{
			if (prefs.getBoolean("PREF_GEO_TAG", false) && app.location == null)
				Log.d("ManualCamera", "app.location is NULL");
			outFile = new PhotoFile(Utils.writeFile(filePath, data).getPath());
		}

		data = null;
		// Only a file that exists joins the roll, yet outFile is returned either way, so the
		// result is never null.
		if (outFile.exists())
		{
			outFile = new PhotoFile(outFile, context);
			outFile.lastModified();
			
			// Before the load ends, the shot goes into both vectors: rollV for immediate display,
			// and preRollShotV so it survives the loader replacing rollV.
			if (isPreloading)
			{
				preRollShotV.add(0, outFile);
				rollV.add(0, outFile.getPhotoFileData());
				Log.d("ManualCamera", "Shot added prior to full roll load");
			}
			else 
			{
				rollV.add(0, outFile.getPhotoFileData());
				Log.d("ManualCamera", "New roll size: " + rollV.size());
			}
		}
				
		savingPhoto = false;
		
		// With defaultPhotoLock off, the new photo is explicitly unlocked; with it on, nothing
		// here sets the lock.
		if (prefs.getBoolean("defaultPhotoLock", false) == false)
			PhotoFileData.setPhotoLock(outFile, false);
		
		return outFile;
	}
	
	/**
	 * Walks the roll in order and keeps files whose hasLock is false; the result is a new list.
	 */
	@Override
	public List<File> getAllUnlockedFiled()
	{
		ArrayList<File> list = new ArrayList<File>();		
		for (PhotoFileData photo : rollV)
		{
			if (PhotoFileData.hasLock(photo.getPhotoFile()) == false)
				list.add(photo.getPhotoFile());
		}
		return list;
	}

	/**
	 * Each photo goes through deletePhoto, so listeners get one update per photo.
	 */
	@Override
	public void deletePhotosInList(List<File> list)
	{
		for (File photo : list) 
		{
			Log.d("ManualCamera", "Deleting: " + photo.getName());
			deletePhoto(photo);
		}
	}

	/**
	 * Returns 0 for a null or uncached file, and -1 when the data is cached but not in the roll,
	 * so 0 does not prove the file is first.
	 */
	@Override
	public int getFilePosition(File inF)
	{
		int fPos = 0;		
		// look up the cached data of the file and find its index in the roll
		if (inF != null)
		{		
			PhotoFileData data = PhotoDateCache.getData(inF.getPath());
			if (data != null)
				fPos = rollV.indexOf(data);
		}
		
		return fPos;
	}

	/**
	 * In all mode, returns the neighbour at index minus one in the roll, matched by path; in stars
	 * mode the match is by File equality. Null at the front or when the file is not found.
	 */
	@Override
	public File getImageBefore(File inF)
	{
		File file = null;				
		
		switch(filterMode)
		{
			case FILTER_MODE_ALL:
				int pos = rollV.indexOf(new PhotoFileData(inF.getPath()));
				if (pos > 0)
					file = rollV.get(pos - 1).getPhotoFile();	
				break;
			case FILTER_MODE_STARS:
				pos = starsV.indexOf(inF);
				if (pos > 0)
					file = starsV.get(pos-1);	
				break;
		}
		
		return file;
	}

	@Override
	public File getImageAfter(File inF)
	{
		File file = null;				
		
		switch(filterMode)
		{
			case FILTER_MODE_ALL:
			{
				int pos = rollV.indexOf(new PhotoFileData(inF.getPath()));
				// The next entry toward the end of the list; null when the file is the last one.
				if (pos != (rollV.size() - 1) && pos < rollV.size())
					file = rollV.get(pos + 1).getPhotoFile();	
				break;
			}
			case FILTER_MODE_STARS:
			{
				int pos = starsV.indexOf(inF);
				if (pos != (starsV.size() - 1) && pos < starsV.size())
					file = starsV.get(pos+1);	
				break;
			}
		}
				
		return file;
	}

	@Override
	public void setFilterMode(int filterMode)
	{
		this.filterMode = filterMode;
	}

	public boolean contains(File f)
	{
		return rollV.contains(new PhotoFileData(f.getPath()));
	}

	@Override
	public int getLoadPercent()
	{
		return loadPercent;
	}
	
	@Override
	public int getCount()
	{
		return rollV.size();
	}

	@Override
	public int getFilterMode()
	{
		return filterMode;
	}
	
	/**
	 * Stores the index, resolves its file, notifies listeners and persists both with a synchronous
	 * commit. For an index outside the roll, the file keeps its previous value and no listener is
	 * told.
	 */
	@Override
	public void setSharedRollPosition(int pos)
	{
		Log.d("ManualCamera", "Set Shared Roll Position: " + pos);
		this.sharedRollPosition = pos;
		
		try 
		{
			sharedRollPositionFile = rollV.get(pos).getPhotoFile();
		} 
		catch (Exception e1) 
		{
			e1.printStackTrace();
		}
		
		try 
		{
			for (RollUpdateListener listener : listeners)
				listener.onSharedPositionUpdated(pos, rollV.get(pos).getPhotoFile());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			prefs.edit().putString("sharedRollPositionFile", sharedRollPositionFile.getPath()).putInt("sharedRollPosition", sharedRollPosition).commit();
		} 
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	@Override
	public int getSharedRollPosition()
	{
		return this.sharedRollPosition;
	}

	/**
	 * Prefers the stored file while it still exists; otherwise reads it from the index, clamped to
	 * the end. For example, position 10 in a roll of 4 becomes 3 and the last file. Null for an
	 * empty roll.
	 */
	@Override
	public File getSharedRollPositionFile()
	{
		File sharedRollPositionFile = null;
		if (this.sharedRollPositionFile != null && this.sharedRollPositionFile.exists())
			sharedRollPositionFile = this.sharedRollPositionFile;
		else
		{
			if (rollV.size() == 0)
				return null;
			else if (sharedRollPosition >= rollV.size())
			{
				sharedRollPosition = rollV.size() - 1;
				sharedRollPositionFile = rollV.lastElement().getPhotoFile();
			}
			else
			{
				try
				{
					sharedRollPositionFile = rollV.get(sharedRollPosition).getPhotoFile();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return sharedRollPositionFile;
	}

	@Override
	public int getLoadingPhoto()
	{
		return loadingPhoto;
	}

	public List<File> getStarFilesList()
	{
		return starsV;
	}
	
	/**
	 * Returns f itself when starred, else the nearest starred roll entry toward index 0 or toward
	 * the end, with ties going to the end side. With f at 5 and stars at 2 and 8, both distances
	 * are 3, so index 8 wins; stars at 3 and 9 give index 3. Null when no star is found either
	 * way.
	 */
	@Override
	public File getStarFileClosestTo(File f)
	{
		if (rollV == null || rollV.size() == 0)
			return f;
		
		if (PhotoFileData.hasStar(f))
			return f;
		
		// we need this in case there are no stars before it
		int distanceBefore = -1;
		int closestBeforePos = -1;
		int fPos = getFilePosition(f);
		
		while (fPos > -1)
		{
			if (PhotoFileData.hasStar(rollV.get(fPos).getPhotoFile()))
			{
				// we found the closest
				closestBeforePos = fPos;
				break;
			}
			else 
				fPos--;
		}
		
		fPos = getFilePosition(f);
					
		if (closestBeforePos != -1)
			distanceBefore = fPos - closestBeforePos;
		
		// we need this in case there are no stars after it...
		int distanceAfter = -1;
		int closestAfterPos = -1;
		
		if (rollV != null && rollV.size() != 0)
		{
			
			// Starts at f's own position, which was already checked as not starred.
			while (fPos < rollV.size())
			{
				if (PhotoFileData.hasStar(rollV.get(fPos).getPhotoFile()))
				{
					// we found the closest
					closestAfterPos = fPos;
					break;
				}
				else
					fPos++;
			}
			
			fPos = getFilePosition(f);
			
			if (closestAfterPos != -1)
				distanceAfter = closestAfterPos - fPos;
			
			if ((distanceAfter == -1 || distanceBefore == -1))
			{
				// return the closest
				if (distanceBefore < 0)
				{
					if (distanceAfter < 0)
						return null;					
					else
						return rollV.get(closestAfterPos).getPhotoFile();
				}
				else
					return rollV.get(closestBeforePos).getPhotoFile();
			}

			if (distanceBefore < distanceAfter)
				return rollV.get(closestBeforePos).getPhotoFile();
			else
				return rollV.get(closestAfterPos).getPhotoFile();
		}
		return null;
	}

	@Override
	public void addFilmRollListener(RollUpdateListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeFilmRollListener(RollUpdateListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Moves each file from rollImagePathOld into rollImagePath and points matching roll entries,
	 * found by name ignoring case, at the new location.
	 */
	@Override
	public synchronized void migrateRollPath()
	{		
		// Snapshot of the destination and config. A later updateStorageLocations assigns new File
		// objects, which fails the reference comparison in the loop and stops the move, leaving
		// the rest for the next migration.
		File newImagePath = rollImagePath;
		int storageConfig = prefStorageConfig;
		
		if (rollImagePathOld.exists())
		{
			Log.d("ManualCamera", "Moving roll location");
	
			if (rollImagePath.exists() == false)
				rollImagePath.mkdirs();
	
			File[] oldFiles = rollImagePathOld.listFiles();
			for (File oldFile : oldFiles)
			{
				if (newImagePath != rollImagePath || storageConfig != prefStorageConfig)
					break;

				File newFile = new File(rollImagePath, oldFile.getName());
				Log.d("ManualCamera", "Moving to new rollPath: " + newFile.getName());
				
				// move the file and if successful, update data foundation
				if (Utils.moveFile(oldFile, newFile))
				{
					for (PhotoFileData photo : rollV)
					{
						if (photo.getPhotoFile().getName().equalsIgnoreCase(newFile.getName()) == true)
						{
	
							try
							{
								rollV.setElementAt(new PhotoFile(newFile, context).getPhotoFileData(), rollV.indexOf(photo));
							}
							catch(Exception e)
							{
								// If the replacement fails, a new entry built from the old data is
								// appended instead.
								rollV.add(new PhotoFile(photo).getPhotoFileData());
							}
							// A starred photo's entry in the stars follows it too (found as a plain File by path).
							int star = starsV.indexOf(new File(photo.getPhotoFile().getPath()));
							if (star >= 0)
								starsV.setElementAt(newFile, star);
						}
					}
				}
			}
	
			sortPhotoRoll();
	
			// The old folder is removed only once it is empty.
			if (rollImagePathOld.listFiles().length == 0)
				rollImagePathOld.delete();
	
			Log.d("ManualCamera", "Roll location moved");
		}		
	}

	/**
	 * Moves each file from starredPathOld into the current star folder and adds roll entries of
	 * the same name, ignoring case, to starsV. It stops under the same snapshot rule as
	 * migrateRollPath.
	 */
	@Override
	public synchronized void migrateStarPath()
	{
		File newStarredPath = ShotControlApplication.starredPath;
		int storageConfig = prefStorageConfig;

		if (starredPathOld.exists())
		{
			Log.d("ManualCamera", "Moving starred location");

			if (ShotControlApplication.starredPath.exists() == false)
				ShotControlApplication.starredPath.mkdirs();

			File[] oldFiles = starredPathOld.listFiles();
			for (File oldFile : oldFiles)
			{
				if (newStarredPath != ShotControlApplication.starredPath || storageConfig != prefStorageConfig)
					break;

				File newFile = new File(ShotControlApplication.starredPath, oldFile.getName());
				Log.d("ManualCamera", "Moving to new starPath: " + newFile.getName());

				// copy file and if successful, clear old
				Utils.moveFile(oldFile, newFile);

				// update data foundation
				if (oldFile.length() == newFile.length())
				{
					for (PhotoFileData photo : rollV)
					{
						if (photo.getPhotoFile().getName().equalsIgnoreCase(newFile.getName()) == true)
						{
							starsV.add(photo.getPhotoFile());
						}
					}
				}
			}

			sortPhotoRoll();

			if (starredPathOld.listFiles().length == 0)
				starredPathOld.delete();

			Log.d("ManualCamera", "Starred location moved");
		}
	}

	/**
	 * Last element of the descending roll; Vector.lastElement throws NoSuchElementException when
	 * the roll is empty.
	 */
	@Override
	public File getImageLast()
	{
		return rollV.lastElement().getPhotoFile();
	}

	/**
	 * In stars mode, walks from the shared position toward index 0 and returns the first starred
	 * photo. Otherwise it returns the entry just before the shared position, or null at 0.
	 */
	@Override
	public File getImageBefore()
	{
		if (getFilterMode() == FilmRoll.FILTER_MODE_STARS)
		{
			File imageAt = null;
			int pos = sharedRollPosition - 1;
			imageAt = getImageAt(pos);
			while (pos > -1)
			{
				if (imageAt != null)
				{
					imageAt = getImageAt(pos);
					if (PhotoFileData.hasStar(imageAt))
						return imageAt;
				}
				else
					return imageAt;

				pos--;
			}
		}
		else
		{
			if (sharedRollPosition > 0)
				return getImageAt(sharedRollPosition - 1);
			else
				return null;
		}

		return null;
	}

	/**
	 * Out-of-range indexes, negatives included, land in the catch and give the last photo, e.g. 7
	 * in a roll of 5 gives index 4; null for an empty roll.
	 */
	@Override
	public File getImageAt(int pos)
	{
		File photoFile = null;
		try
		{
			photoFile = rollV.get(pos).getPhotoFile();
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			if (!rollV.isEmpty())
				photoFile = rollV.lastElement().getPhotoFile();
		}
		return photoFile;
	}

	@Override
	public File getStarImageAt(int pos)
	{
		// Unlike getImageAt, an index outside the stars list throws.
		return starsV.get(pos);
	}
		
	/**
	 * Mirror of getImageBefore toward the end of the roll; in all mode, null when the shared
	 * position is the last entry.
	 */
	@Override
	public File getImageAfter()
	{
		if (getFilterMode() == FilmRoll.FILTER_MODE_STARS)
		{
			File imageAt = null;
			int pos = sharedRollPosition + 1;
			imageAt = getImageAt(pos);
			while (pos < rollV.size())
			{
				if (imageAt != null)
				{
					imageAt = getImageAt(pos);
					if (PhotoFileData.hasStar(imageAt))
						return imageAt;
				}
				else
					return imageAt;
				
				pos++;
			}		
		}
		else
		{
			if (sharedRollPosition < rollV.size() - 1)
				return getImageAt(sharedRollPosition + 1);
			else
				return null;
		}
		return null;
	}
	
	@Override
	public int getStarCount()
	{
		return starsV.size();
	}

	@Override
	public int getStarPositionOf(File f)
	{
		return starsV.indexOf(f);
	}

	@Override
	public void deleteMediaStoreRecord(File f) {
	}

	@Override
	public File getRollImagePath()
	{
		return rollImagePath;
	}

	@Override
	public File getStarImagePath()
	{
		return ShotControlApplication.starredPath;
	}

	@Override
	public boolean isSavingPhoto() {
		return savingPhoto;
	}

	@Override
	public boolean savingPhoto() {
		return false;
	}

	@Override
	public String getExifMake() {
		return exifMake;
	}

	@Override
	public String getExifModel() {
		return exifModel;
	}

}
