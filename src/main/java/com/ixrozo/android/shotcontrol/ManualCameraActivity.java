/*
 * Runs a manual camera screen. It builds a left- or right-handed layout and places a Preview view,
 * which wraps the camera, inside it. Buttons, hardware keys and a horizontal strip of controls
 * change flash, focus, ISO, white balance, scene, filter and picture size. A shot goes from
 * shootCamera through Preview.takePhoto to jpegCallback, which restarts the preview and passes the
 * JPEG bytes to the film roll; the roll then calls back through the RollUpdateListener methods to
 * refresh the small gallery and the medium thumbnail. The chosen control mode is held three ways:
 * in controlMode, in the ControlsAdaptor and in the "controlMode" preference, and setControlMode
 * rebuilds the value selector from the adaptor each time it runs. onRollLoaded, waitForSavingPhoto
 * and showDemoAlert poll in sleep loops, so they block whichever thread calls them until their
 * condition clears.
 */
package com.ixrozo.android.shotcontrol;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.Histogram;
import com.ixrozo.android.shotcontrol.data.PhotoDateCache;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;
import com.ixrozo.android.shotcontrol.data.PhotoFileDateLoader;
import com.ixrozo.android.shotcontrol.data.RollUpdateListener;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;
import com.ixrozo.android.shotcontrol.data.TouchRegion;
import com.ixrozo.android.shotcontrol.listadaptors.ControlsAdaptor;
import com.ixrozo.android.shotcontrol.listadaptors.FilmRollListAdaptor;
import com.ixrozo.android.shotcontrol.listadaptors.GalleryListener;
import com.ixrozo.android.shotcontrol.listadaptors.PopupControlsListAdaptor;
import com.ixrozo.android.shotcontrol.listadaptors.SmallFilmRollListAdaptor;
import com.ixrozo.android.shotcontrol.quirks.DeviceQuirks;
import com.ixrozo.android.shotcontrol.storageconfiguration.StorageRollConfigurationActivity;
import com.ixrozo.android.shotcontrol.storageconfiguration.StorageStarsConfigurationActivity;
import com.ixrozo.android.shotcontrol.touch.Touch;
import com.ixrozo.android.shotcontrol.viewfinder.CameraController;
import com.ixrozo.android.shotcontrol.viewfinder.ExposureControl;
import com.ixrozo.android.shotcontrol.viewfinder.ViewFinder;
import com.ixrozo.android.ui.FragmentControls;

import java.io.File;
import java.io.IOException;

/**
 * Besides being the activity, it acts as the listener for the shutter icon, gallery scrolling,
 * film-roll updates, gallery clicks and selections, camera setting changes and pro-licence events.
 * Each of those sources calls back into the matching methods below.
 */
public class ManualCameraActivity extends FragmentActivity implements ShutterListener, AbsListView.OnScrollListener, RollUpdateListener, GalleryListener,
		CameraSettingsListener, ProManagerListener { 
	
	/**
	 * Display-state codes. displayState is static, so every instance in the process shares one
	 * value.
	 */
	public static final int DISPLAY_STATE_VIEWFINDER = 0;
	public static final int DISPLAY_STATE_IMAGE_REVIEW = 1;
	public static final int DISPLAY_STATE_LARGE_ROLL = 2;
	public  static int displayState = DISPLAY_STATE_VIEWFINDER;

	/**
	 * Preference key for the user's answer to the location-tagging question; onResume requests a
	 * location fix while it is true.
	 */
	private static final String PREF_GEO_TAG = "PREF_GEO_TAG";

	/**
	 * Set true by either dialog button, so the location question is asked only until the user
	 * answers it; dismissing the dialog any other way leaves it false and the dialog returns on
	 * the next resume.
	 */
	private static final String PREF_GEO_TAG_CONFIRMED = "PREF_GEO_TAG_CONFIRMED";

	private static final String MP = "MP";

	/**
	 * Compared with Build.VERSION.SDK_INT to decide whether the sensor-landscape orientation
	 * constant may be used.
	 */
	public static final int ANDROID_BUILD_GINGERBREAD = 9; // 2.3 
	
	public static final String MANUAL_CAMERA = "ManualCamera";
	private static final String TAG = MANUAL_CAMERA;
	/**
	 * Created in onCreate and added to the R.id.preview frame; almost every camera read and write
	 * in this class goes through it.
	 */
	public Preview preview;

	Camera camera;
	ImageView shareIcon; 
	private boolean isLeftHandLayout;

	/**
	 * Last mode passed to setControlMode. The selector item click handlers and onProPriceUpdated
	 * read it back. The local of the same name in onResume shadows it.
	 */
	int controlMode = ShotControlApplication.CONTOL_MODE_NONE;
	private static final String SHOT_CONTROL_LOGO = "Shot Control Logo";

	ImageView switchCameraButton = null;     
	/**
	 * Set back to true when the menu switches cameras.
	 */
	boolean firstResize = true;
	int resizeSetForCamera = 0;
	LinearLayout horzSettingsLayout = null;
	HorizontalScrollView horzSettingsFrame = null;
	HorizontalScrollView horzControlsSelectorScrollView = null;
	LinearLayout horzControlSelectorLinearLayout = null;

	Animation mediumImageSlideIn = null;

	public boolean orientationNeedsReset = true;

	/**
	 * fra feeds the small roll gallery; lfra is only notified after deletes and roll updates.
	 */
	FilmRollListAdaptor fra = new SmallFilmRollListAdaptor();
	FilmRollListAdaptor lfra = new SmallFilmRollListAdaptor();


	public ControlsAdaptor controlSelectionAdaptor = null;
	public ForceableGallery smallRollGallery = null;
	public Gallery largeRollGallery = null;

	ArrayAdapter<String> controlList = null;
	private Vibrator vib = null;

	/**
	 * True from the moment onNewPhotoTaken receives a non-burst photo until its posted runnable
	 * has shown the bitmap.
	 */
	boolean newShotDisplayPending = false;

	public FilmRollInterface roll = null;

	/**
	 * Most recent file passed to onNewPhotoTaken; lauchFullScreenActivity waits while the shared
	 * roll position still points at this file.
	 */
	File lastPhoto = null;

	boolean isZoomSupported = true;

	boolean muteSystemShutter = false; // don't mute system shutter
	/**
	 * Created lazily by loadSoundPool; the ID below is the handle returned by SoundPool.load for
	 * the advance sound.
	 */
	SoundPool pool = null;
	int audioCameraAdvancePoolID = 0;

	boolean isHapticEnabled = true;

	/**
	 * Set as the last step of onCreate. onRollLoaded sleeps until it is true, so roll callbacks
	 * never touch views before they exist.
	 */
	boolean isUiLoaded = false;

	public  ViewFinder viewFinder = null;
	RelativeLayout fullScreenLayout = null;
	LinearLayout standardLayout = null;

	private ShotControlApplication app = null;

	Animation slideLeft = null;
	Animation slideOutUp = null;

	/**
	 * -1 means no storage configuration has been recorded yet; onResume records the first value
	 * and migrates files when a later value differs.
	 */
	int savedStorageConfig = -1;

	FragmentControls controlsFragment = null;

	ExposureControl exposureControl = null;
	ImageView exposureLock = null;
	ImageView whiteBalanceLock = null;


	/**
	 * The shutter callback stamps the time so rawCallback can log how many milliseconds passed
	 * between shutter and raw data.
	 */
	long shutterTime = 0;
	Camera.ShutterCallback shutterCallback  = new Camera.ShutterCallback() {
		public void onShutter() {
			shutterTime = System.currentTimeMillis();
		}
	};

	Camera.PictureCallback rawCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			long duration = System.currentTimeMillis() - shutterTime;
			Log.d(TAG, "onPictureTaken - raw "  + duration);
		}
	};

	/**
	 * Called with the finished JPEG. The preview is restarted and its settings reapplied before
	 * the bytes go to the roll, so the viewfinder comes back even while the roll is still
	 * processing the photo.
	 */
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
		public void onPictureTaken(byte[] data, Camera camera) {
			preview.startPreview();
			preview.applySettings(); 
			roll.processPhoto(data, preview);
		}
	};

	boolean bugFirstBoot = true;

	private static final String ON_CAMERA_SETTINGS_APPLIED = "onCameraSettingsApplied";
	
	private File pendingDelete = null;

	boolean isCameraPaused = false;

	/**
	 * Gates onKeyDown so only the first down event before the next onKeyUp does anything; repeats
	 * while a key is held return true without acting.
	 */
	private boolean isKeyDown = false;

	/**
	 * Full-screen overlay that shootCamera makes opaque and displayViewFinderPop fades out, which
	 * gives a visible flash for each shot.
	 */
	private ImageView viewFinderPopColor = null;
	private Animation viewFinderPopAnimation = null;

	Animation shootFadeOut = null;

	boolean wasBursting = false;

	File mediumImageFile = null;

	boolean firstMediumImage = true;

	ThumbnailHolderView mediumImageView = null;

	Bitmap mediumImage = null;

	File mediumImageNextFile = null;

	/**
	 * Width-to-height ratio of the target picture size, set by resizeFrameWidth; for 3264 by 2448
	 * it is about 1.333.
	 */
	float widthRatio = 0;

	TextView sceneButton;

	TextView filterButton;

	TextView whiteBalanceButton;

	TextView isoButton;

	TextView focusButton;
	TextView focusButtonRow2;

	TextView flashButton;

	TextView sizeButton;

	Button newRollButton;
	ImageView cameraButton;

	/**
	 * Set by relaunchApp before it restarts the activity.
	 */
	boolean restartRequested = false;

	/**
	 * Last state reported by onScrollStateChanged.
	 */
	int scrollState = -1;

	/**
	 * Count of shots whose thumbnail is not yet shown. shootCamera increments it for a single shot
	 * or the first of a burst, whose last frame shows the thumbnail, and onNewPhotoTaken
	 * decrements it, but only for non-burst shots. The histogram is held back while it is above
	 * zero.
	 */
	int uiBlocks = 0;

	ImageView focusClick;
	ShutterButtonIcon shutterClick;
	ImageView trashIconClick;

	HistogramView hist = null;

	FrameLayout smallDisplayFrame;

	private boolean isSceneWarningDisplayed = false;

	private static final int RATING_REQUEST_MIN_PHOTO_COUNT = 500;
	/**
	 * 7 × 24 × 3600 × 1000 = 604,800,000 ms, one week, which still fits in an int.
	 */
	private static final int WEEK_IN_MILIS = 604800000;

	/**
	 * Persistent rating state kept as files: the existence and last-modified time of the first
	 * record when the request was last posted, and the existence of the second marks it as
	 * accepted.
	 */
	private static File ratingRequestFlagFile = new File(FilmRoll.getBasePath(), "ratingNotification");
	public static File ratingRequestAcceptedFlagFile = new File(FilmRoll.getBasePath(), "ratingNotified");
	

	/**
	 * Restores screen state in this order: frame width, preferences, handedness, location,
	 * orientation, storage migration, camera resume, focus and metering areas, histogram and
	 * control mode. A handedness change ends the method early by relaunching.
	 */
	@Override 
	protected void onResume() {
		super.onResume();
		// Runs before preview.onResume so the display frame takes the width stored for the current
		// camera number.
		resizeToSavedWidth();
		controlsFragment = (FragmentControls) getSupportFragmentManager().findFragmentById(R.id.fragmentControls);
		exposureControl =  (ExposureControl) findViewById(R.id.exposureControl);
		
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Preferences may have changed in the settings screen while this activity was paused, so
		// they are passed to the preview again.
		preview.setPreferences(prefs);
 		viewFinder.setBase(this);
 		// Restores the thumbnail of the file last stored as the shared roll position, if that file
 		// still exists.
 		String mediumImagePath = prefs.getString("sharedRollPositionFile", null);
 		if (mediumImagePath != null) {
 			mediumImageFile = new File(mediumImagePath);
 			if (mediumImageFile.exists()) {
 				// Posted so the bitmap load runs on the UI thread after onResume has returned.
 				mediumImageView.post(new Runnable() {
					@Override
					public void run() {
						mediumImageView.setPhotoFile(mediumImageFile, roll.getScreenHeight(), true);
					}
				});
 			}
 		}
		isHapticEnabled = prefs.getBoolean("prefAllowHaptic",true);
		if (prefs.getBoolean("hideShutterIcon",false)) {
			shutterClick.setVisibility(View.GONE);
		} else {
			shutterClick.setVisibility(View.VISIBLE);
		}
		// The layout was inflated once in onCreate and isLeftHandLayout records which one. If the
		// preference no longer matches, a new instance is started with the other layout, and the
		// return keeps the rest of onResume from running on an activity that is finishing.
		if (prefs.getBoolean("prefLeftControls", false)) {
			controlsFragment.setLeftLayout();
			// if we are changing from right-handed to left then this activity needs to be done
			if (!isLeftHandLayout) {
				Intent i = new Intent(this, ManualCameraActivity.class);
				startActivity(i);
				finish();
				return;
			}

		} else {
			controlsFragment.setRightLayout();
            if (isLeftHandLayout) {
                Intent i = new Intent(this, ManualCameraActivity.class);
                startActivity(i);
                finish();
                return;
            }
		}

		boolean askedGeoTag = prefs.getBoolean(PREF_GEO_TAG_CONFIRMED, false);
		if (!askedGeoTag)  {
			// Shown on every resume until PREF_GEO_TAG_CONFIRMED is stored; the Yes button also
			// requests a location fix at once.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
			builder.setMessage("Enable Photo Location Tagging?")
	    	.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			prefs.edit().putBoolean(PREF_GEO_TAG,false).putBoolean(PREF_GEO_TAG_CONFIRMED, true).commit();
	    		}
	    	}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			prefs.edit().putBoolean(PREF_GEO_TAG,true).putBoolean(PREF_GEO_TAG_CONFIRMED, true).commit();
	    			app.getLocation(ManualCameraActivity.this);
	    		}
	    	});
			builder.create();
			
        	builder.show();
		}

		// When tagging is enabled a location fix is requested on every resume.
		if (prefs.getBoolean(PREF_GEO_TAG,false)) app.getLocation(this);

		// SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists only from API 9.
		if (prefs.getBoolean("prefAllowFlip", false)) {
			// Sensor landscape lets the device flip between both landscape directions; before API
			// 9 only fixed landscape is available.
			if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
				setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}			
		}  else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// An empty roll shows a placeholder image instead of a photo.
		if (roll != null && roll.getCount() == 0) {
			if (mediumImageView != null)
				mediumImageView.setImageResource(R.drawable.controlyourcamera);  
		}
		
		// The first resume only records the storage configuration. On a later resume, if the
		// configuration has changed, a worker thread updates the locations and then moves roll and
		// star files in that order. The saved value is updated at once without waiting for the
		// thread.
		if (savedStorageConfig == -1) {
			savedStorageConfig = roll.getPrefStorageConfig();
		} else { // if it's different, let's migrate
			if (savedStorageConfig != roll.getPrefStorageConfig()) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						roll.updateStorageLocations();
						roll.migrateRollPath();
						roll.migrateStarPath();
					}
				}).start();
				savedStorageConfig = roll.getPrefStorageConfig();
			}
		}

		// Clears the application's return-to-camera flag on each resume.
		app.setReturnToCamera(false);
		log("Shared Roll Position: " + app.getFilmRoll().getSharedRollPosition());
		// Puts the gallery back on the roll position shared with the other screens.
		smallRollGallery.setSelection(app.getFilmRoll().getSharedRollPosition());
	
		viewFinder.setBase(this);
		preview.onResume();

		// Marks the orientation for reset and sets the preview orientation to 0 before settings
		// are reapplied.
		orientationNeedsReset = true;

		preview.setOrientation(0);

		// The viewfinder's touch regions become the camera's focus and metering areas; onPause and
		// a camera switch clear them again.
		preview.setFocusAreas(viewFinder.getTouchList());
		preview.setMeteringAreas(viewFinder.getTouchList());
		preview.applySettings(true);

		// Looked up once; onHistogramUpdated looks it up again if it is still null.
		if (hist == null) hist = (HistogramView) findViewById(R.id.histogramView);

		if (preview.histogram.isEnabled()) {
			hist.setVisibility(View.VISIBLE);
		} else {
			hist.setVisibility(View.INVISIBLE);
		}
		fra.notifyDataSetChanged();
		smallRollGallery.refreshDrawableState();

		controlsFragment.updateLayout();
		
		// Restores the mode last stored by setControlMode, which writes it back to the same
		// preference. If the strip holds a view for that mode, the frame is scrolled so the view
		// starts at its left edge.
		int controlMode = prefs.getInt("controlMode", ShotControlApplication.CONTOL_MODE_NONE);
		setControlMode(controlMode, true);
		if (horzSettingsLayout.findViewById(controlMode) != null)
		horzSettingsFrame.scrollTo(Math.round(horzSettingsLayout.findViewById(controlMode).getX()), 0);
	}
	
	/**
	 * The icon and toast are picked from the lock state before the toggle, so they show the new
	 * state. The toggle itself runs on a worker thread, so getExposureLock may still return the
	 * old value for a short time. Nothing happens once the preview is released.
	 */
	public void onExposureLockClick(View v) {
		ImageView iv = (ImageView) v;
		if (!preview.isReleased) {
			if (!preview.getExposureLock()) {
				iv.setImageResource(R.drawable.evlocked);
				Toast t = Toast.makeText(this, "Auto Exposure Locked", Toast.LENGTH_SHORT);
				t.show();
			} else {
				iv.setImageResource(R.drawable.evunlocked);
				Toast t = Toast.makeText(this, "Auto Exposure Unlocked", Toast.LENGTH_SHORT);
				t.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					preview.toggleExposureLock();
				}
			}).start();
		}
	}
	/**
	 * Same pattern as onExposureLockClick, for the white-balance lock.
	 */
	public void onWhiteBalanceLockClick(View v) {
		ImageView iv = (ImageView) v;
		if (!preview.isReleased) {
			if (!preview.getWhiteBalanceLock()) {
				iv.setImageResource(R.drawable.wblocked);
				Toast t = Toast.makeText(this, "White Balance Locked", Toast.LENGTH_SHORT);
				t.show();
			} else {
				iv.setImageResource(R.drawable.wbunlocked);
				Toast t = Toast.makeText(this, "White Balance Unlocked", Toast.LENGTH_SHORT);
				t.show();
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					preview.toggleWhiteBalanceLock();
				}
			}).start();
		}
	}
	/**
	 * Releases the camera through preview.onPause and clears focus and metering areas; onResume
	 * sets them up again from the viewfinder touch list.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		smallRollGallery.setSelection(roll.getSharedRollPosition());
		preview.onPause();
		preview.setFocusAreas(null);
		preview.setMeteringAreas(null);

	} 

	/**
	 * Builds the whole screen. Window features and flags are set before setContentView, because a
	 * window feature must be requested before content is added. Listeners are wired after all
	 * views are found, and isUiLoaded is set last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		app = (ShotControlApplication) getApplication();
        // Each activity instance creates and binds its own ProManager and stores it on the
        // application, where the menu, the strip and onDestroy reach it.
        app.proManager = new ProManager(this);
        app.proManager.bindToGooglePlay();
        app.proManager.setProManagerListener(this);
		DeviceQuirks.isTestedDevice();

		loadSoundPool();

		// Process-wide caches are created only once; later activities reuse them.
		if (ShotControlApplication.photoDateCache == null) {
			ShotControlApplication.photoDateCache = new PhotoDateCache(this);
		}

		if (ShotControlApplication.dateLoader == null) {
			ShotControlApplication.dateLoader = new PhotoFileDateLoader();
		}

		// Slide-in shortened to 250 ms; onNewPhotoTaken plays it when a new photo appears.
		mediumImageSlideIn = AnimationUtils.loadAnimation(this, android.R.anim.slide_in_left);
		mediumImageSlideIn.setDuration(250);
	

		vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		setTheme(android.R.style.Theme_Light);

		if (Build.VERSION.SDK_INT >= ANDROID_BUILD_GINGERBREAD) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		// Must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		final SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);

		// The layout is fixed here for the lifetime of the instance; onResume compares the
		// preference with isLeftHandLayout and relaunches on a mismatch.
		if (prefs.getBoolean("prefLeftControls", false)) {
			setContentView(R.layout.main_left_hand);
			isLeftHandLayout = true;
		} else {
			setContentView(R.layout.main_right_hand);
			isLeftHandLayout = false;
		}
		
        // Hides the preferences button below API 13.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
       	View v = findViewById(R.id.buttonPrefs);
        v.setVisibility(View.GONE);
        }	
		horzSettingsLayout= (LinearLayout) findViewById(R.id.horizonalSettingsLayout);
		horzSettingsFrame = (HorizontalScrollView) findViewById(R.id.horizontalSettingsFrame);
		horzControlsSelectorScrollView = (HorizontalScrollView) findViewById(R.id.horizControlsScrollView);
		horzControlSelectorLinearLayout = (LinearLayout) findViewById(R.id.horzControlsLinearLayout);

		exposureLock = (ImageView) findViewById(R.id.exposureLockControl);
		whiteBalanceLock = (ImageView) findViewById(R.id.whiteBalanceLockControl);

		if (viewFinderPopColor == null) viewFinderPopColor = (ImageView) findViewById(R.id.viewFinderColorPop);
		// Kept fully transparent and pushed beyond its frame by negative padding until a shot sets
		// its alpha to 255.
		viewFinderPopColor.setPadding(-50, -50, -50, -50);
		viewFinderPopColor.setAlpha(0);
		if (viewFinderPopAnimation == null) viewFinderPopAnimation =  AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		if (ShotControlApplication.dateLoader == null) {
			ShotControlApplication.dateLoader = new PhotoFileDateLoader();
		}
		// Repeats the null check above because the loader must exist before it receives a context.
		ShotControlApplication.dateLoader.setContext(this);

		// The roll comes from the application. Registering this activity as its listener routes
		// onRollLoaded, onRollUpdate and onNewPhotoTaken here, and writing it back keeps the
		// application's reference in step.
		roll = app.getFilmRoll();

		if (roll == null) roll = app.getFilmRoll();
		roll.setRollUpdateListener(this);
		app.setFilmRoll(roll);

		smallRollGallery = (ForceableGallery) findViewById(R.id.galleryRoll); 
		smallRollGallery.setUnselectedAlpha(255);
		fra.setContext(getBaseContext());
		fra.setRoll(roll);
		smallRollGallery.setAdapter(fra);


		// Gallery selection callbacks wait until a fling settles instead of firing for each item
		// passed.
		smallRollGallery.setCallbackDuringFling(false);
 

		fra.setBase(this);
		fra.setGalleryListener(this);


		// Thumbnails are one eighth of the screen height in whole pixels, for example 720 / 8 =
		// 90.
		fra.setImageHeight(roll.getScreenHeight() /8);

		smallRollGallery.setSelection(roll.getSharedRollPosition());
		smallRollGallery.setOnItemSelectedListener(fra);
		smallRollGallery.setOnItemClickListener(fra);

		smallRollGallery.setSpacing(0);

		// Keeps drawing caches so thumbnails do not have to be redrawn during scrolls.
		smallRollGallery.setDrawingCacheEnabled(true);
		smallRollGallery.setPersistentDrawingCache(Gallery.PERSISTENT_ALL_CACHES);

		viewFinder = (ViewFinder) findViewById(R.id.viewFinder);

		// Any touch on the gallery slides the controls aside; returning false lets the gallery
		// still handle the touch.
		smallRollGallery.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setSmallGalleryWide();
				return false;
			}
		});

		// The adaptor adds its items to the selector row; starting with no mode leaves the row
		// empty until setControlMode fills it.
		controlSelectionAdaptor = new ControlsAdaptor();
		controlSelectionAdaptor.setContext(getBaseContext());
		controlSelectionAdaptor.selector = horzControlSelectorLinearLayout;
		controlSelectionAdaptor.setModeNone();

		// The preview gets its base activity and preferences before the viewfinder uses it as
		// exposure controller and before it is added to the frame.
		preview = new Preview(this);
		preview.setBase(this);
		preview.setPreferences(prefs);

		viewFinder.setExposureController(preview);


		FrameLayout v = (FrameLayout) findViewById(R.id.preview); 
		v.addView(preview);


		// The icon reports press and release to this activity for burst shooting, and a click
		// takes a single shot.
		shutterClick = (ShutterButtonIcon) findViewById(R.id.shutter);
		shutterClick.setShutterListener(this);
		shutterClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shootCamera();
			}
		});


		// Shared pattern for the mode buttons: a click on the mode that is already selected steps
		// to its next value, otherwise it selects the mode. A long click steps back, and returning
		// true consumes the event so no click follows.
		whiteBalanceButton = (TextView) findViewById(R.id.whiteBalanceButton);
		whiteBalanceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_WHITE_BALANCE)) {
					controlSelectionAdaptor.selectNext();
					hapticFeedback();
				} else {
					setWhiteBalanceSelection();
				}
			}
		});
		whiteBalanceButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_WHITE_BALANCE)) {
					controlSelectionAdaptor.selectPrevious();
					hapticFeedback();
				} else {
					setWhiteBalanceSelection();
				}
				return true;
			}
		});
		// The flash button only gets its long-click handler here.
		findViewById(R.id.controlsFlashButton).setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onFlashLongClick(v);
				return true;
			}
		});



		sceneButton = (TextView) findViewById(R.id.sceneButton);
		sceneButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_SCENE)) {

					controlSelectionAdaptor.selectNext();
					hapticFeedback();
				} else {
					setSceneModesSelection();
				}
			}
		});
		sceneButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_SCENE)) {
					controlSelectionAdaptor.selectPrevious();
					hapticFeedback();
				} else {
					setSceneModesSelection();
				}
				return true;
			}
		});
		
		filterButton = (TextView) findViewById(R.id.filterButton);
		filterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_FILTER)) {
					controlSelectionAdaptor.selectNext();
					hapticFeedback();
				} else {
					setFilterModesSelection();
				}
			}
		}); 
		filterButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_FILTER)) {
					controlSelectionAdaptor.selectPrevious();
					hapticFeedback();
				} else {
					setFilterModesSelection();
				}
				return true;
			}
		});

		isoButton = (TextView) findViewById(R.id.isoButton);
		isoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_ISO)) {
					controlSelectionAdaptor.selectNext();
					hapticFeedback();
				} else {
					setIsoModesSelection();
				}
			}
		});
		isoButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_ISO)) {
					controlSelectionAdaptor.selectPrevious();
					hapticFeedback();
				} else {
					setIsoModesSelection();
				}
				return true;
			}
		});
		
		// Unlike the other mode buttons, both focus buttons start a focus every time and then
		// select focus mode.
		focusButton = (TextView) findViewById(R.id.focusButton);	
		focusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusCamera();
				setFocusSelection();
				hapticFeedback();
			}
		});

		focusButtonRow2 = (TextView) findViewById(R.id.focusButtonRow2);
		focusButtonRow2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				focusCamera();
				setFocusSelection();
				hapticFeedback();
			}
		});

		// Touch regions and focus and metering areas are cleared before the switch, so regions set
		// on one camera are not applied to the next; the selector goes back to no mode.
		switchCameraButton = (ImageView) findViewById(R.id.switchCameraIcon);
		switchCameraButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewFinder.clearTouchList();
				preview.setFocusAreas(null);
				preview.setMeteringAreas(null);
				controlSelectionAdaptor.setModeNone();
				controlSelectionAdaptor.notifyDataSetChanged();
				preview.flipToNextCamera();
			}
		});

		sizeButton = (TextView) findViewById(R.id.sizeButton);
		sizeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_SIZE)) {
					controlSelectionAdaptor.selectNext();
					hapticFeedback();
				} else {
					onSizeButtonClick(v);
				}
			}
		});

		sizeButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_SIZE)) {

					controlSelectionAdaptor.selectPrevious();
					hapticFeedback();
				} else {
					onSizeButtonClick(v);
				}
				return true;
			}
		});
		// A click opens the full-screen viewer; a long click only shows a toast.
		if (mediumImageView == null) mediumImageView = (ThumbnailHolderView) findViewById(R.id.mediumPreviewImage);
		


		mediumImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				lauchFullScreenActivity();
			}
		});
		mediumImageView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				onPreviewLongClick();
				return true;
			}
		});

		// Registered last, so camera setting callbacks arrive only after all views exist.
		preview.setCameraSettingsListener(this);
		Log.d(TAG, "onCreate'd");
		isUiLoaded = true;
	}
 
	/**
	 * Each set*Selection method selects its mode with animated scrolling and then recolours the
	 * mode buttons.
	 */
	public void setFlashSelection() {
		setControlMode(ShotControlApplication.CONTOL_MODE_FLASH,true);
		updateButtonColors();
	} 
	 
	public void setFocusSelection() {
		setControlMode(ShotControlApplication.CONTOL_MODE_FOCUS,true);
		updateButtonColors();

	}
	 

	public void setWhiteBalanceSelection() {
		setControlMode(ShotControlApplication.CONTOL_MODE_WHITE_BALANCE,true);
		updateButtonColors();

	}

	public void setSceneModesSelection() {
		setControlMode(ShotControlApplication.CONTOL_MODE_SCENE,true);
		updateButtonColors();

	}
	
	public void setIsoModesSelection() {
		setControlMode(ShotControlApplication.CONTOL_MODE_ISO,true);
		updateButtonColors();
	}

	

	/**
	 * Built once. One stream at a time on the music stream; load returns the ID that
	 * playAdvanceSound plays.
	 */
	public void loadSoundPool() {
		if (pool == null) {
			pool = new SoundPool(1, AudioManager.STREAM_MUSIC, 100);
			audioCameraAdvancePoolID = pool.load(this, R.raw.cameraadvance, 1);
		}
	}

	/**
	 * Plays at the music stream's relative volume, e.g. level 6 of 15 gives 0.4 on both channels,
	 * with priority 1, no loop and rate 0.6, which plays slower and lower than recorded.
	 */
	public void playAdvanceSound() {	
		AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
		float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float volume =	streamVolumeCurrent / streamVolumeMax;
		pool.play(audioCameraAdvancePoolID, volume,volume, 1, 0, .60f);
	}

	/**
	 * A starred photo is never deleted here, only refused with a toast. With skipDeleteDialog set
	 * the file is deleted at once; otherwise a dialog that cannot be cancelled asks first. Both
	 * roll adaptors are notified after each delete.
	 */
	public void showDeleteConfirmation(final File file) {
		System.gc();
		pendingDelete = file;
		boolean hasStar = PhotoFileData.hasStar(file);
		if (hasStar) {
			Toast t = Toast.makeText(this, "Please Remove Star To Delete", Toast.LENGTH_SHORT);
			t.show();
		} else {
			boolean pref = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("skipDeleteDialog", false);
			if (pref) {				
				roll.deletePhoto(pendingDelete);
				lfra.notifyDataSetChanged();
				fra.notifyDataSetChanged();
			} else {

				// The Delete button removes whatever pendingDelete holds at the moment it is
				// pressed; Cancel clears it.
				AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
				builder.setMessage("Are you sure you want to delete this photo?\n" + pendingDelete.getName())
				.setCancelable(false)
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						roll.deletePhoto(pendingDelete);
						lfra.notifyDataSetChanged();
						fra.notifyDataSetChanged();
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						pendingDelete = null;
						try {
							dialog.cancel();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}

	
	/**
	 * Called when the roll finishes loading, on a thread that sleeps in 250 ms steps until
	 * onCreate is done; the adaptor refresh is then posted to the UI thread.
	 */
	@Override
	public void onRollLoaded() {
		// wait until onCreate has finished building the UI
		while (!isUiLoaded) {
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		smallRollGallery.post(new Runnable() {
			@Override
			public void run() {
				fra.notifyDataSetChanged();
			}
		}); 
	}
	
	/**
	 * The animation is loaded on the calling thread, but all view work is posted to the UI thread.
	 * Both adaptors are refreshed, and the gallery is laid out before it fades in over 500 ms.
	 */
	@Override
	public void onRollUpdate() {
		final Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		smallRollGallery.post(new Runnable() {
			@Override
			public void run() {
				fra.notifyDataSetChanged();
				lfra.notifyDataSetChanged();
				fadeIn.setDuration(500);
				// Lays the gallery out at once so the fade-in shows the new items.
				smallRollGallery.forceLayoutNow();
				smallRollGallery.startAnimation(fadeIn);
			}
		});
	}


	/**
	 * Hides or shows the preview view and records the state in isCameraPaused.
	 */
	public void pauseCamera() {
		isCameraPaused = true;
		preview.setVisibility(View.GONE);
	}

	public void resumeCamera() {
		isCameraPaused = false;
		preview.setVisibility(View.VISIBLE);
	}

	public void onFocusStarted() {
		focusClick.setEnabled(false);
	}

	public void onFocusCompleted() {
		focusClick.setEnabled(true);
	}

	/**
	 * Only the first down event before a key up acts. Volume and search keys run the function
	 * stored for them in preferences. Keys this method does not handle return false so the system
	 * processes them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean handled = true;

		if (!isKeyDown) {
			isKeyDown = true;

			if (keyCode == KeyEvent.KEYCODE_BACK) {
				finish(); // Back pressed: finish this activity
			} else if (keyCode == KeyEvent.KEYCODE_FOCUS) {
				// The focus key focuses once per press and ignores auto-repeat.
				if (event.getRepeatCount() < 1) {
					focusCamera();
				}
			} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
				// The camera key takes one shot on its first event and turns burst on; onKeyUp
				// turns burst off.
				if (event.getRepeatCount() < 1) shootCamera(); 
				preview.setBurst(true);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// The preference is a numeric string. The default 0 matches no function, so
				// handled is false and the volume key keeps its usual effect.
				int keyValue = Integer.parseInt(prefs.getString("btnVolumeDownFunction","0"));
				handled = processFunctionForKeyPress(keyValue);
			} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				int keyValue = Integer.parseInt(prefs.getString("btnVolumeUpFunction","0"));
				handled = processFunctionForKeyPress(keyValue);
			} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
				SharedPreferences prefs = PreferenceManager
						.getDefaultSharedPreferences(this);
				// The search key defaults to function 6, the shutter.
				int keyValue = Integer.parseInt(prefs.getString("btnSearchFunction","6")); 
				handled = processFunctionForKeyPress(keyValue);
			} else {
				handled = false;
			}
		} 

		return handled;
	}

	/**
	 * Clears the key gate for every key, then sends release events to the functions, so functions
	 * that react to the release (the shutter ending a burst) see it.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = true;
		isKeyDown = false;


		if (keyCode == KeyEvent.KEYCODE_FOCUS) {
			// releasing the focus key does nothing

		} else if (keyCode == KeyEvent.KEYCODE_CAMERA) {
			preview.setBurst(false);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			int keyValue = Integer.parseInt(prefs.getString("btnVolumeDownFunction","0"));
			handled = processFunctionForKeyPressUp(keyValue);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			int keyValue = Integer.parseInt(prefs.getString("btnVolumeUpFunction","0"));
			handled = processFunctionForKeyPressUp(keyValue);
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			int keyValue = Integer.parseInt(prefs.getString("btnSearchFunction","6")); 
			handled = processFunctionForKeyPressUp(keyValue);
		} else {
			handled = false;
		}



		return handled;
	}

	/**
	 * Waits on the calling thread until the roll has saved its photo, releases thumbnail
	 * references on a worker thread and opens the light-box screen without waiting for that
	 * thread.
	 */
	public void showLightBox(View v) {
		waitForSavingPhoto();
		new Thread(new Runnable() {
			@Override
			public void run() {
		fra.purgeViewReferences();
		try {
			mediumImageView.recycle();
		} catch (Exception e) {
			e.printStackTrace();
				}
			}
		}).start();

		Intent i = new Intent(this, SwipeyTabsSampleActivity.class);
		startActivity(i);
	}

	/**
	 * Function codes shared by the volume and search keys: 1 zoom in, 2 zoom out, 3 exposure up, 4
	 * exposure down, 5 focus, 6 shutter press with burst, 7 focus then shoot. Any other value
	 * returns false.
	 */
	private boolean processFunctionForKeyPress(int keyValue) {
		boolean handled = false;
		switch (keyValue) {
		case (1): {
			preview.zoomInButton();
			handled = true;
			break;
		}
		case (2): {
			preview.zoomOutButton();
			handled = true;
			break;
		}
		case (3): {
			preview.exposurePlus();
			handled = true;
			break;

		}
		case (4): {
			preview.exposureMinus();
			handled = true;
			break;
		}
		case (5): { 
			focusCamera();
			handled = true;
			break;

		}
		case (6): {
			onShutterButtonDown();
			handled = true;
			break;
		}
		case (7): {
			preview.focusAndShoot();
			handled = true;
			break;
		}
		} 
		return handled;
	}

	/**
	 * Only code 6 acts on release, ending the burst; codes 1 to 7 still return true so a release
	 * is consumed whenever its press was.
	 */
	private boolean processFunctionForKeyPressUp(int keyValue) {
		boolean handled = false;
		switch (keyValue) {
		case (1): {
			 
			handled = true;
			break;
		}
		case (2): {
		
			handled = true;
			break;
		}
		case (3): {
			 
			handled = true;
			break;

		}
		case (4): {
			 
			handled = true;
			break;
		}
		case (5): { 
		
			handled = true;
			break;

		}
		case (6): {
			onShutterButtonUp();
			handled = true;
			break;
		}
		case (7): {
			handled = true;
			break;
		}
		} 
		return handled;
	}


	/**
	 * The white-balance and exposure locks block focusing. The later checks override the earlier
	 * message, so with both locks the toast names both, and with one lock it names that one.
	 */
	private void focusCamera() {
		if (preview.getWhiteBalanceLock() || preview.getExposureLock()) {
			String message = "";
			if (preview.getWhiteBalanceLock()) message = "Focus blocked by WB Lock.";
			if (preview.getExposureLock()) message = "Focus blocked by EV Lock.";
			if (preview.getWhiteBalanceLock() && preview.getExposureLock()) message = "Focus blocked by WB and EV Locks.";
			message+="\nRelease lock to allow focus.";
			Toast t = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			t.show();
		} else {
			preview.focus(true);
		}
	}

	/**
	 * A plain shot counts as burst number 0.
	 */
	public void shootCamera() {
		shootCamera(0);
	}
	public void shootCamera(int burstNo) {

		// older HTC devices must not start a new shot while one is still being taken
		if ((!Preview.DEVICE_MANUFACTURER.equalsIgnoreCase("HTC")) || Preview.DEVICE_SDK >= Build.VERSION_CODES.HONEYCOMB_MR2 ||  !preview.isTakingShot )  {
		// The shot is skipped only when all three checks fail: the manufacturer matches, the SDK
		// is below 13 and a shot is in progress. A skipped call shows no flash either. Burst
		// number 0 adds one entry to uiBlocks and slides the medium thumbnail out.
		if (burstNo == 0) uiBlocks++;
		// takePhoto runs on a worker thread so the UI thread is not held while the camera works.
		new Thread(new Runnable() {
			@Override
			public void run() {
				preview.takePhoto(shutterCallback, jpegCallback);
			}
		}).start();

			// Only the first frame of a burst slides the thumbnail out; the animation is created
			// once and keeps its end position until onNewPhotoTaken slides the new image in.
			if (burstNo == 0) {

				if (shootFadeOut == null) {
					shootFadeOut = AnimationUtils.loadAnimation(ManualCameraActivity.this, android.R.anim.slide_out_right);
					shootFadeOut.setDuration(250);
					shootFadeOut.setFillAfter(true);
				}
				if (mediumImageView != null) mediumImageView.startAnimation(shootFadeOut);
			}
		// Every frame, including each burst frame, flashes the viewfinder overlay.
		viewFinderPopColor.setAlpha(255);
		displayViewFinderPop();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) { 
		// Item IDs 1 and 0 are matched in onOptionsItemSelected.
		menu.add(0, 1, 0, "Report Issue").setIcon(android.R.drawable.ic_menu_report_image);
		menu.add(0, 0, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 	
	    boolean handled = true;
		switch (item.getItemId()) {
		case 0: {
			startActivity(new Intent(this, Preferences.class));
			break;
		}
		case 1: {
			sendBugReport();
			break;
		}  
		default:
			handled = false;
		}
		return handled;
	}

	/**
	 * Sends the device report on a worker thread and at the same time opens an email draft with
	 * the device fields and camera parameters.
	 */
	public void sendBugReport() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				app.sendDeviceReport(preview);
			}
		}).start();
		Intent email = new Intent(Intent.ACTION_SEND);
		String[] aEmailList = { "cases@bugreports.example" };

		StringBuffer bugEmail = new StringBuffer(); 
		bugEmail.append("Please describe your issue here:\n\n");
		bugEmail.append("\nDevice: " + Preview.DEVICE_DEVICE + " (" + app.getInstallID()  + ")");
		bugEmail.append("\nModel: " + preview.DEVICE_MODEL);
		bugEmail.append("\nManufacturer: " + Preview.DEVICE_MANUFACTURER); 
		bugEmail.append("\nBrand: " + preview.DEVICE_BRAND);
		bugEmail.append("\nSDK Version: " + Preview.DEVICE_SDK);
		bugEmail.append("\nOS: " + Preview.DEVICE_RELEASE);
		try {
			// The parameter string is split on semicolons so each parameter sits on its own line;
			// if reading it throws, the camera is reported as unavailable instead.
			bugEmail.append("\nCamera Details: " + preview.getParametersString().replaceAll(";", "\n"));
		} catch (Exception e1) {
			bugEmail.append("\nCAMERA IS NOT AVAILABLE (crashed camera driver?)");
		}

		email.putExtra(Intent.EXTRA_EMAIL, aEmailList);
		email.putExtra(Intent.EXTRA_SUBJECT, "User Report On " + Preview.DEVICE_MANUFACTURER + " " + preview.DEVICE_MODEL);
		email.setType("plain/text");
		email.putExtra(android.content.Intent.EXTRA_TEXT, bugEmail.toString());
		startActivity(email);
	} 

	/**
	 * Makes sure the application holds a roll before storing the position in it.
	 */
	@Override
	public void setSharedRollPosition(int position) {
		if (app.getFilmRoll() == null) 	app.setFilmRoll(roll);
		app.filmRoll.setSharedRollPosition(position);
	}

	/**
	 * A click stores the position and slides the controls aside; the thumbnail update comes
	 * through smallRollSelection.
	 */
	@Override
	public void smallRollClick(int position) {
		roll.setSharedRollPosition(position);
		setSmallGalleryWide();
	}

	@Override
	public void largeRollClick(int position) {		
	}

	/**
	 * Stores the position, then updates the medium thumbnail. If it already shows the file at the
	 * new position, only the file reference is refreshed. Otherwise the old image fades out over
	 * 250 ms, and after a 250 ms delay the view is recycled, loads the new file and fades in over
	 * 500 ms.
	 */
	@Override
	public void smallRollSelection(int position, boolean fromClick) {

		roll.setSharedRollPosition(position);  
		setSmallGalleryWide();
		if (mediumImageView == null) {
			mediumImageView = (ThumbnailHolderView) findViewById(R.id.mediumPreviewImage);
		}

		// if previously selected
		if ( (mediumImageFile != null && roll.getSharedRollPositionFile() != null) && 
				mediumImageFile.getPath().equals(roll.getSharedRollPositionFile().getPath())) {
			// Same file as before, so no reload or animation.
			mediumImageFile = roll.getImageAt(roll.getSharedRollPosition());
			mediumImageView.baseFile = mediumImageFile;
		} else {
			final Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
			fadeOut.setDuration(250 );
			mediumImageView.post(new Runnable() {
				@Override
				public void run() {
					mediumImageView.startAnimation(fadeOut);
				}
			});

			mediumImageFile = roll.getImageAt(roll.getSharedRollPosition());
			File curFile = mediumImageFile;
			if (curFile == mediumImageFile) {
				final Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
				fadeIn.setDuration(500);
				// The 250 ms delay matches the fade-out length, so the image is replaced only
				// after it has faded.
				mediumImageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						mediumImageView.recycle();
						if (firstMediumImage) {
							firstMediumImage = false;
							mediumImageView.startAnimation(fadeIn);
						} else {
							mediumImageView.startAnimation(fadeIn);
						}
						mediumImageView.setPhotoFile(mediumImageFile, roll.getScreenHeight(), true);
						mediumImageView.checkForStarChange(); 
						smallRollGallery.refreshDrawableState();
					}
				}, 250);
			}
		}



	}

	/**
	 * Runs only while the settings frame sits at translation 0. The frame slides 450 px right and
	 * the gallery by three quarters of a quarter of the frame width, e.g. 800 / 4 = 200, and 0.75
	 * × 200 = 150 px. Calls during the slide or after it do nothing, and setFullHorzControls moves
	 * both back to 0.
	 */
	private void setSmallGalleryWide() {


		int controlsDisplacement = horzSettingsFrame.getMeasuredWidth() / 4;

		horzSettingsFrame.animate().setDuration(250);
		smallRollGallery.animate().setDuration(250);

		if (horzSettingsFrame.getTranslationX() == 0) {
			
			try {
				horzSettingsFrame.animate().translationX(450);
				smallRollGallery.animate().translationX(Math.round(0.75f * controlsDisplacement));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void onPreviewLongClick() {
		Toast t = Toast.makeText(this, "Long Click", Toast.LENGTH_SHORT);
		t.show();
	}

	/**
	 * Fades the gallery and histogram out, then on a worker thread waits for the save to finish
	 * and polls up to 20 × 100 ms = 2 s while the shared position still points at the last photo.
	 * It then shows every roll item and opens the full-screen viewer.
	 */
	private void lauchFullScreenActivity() {
		final  Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		fadeOut.setDuration(500);
		smallRollGallery.startAnimation(fadeOut);
		if (preview.prefHistogram) hist.startAnimation(fadeOut);
		new Thread(new Runnable() {
			@Override
			public void run() {
				waitForSavingPhoto();
				int launchAttempt = 0;
				while (lastPhoto != null && launchAttempt < 20 && 
						roll.getSharedRollPositionFile() == lastPhoto && 
						lastPhoto.exists()) {
					launchAttempt++;
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			
				roll.setFilterMode(FilmRollInterface.FILTER_MODE_ALL);
				Intent i = new Intent (ManualCameraActivity.this, Touch.class);
				startActivity(i); 
			}
		}).start();
	}

	/**
	 * Blocks the calling thread, polling every 50 ms, until the roll is no longer saving. The
	 * toast is shown only when a save is in progress on entry.
	 */
	public void waitForSavingPhoto() {
		if (roll.isSavingPhoto()) {
			// The toast needs the UI thread; the wait may run on a worker thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(ManualCameraActivity.this, "Waiting For Photo To Save...", Toast.LENGTH_SHORT).show();
				}
			});
		}
		while (roll.isSavingPhoto()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void largeRollSelection(int position) {
	}


	/**
	 * Passes new camera parameters to the controls fragment and the exposure control, rebuilds the
	 * settings strip, then resizes the display frame to the new picture aspect.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCameraParametersUpdated(final CameraController camera) {

		controlsFragment.onCameraParametersUpdated(camera);
		if (exposureControl != null) {
			exposureControl.onCameraParametersUpdated(camera);
		}
		exposureControl.onCameraSettingsApplied(camera);
		updateHorzSettingsLayout(camera);


		resizeFrameWidth();
	}

	/**
	 * Reads the width stored for this camera number under "previewWidth-<number>"; the default
	 * FILL_PARENT is -1. Only a positive stored width is applied directly, but any mismatch with
	 * the current width leads to a recalculation by resizeFrameWidth.
	 */
	public void resizeToSavedWidth() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		FrameLayout largeDisplay = (FrameLayout) findViewById(R.id.largeDisplayFrame);
		ViewGroup.LayoutParams parms = largeDisplay.getLayoutParams();

		parms.width = prefs.getInt("previewWidth-" + preview.getCameraNumber(), ViewGroup.LayoutParams.FILL_PARENT);
		if (parms.width != largeDisplay.getWidth()) {
			if (parms.width > 0) {
				largeDisplay.setLayoutParams(parms);
				largeDisplay.getRootView().forceLayout();
			}
			resizeFrameWidth();
		}
	}
	public void resizeToCurrentPhotoWidth() {
	}


	/**
	 * Width = round(frame height × picture width / picture height), using the target size, or the
	 * largest size when no target is set. For 3264 by 2448 and a 720 px frame the result is 960.
	 * The width is stored even before layout, when the height is 0, and resizeToSavedWidth ignores
	 * that 0. The layout and megapixel label change only once the frame has a height.
	 */
	public void resizeFrameWidth() {
		String size = preview.getSizeTarget();
		if (size == null) size = preview.getLargestPhotoSize();

		if (size != null) {

			widthRatio = (float) Utils.parseResolutionX(size)/Utils.parseResolutionY(size);
			FrameLayout largeDisplay = (FrameLayout) findViewById(R.id.largeDisplayFrame);
			int largeWidth = Math.round((largeDisplay.getHeight() * widthRatio));

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefs.edit().putInt("previewWidth-" + preview.getCameraNumber(), largeWidth).
			putInt("previewHeight-" + preview.getCameraNumber(), preview.getHeight()).commit();
			
			if (largeDisplay.getHeight() > 0) {
				ViewGroup.LayoutParams parms = largeDisplay.getLayoutParams();
				parms.width = largeWidth;

				updateMegaPixels(preview);
				// Layout is requested only when the width actually changes.
				if (parms.width != largeDisplay.getWidth()) {
					largeDisplay.setLayoutParams(parms);
					largeDisplay.getRootView().forceLayout();
				}
			} 
		}
	}

	/**
	 * Integer arithmetic rounds down to one decimal: 3264 x 2448 x 10 = 79,902,720, divided by
	 * 1,000,000 gives 79, which shows as 7.9MP. The product stays below the int limit up to about
	 * 214 million pixels. If anything throws, the method is called again 500 ms later on the UI
	 * thread, with no retry limit.
	 */
	void updateMegaPixels(final CameraController camera)  {
		try {
		double megapixels = ((double) Math.round((camera.getPictureSize().width * camera.getPictureSize().height * 10)/1000000) / 10.0);			
		sizeButton.setText(String.valueOf(megapixels) + MP);
		} catch (Exception e) {
			sizeButton.postDelayed(new Runnable() {
				public void run() {
					updateMegaPixels(camera);
				}
			}, 500);
		}		
	}

	/**
	 * Refreshes the strip and button colours. The posted runnable hides the exposure control while
	 * auto-exposure is locked, shows it again when unlocked and sets both lock icons.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCameraSettingsApplied(CameraController camera) {
		updateHorzSettingsLayout(camera);
		updateButtonColors();

		exposureLock.post(new Runnable() {
			public void run() {
				if (preview.getExposureLock() && exposureControl.getVisibility() == View.VISIBLE) exposureControl.setVisibility(View.GONE);
				if (!preview.getExposureLock() && exposureControl.getVisibility() == View.GONE) exposureControl.setVisibility(View.VISIBLE);
				if (preview.getExposureLock()) {
					exposureLock.setImageResource(R.drawable.evlocked);
				} else {
					exposureLock.setImageResource(R.drawable.evunlocked);
				}
				if (preview.getWhiteBalanceLock()) {
					whiteBalanceLock.setImageResource(R.drawable.wblocked);
				} else {
					whiteBalanceLock.setImageResource(R.drawable.wbunlocked);
				}
			}
		});

		controlsFragment.onCameraSettingsApplied(camera);
		exposureControl.onCameraSettingsApplied(camera);
	}

	/**
	 * Slides the gallery and settings frame back to translation 0 over 250 ms. View.animate
	 * returns the same animator each time, so the listener set here replaces earlier ones and also
	 * stays attached to later animations of the frame, including the slide in setSmallGalleryWide.
	 */
	public void setFullHorzControls() {
	
		View frame = findViewById(R.id.horizontalSettingsFrame);
		if (frame != null) {

			smallRollGallery.animate().setDuration(250);
			smallRollGallery.animate().translationX(0);
			frame.animate().setDuration(250);
			frame.animate().setListener(new Animator.AnimatorListener() {
				@Override 
				public void onAnimationCancel(Animator animation) {
				}
				@Override
				public void onAnimationEnd(Animator animation) { 
					// The looked-up view is not used; the strip itself scrolls back to its start.
					View curControlView = horzSettingsLayout.findViewById(controlSelectionAdaptor.getControlMode());
					horzSettingsLayout.scrollTo(0, 0);
				}
				@Override 
				public void onAnimationRepeat(Animator animation) { 

				}
				@Override 
				public void onAnimationStart(Animator animation) {
					View v = findViewById(R.id.horizontalSettingsFrame);
					if (v!= null) {
						v.setVisibility(View.VISIBLE);
						
						View curControlView = horzSettingsLayout.findViewById(controlSelectionAdaptor.getControlMode());
					}
				}
			});

			frame.animate().translationX(0);
			updateHorzSettingsLayout(preview);
		}
		
	}
	
	/**
	 * Locks on the camera object while it reads values. Flash and focus are always shown. Promo,
	 * white balance and filter entries are added or removed by their condition. ISO, scene and
	 * size appear only when white balance is also supported; if ISO, scene or size are themselves
	 * unsupported their entries are left as they were.
	 */
	private void updateHorzSettingsLayout(final CameraController camera) {
		synchronized(camera) {
		updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_FLASH, camera.getFlashMode());
    	updateWhiteBalanceButtonColor((TextView) horzSettingsLayout.findViewById(
    			ShotControlApplication.CONTOL_MODE_FLASH).findViewById(R.id.control_twoline_line1_textview));		
		updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_FOCUS, camera.getFocusMode());
    	updateWhiteBalanceButtonColor((TextView) horzSettingsLayout.findViewById(
    			ShotControlApplication.CONTOL_MODE_FOCUS).findViewById(R.id.control_twoline_line1_textview));

	    // The promo entry shows when a manager exists, the licence is not pro and a price is
	    // known.
	    boolean showPromoControl = (app.proManager != null) & !app.proManager.isPro() && (app.proManager.getPrice() != null);
		
		// The promo is placed at index 2 of the strip when the strip has more than two children.
		if (showPromoControl) {					
			updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_WATERMARK, SHOT_CONTROL_LOGO, 2);
	    	updateWhiteBalanceButtonColor((TextView) horzSettingsLayout.findViewById(
	    			ShotControlApplication.CONTOL_MODE_WATERMARK).findViewById(R.id.control_twoline_line1_textview));
		} else {
			removeHorzSettingForControl(ShotControlApplication.CONTOL_MODE_WATERMARK);
		}

		if (camera.isWhiteBalanceSupported()) {
	    	updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_WHITE_BALANCE, camera.getWhiteBalanceValue());
	    	updateWhiteBalanceButtonColor((TextView) horzSettingsLayout.findViewById(
	    			ShotControlApplication.CONTOL_MODE_WHITE_BALANCE).findViewById(R.id.control_twoline_line1_textview));
		} else {
			removeHorzSettingForControl(ShotControlApplication.CONTOL_MODE_WHITE_BALANCE);
		}
		
		if (camera.isFilterSupported()) {
		 
	    	updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_FILTER, camera.getFilterValue());
	    	updateFilterButtonColor((TextView) horzSettingsLayout.findViewById(
	    			ShotControlApplication.CONTOL_MODE_FILTER).findViewById(R.id.control_twoline_line1_textview));
		} else {
			removeHorzSettingForControl(ShotControlApplication.CONTOL_MODE_FILTER);
		}

		if (camera.isIsoSupported()) {
			if (camera.isWhiteBalanceSupported()) {
				updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_ISO, camera.getIsoValue());
		    	updateIsoButtonColor((TextView) horzSettingsLayout.findViewById(
		    			ShotControlApplication.CONTOL_MODE_ISO).findViewById(R.id.control_twoline_line1_textview));
			} else {
				removeHorzSettingForControl(ShotControlApplication.CONTOL_MODE_ISO);
			}
		}
		
		
		if (camera.isSceneSupported()) {
			if (camera.isWhiteBalanceSupported()) {
				updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_SCENE, camera.getSceneMode());
		    	updateSceneButtonColor((TextView) horzSettingsLayout.findViewById(
		    			ShotControlApplication.CONTOL_MODE_SCENE).findViewById(R.id.control_twoline_line1_textview));
			} else {
				removeHorzSettingForControl(ShotControlApplication.CONTOL_MODE_SCENE);
			}
		} 
		
		if (camera.getPictureSizes() != null && camera.getPictureSizes().size() > 1) {
			if (camera.isWhiteBalanceSupported()) {
				updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_SIZE, camera.getPictureSizeString());
		    	updateSizeButtonColor((TextView) horzSettingsLayout.findViewById(
		    			ShotControlApplication.CONTOL_MODE_SIZE).findViewById(R.id.control_twoline_line1_textview));
			} else {
				removeHorzSettingForControl(ShotControlApplication.CONTOL_MODE_SIZE);
			}
		}
		}
	}

	/**
	 * Strip entries are found by a view ID equal to the control type.
	 */
	private void removeHorzSettingForControl(int type) {
		if (horzSettingsLayout.findViewById(type) != null) {
			horzSettingsLayout.removeView(horzSettingsLayout.findViewById(type));
		}
	}

	private void updateHorizSettingForControl(final int type, String selection) {
		updateHorizSettingForControl(type, selection, -1);
	}
	/**
	 * Creates the entry once per control type. Later calls only refresh its selected state and its
	 * second line. The new view is added on the UI thread at idealPosition when that index already
	 * exists, e.g. 2 with five children; otherwise it is appended.
	 */
	private void updateHorizSettingForControl(final int type, final String selection, final int idealPosition) {
		if (horzSettingsLayout.findViewById(type) == null) {
			final View v = ShotControlApplication.getControlSettingTwoRowView(
					horzSettingsLayout,
					ShotControlApplication.CONTROL_MODE_LABEL_LONG[type], 
					selection,
					type);	 
			
			v.getRootView().setClickable(true);
			v.setSelected(true);
			// A press on an entry brings the full strip back; returning false lets the click
			// listener still run.
			v.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						setFullHorzControls();
					}
					return false;
				}
			});
			v.getRootView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setControlMode(type, true);
					// Entries past the frame's middle are scrolled to the centre, e.g. frame width
					// 800 and entry x 600 gives a scroll to 600 - 400 = 200.
					int vOffset = Math.round(horzSettingsLayout.findViewById(type).getX());
					if (vOffset > horzSettingsFrame.getWidth() / 2) horzSettingsFrame.smoothScrollTo(vOffset - horzSettingsFrame.getWidth() / 2, 0);
				}
			});
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (idealPosition >= 0 && horzSettingsLayout.getChildCount() > idealPosition) {
						horzSettingsLayout.addView(v, idealPosition);
					} else {
						horzSettingsLayout.addView(v); 
					}
				}
			});
		}
		// Runs on the UI thread; exceptions are ignored, so a missing entry leaves the strip
		// unchanged.
		horzSettingsLayout.post(new Runnable() {
			@Override
			public void run() {
				try {
				if (controlSelectionAdaptor.getControlMode() == type) {
					horzSettingsLayout.findViewById(type).setSelected(true);
				} else {
					horzSettingsLayout.findViewById(type).setSelected(false);
				}
				((TextView) horzSettingsLayout.findViewById(type).findViewById(R.id.control_twoline_line2_textview)).setText(selection);
				((TextView) horzSettingsLayout.findViewById(type).findViewById(R.id.control_twoline_line2_textview)).setTextColor(Color.WHITE);

				} catch (Exception e) {
				}			
			}
		});
	}

	/**
	 * Recolours the six mode buttons on the main layout; the size button is coloured only from
	 * updateHorzSettingsLayout.
	 */
	private void updateButtonColors() { 

		updateIsoButtonColor(isoButton);

		updateFocusButtonColor(focusButton);
		updateFocusButtonColor(focusButtonRow2);
		updateWhiteBalanceButtonColor(whiteBalanceButton);
		updateSceneButtonColor(sceneButton);     
		updateFilterButtonColor(filterButton);  
	}
	
	/**
	 * Posted, so callers on any thread can recolour a view. The orange colour marks a value that
	 * differs from the default.
	 */
	public void setTextOn(final TextView v) {
		v.post(new Runnable() {
			@Override
			public void run() {
				v.setTextColor(Color.parseColor("#FFBB33"));
			}
		});
	}
	
	/**
	 * The blue colour marks a default value.
	 */
	public void setTextOff(final TextView v) {
		v.post(new Runnable() {
			@Override
			public void run() {
				v.setTextColor(getResources().getColor(R.color.icsBlueDark));
			}
		});
	}
	
	/**
	 * The selected mode's label is underlined across its whole text. Unhighlighting rebuilds the
	 * text without any span, which drops the underline.
	 */
	public void setTextHighlighted(final TextView v, boolean doHighlight) {
		if (doHighlight) {
			v.post(new Runnable() {
				@Override
				public void run() {
					SpannableString spannableString = new SpannableString(v.getText().toString());		   
					 spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), 0);

					 v.setText(spannableString);
				}
			});
		} else {
			v.post(new Runnable() {
				@Override
				public void run() {
					SpannableString spannableString = new SpannableString(v.getText().toString());		   

					 v.setText(spannableString);
				}
			});
		}
	}
	/**
	 * Underline follows the selected mode; the colour is on for any ISO value other than "auto"
	 * and off for null or "auto".
	 */
	private void updateIsoButtonColor(TextView isoButton) {
		
		if (controlSelectionAdaptor.getControlMode() == ShotControlApplication.CONTOL_MODE_ISO) {
			setTextHighlighted(isoButton, true);
		} else {
			setTextHighlighted(isoButton, false);
		}
		String isoMode = preview.getIsoValue();
		if ((isoMode != null) && (!isoMode.equals("auto"))) {
			setTextOn(isoButton);
		} else {
			setTextOff(isoButton);
		}
	} 
	
	private void updateFocusButtonColor(TextView focusButton) {
		
		if (controlSelectionAdaptor.getControlMode() == ShotControlApplication.CONTOL_MODE_FOCUS) {
			setTextHighlighted(focusButton, true);
		} else {
			setTextHighlighted(focusButton, false);
		}

		String mode = preview.getFocusMode();
		// Focus compares with "auto" ignoring case, unlike ISO, white balance and scene.
		if ((mode != null) && (!mode.equalsIgnoreCase("auto"))) {
			setTextOn(focusButton);
		} else {
			setTextOff(focusButton);
		}
	}

	private void updateWhiteBalanceButtonColor(TextView whiteBalanceButton) { 

		
		if (controlSelectionAdaptor.getControlMode() == ShotControlApplication.CONTOL_MODE_WHITE_BALANCE) {
			setTextHighlighted(whiteBalanceButton, true);
		} else {
			setTextHighlighted(whiteBalanceButton, false);
		}
		
		String mode = preview.getWhiteBalanceValue();
		if ((mode != null) && (!mode.equals("auto"))) {
			setTextOn(whiteBalanceButton);
		} else {
			setTextOff(whiteBalanceButton);
		}
	}
	private void updateWatermarkButtonColor(TextView watermarkButton) { 

		
		if (controlSelectionAdaptor.getControlMode() == ShotControlApplication.CONTOL_MODE_WATERMARK) {
			setTextHighlighted(watermarkButton, true);
		} else {
			setTextHighlighted(watermarkButton, false);
		}
		
		// The mode is the fixed logo label, so this check always colours the label on.
		String mode = SHOT_CONTROL_LOGO;
		if ((mode != null) && (!mode.equals("auto"))) {
			setTextOn(watermarkButton);
		} else {
			setTextOff(watermarkButton);
		}
	}
	
	private void updateSceneButtonColor(TextView sceneButton) {
		
		if (controlSelectionAdaptor.getControlMode() == ShotControlApplication.CONTOL_MODE_SCENE) {
			setTextHighlighted(sceneButton, true);
		} else {
			setTextHighlighted(sceneButton, false);
		}
		

		String mode = preview.getSceneMode();
		if ((mode != null) && (!mode.equals("auto"))) {
			setTextOn(sceneButton);
		} else {
			setTextOff(sceneButton);
		}
	}

	
	private void updateFilterButtonColor(TextView filterButton) {
		
		if (controlSelectionAdaptor.getControlMode() == ShotControlApplication.CONTOL_MODE_FILTER) {
			setTextHighlighted(filterButton, true);
		} else {
			setTextHighlighted(filterButton, false);
		}
		

		
		String mode = preview.getFilterValue();
		// The filter's default value is "none" rather than "auto".
		if ((mode != null) && (!mode.equals("none"))) {
			setTextOn(filterButton);
		} else {
			setTextOff(filterButton);
		}
	} 
	
	/**
	 * Size has no default value, so only the underline changes and the colour stays off.
	 */
	private void updateSizeButtonColor(TextView sizeButton) {
		
		if (controlSelectionAdaptor.getControlMode() == ShotControlApplication.CONTOL_MODE_SIZE) {
			setTextHighlighted(sizeButton, true);
		} else {
			setTextHighlighted(sizeButton, false);
		}
		
		setTextOff(sizeButton);
	}

	private void setFilterModesSelection() {
		setControlMode(ShotControlApplication.CONTOL_MODE_FILTER,true);
		updateButtonColors();

	}
	public void onSizeButtonClick(View v) { 
		setControlMode(ShotControlApplication.CONTOL_MODE_SIZE,true);
		updateButtonColors();
	}

	/**
	 * Refreshes star badges in the gallery and on the medium thumbnail after a star changes.
	 */
	@Override
	public void onStarModified(final File file) {

		fra.checkForStarUpdates();

		if (mediumImageView == null) mediumImageView = (ThumbnailHolderView) findViewById(R.id.mediumPreviewImage);
		mediumImageView.checkForStarChange();
		 
	}

	@Override
	public void onSharedPositionUpdated(int position, File newFile) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	/**
	 * Keeps the latest scroll state; onScrollFinished runs when scrolling goes idle.
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		this.scrollState = scrollState;
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) onScrollFinished();
	}

	private void onScrollFinished() {
		log("Scroll Finished");
	}

	public void showPreferences() {
		startActivity(new Intent(this, Preferences.class));

	}
	 

	
	/**
	 * The item count depends on whether there is more than one camera and on the licence state: an
	 * extra "Apply Promo Code" item appears only for non-pro users with active promos. With one
	 * camera the "Switch Camera" item is missing, so the index of every later item shifts down by
	 * one.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void showMenu(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
		CharSequence[] menuItems = null;
		if (preview.getNumberOfCameras() > 1) {			
			if (app.proManager.isPro()) {
				menuItems = new CharSequence[3];
			} else if (app.proManager.isActivePromos()) {
				menuItems = new CharSequence[4];
			} else {
				menuItems = new CharSequence[3];
			}
			menuItems[0] = "Switch Camera";
			menuItems[1] = "Preferences";
			menuItems[2] = "Report Issue";
			if (menuItems.length == 4) menuItems[3] = "Apply Promo Code";
			
			// The index of the tapped item selects the action; "Switch Camera" also sets
			// firstResize before flipping to the next camera.
			builder.setItems(menuItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: firstResize = true; 
					preview.flipToNextCamera();

					break;
					case 1: showPreferences(); break;
					case 2: sendBugReport();break;
					case 3: app.proManager.showPromoCodeDialog(ManualCameraActivity.this); break;
					case 4: showStarsStorageConfiguration(); break;
					default: break;
					}
				}
			});
		} else {
			if (app.proManager.isPro()) {
				menuItems = new CharSequence[2];
			} else if (app.proManager.isActivePromos()) {
				menuItems = new CharSequence[3];
			} else {
				menuItems = new CharSequence[2];
			}
			menuItems[0] ="Preferences";
			menuItems[1] ="Report Issue";
			
			if (menuItems.length == 3) menuItems[2] ="Apply Promo Code";
			
			builder.setItems(menuItems, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: showPreferences(); break;
					case 1: sendBugReport(); break;
					case 2: app.proManager.showPromoCodeDialog(ManualCameraActivity.this); break;
					default: break;
					}
				}
			});
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void displayInAppProUpgrade() {
		app.proManager.displayInAppUpgrade(this);
	}

	public void showRollStorageConfiguration() {
		startActivity(new Intent(this, StorageRollConfigurationActivity.class));
	}
	
	public void showStarsStorageConfiguration() {
		startActivity(new Intent(this, StorageStarsConfigurationActivity.class));
	}

	/**
	 * Pressing the shutter turns burst on before the first shot; release turns it off.
	 */
	@Override
	public void onShutterButtonDown() {
		preview.setBurst(true);
        shootCamera();
	}

	@Override
	public void onShutterButtonUp() {
		preview.setBurst(false);
		// Once a burst ends, asks the preview to flush its queue of files waiting for the media
		// scanner.
		preview.flushMediaStoreScanQ();
	}

	/**
	 * A 50 ms vibration, only when a vibrator exists and the haptic preference allows it.
	 */
	public void hapticFeedback() {
		if (vib != null && isHapticEnabled) vib.vibrate( 50 );
	}

	@Override
	public void onPhotoTaken(int burstNum) {

		
	}

	/**
	 * Fades the overlay out over 250 ms and keeps it transparent afterwards until the next shot
	 * sets its alpha again.
	 */
	public void displayViewFinderPop() {

		if (viewFinderPopColor == null) viewFinderPopColor = (ImageView) findViewById(R.id.viewFinderColorPop);
		if (viewFinderPopAnimation == null) viewFinderPopAnimation =  AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
		viewFinderPopAnimation.setFillAfter(true);
		viewFinderPopAnimation.setDuration(250);
		viewFinderPopColor.startAnimation(viewFinderPopAnimation );

	} 

	/**
	 * Records the new file for every frame. Outside a burst it also shows the bitmap, resets the
	 * shared position to 0 and releases one uiBlocks entry, then checks stars, the weekly device
	 * report and the rating request. None of these extra steps run during a burst.
	 */
	@Override
	public void onNewPhotoTaken(final Bitmap image, File file) {

		lastPhoto = file;
		newShotDisplayPending = true;

		if (mediumImageView == null) mediumImageView = (ThumbnailHolderView) findViewById(R.id.mediumPreviewImage);
		mediumImageView.baseFile = file;

		if (!preview.isBursting()) {
			mediumImageView.post(new Runnable() {
				@Override
				public void run() {
					// Clears the view's th reference before recycling so the posted bitmap
					// replaces the old image.
					mediumImageView.th = null;
					mediumImageView.recycle();
					mediumImageView.setImageBitmap(image);				
					mediumImageView.startAnimation(mediumImageSlideIn);

					// Resetting uiBlocks here, after the image is shown, lets the histogram start
					// drawing again.
					roll.setSharedRollPosition(0);
					newShotDisplayPending = false;
					uiBlocks--;
				}
			});
		mediumImageView.checkForStarChange();

		sendDeviceReportIfNeeded();

		if (roll != null) {
			if (isRatingRequestRequired(roll.getCount())) {
				ratingRequestNotification();
			}
		}
		}
	}

	/**
	 * Returns true only when the roll holds at least RATING_REQUEST_MIN_PHOTO_COUNT (500) photos
	 * and the request flag file does not exist yet, or the request was not accepted and was made
	 * a month ago or more. Every other path leaves the result false.
	 */
	public static boolean isRatingRequestRequired(int rollSize) {
		boolean result = false;
		if (rollSize >= RATING_REQUEST_MIN_PHOTO_COUNT) {
			if (!isRatingRequested()) {
				result = true;
			} else if(!isRatingRequestAlreadyAccepted()) {
				if (System.currentTimeMillis() - getLastRatingRequestDate() >= Utils.monthInMillis) 
					result = true;
			}
		}
		return result;
	}

	/**
	 * Time of the last rating request in epoch milliseconds, or -1 when the flag file does not
	 * exist.
	 */
	private static long getLastRatingRequestDate() {
		long result = -1;
		if (ratingRequestFlagFile.exists()) {
			result = ratingRequestFlagFile.lastModified();
		} 
		return result;
	}

	/**
	 * A request counts as made once the flag file exists.
	 */
	private static boolean isRatingRequested() {
		boolean result = false;
		if (ratingRequestFlagFile.exists()) {
			result = true;
		} 
		return result;
	}

	/**
	 * A request counts as accepted once the accepted-flag file exists.
	 */
	private static boolean isRatingRequestAlreadyAccepted() {
		boolean result = false;
		if (ratingRequestAcceptedFlagFile.exists()) {
			result = true;
		} 
		return result;
	}

	/**
	 * Loads the last report time for this camera from preferences only while the application holds
	 * 0. It sends a report on a worker thread once a week or more has passed; a stored 0 means the
	 * difference is always large enough. This method does not update the time itself.
	 */
	public void sendDeviceReportIfNeeded() {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (app.lastReportTime == 0) app.lastReportTime  = prefs.getLong("lastReportTime" + preview.getCameraNumber(), 0);
		if (System.currentTimeMillis() - app.lastReportTime >= WEEK_IN_MILIS) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					app.sendDeviceReport(preview);
				}
			}).start();
		}
	}
	 
	/**
	 * Draws the histogram only when the gallery last drew at least 333 ms ago and no shot is
	 * waiting for its thumbnail. Otherwise it removes the preview callback, which stops histogram
	 * updates, and a worker thread restores it once the gallery has been idle for 333 ms.
	 */
	public void onHistogramUpdated(final Histogram histogram) {
		if (!preview.isReleased) {

			if (hist == null) {
				hist = (HistogramView) findViewById(R.id.histogramView);
			}
			if (smallRollGallery.getTimeSinceDraw() >= 333 && uiBlocks <= 0) {	
				hist.inDelay = false;
				if (preview.histogram.isEnabled()) {			
					if (hist.getVisibility() != View.VISIBLE) {
						hist.setVisibility(View.VISIBLE);
					}
							// The highlight overlay receives the same histogram each time the
							// histogram view does.
							hist.setHistogram(histogram);
							hist.drawIfNeeded();
							((SuperExposedHighlightView) findViewById(R.id.superExposedHighlightView1)).onHistogramUpdated(histogram);
	
				} else {
					if (hist.getVisibility() != View.GONE) hist.setVisibility(View.GONE);
				}
			} else {
				// pause preview frames until the roll has finished drawing
				if (preview != null && preview.rawCamera != null) {
					preview.rawCamera.setPreviewCallback(null);
					new Thread(new Runnable() {
						@Override
						public void run() {
	
							// Polls every 100 ms; hist.inDelay stays true while waiting.
							while(smallRollGallery.getTimeSinceDraw() < 333) {
	
								try {
									hist.inDelay = true;
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
	
								}
							}
							hist.inDelay = false;
							try { 
								// Reattaches the preview as the frame callback, which lets
								// histogram updates resume.
								if (preview != null && preview.rawCamera != null) preview.rawCamera.setPreviewCallback(preview);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Called throughout the class but does nothing.
	 */
	public static void log(String message) {
		// logging is disabled
	}

	/**
	 * Each exposure tap gives haptic feedback, then moves exposure one step.
	 */
	public void exposureClickUp(View v) {
		hapticFeedback();
		preview.exposurePlus();
	}

	public void exposureClickDown(View v) {
		hapticFeedback();
		preview.exposureMinus();
	}

	/**
	 * Click handler for the flash button, with the same cycle-or-select pattern as the other mode
	 * buttons.
	 */
	public void onFlashClick(View v) {
		if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_FLASH)) {
			controlSelectionAdaptor.selectNext();
			hapticFeedback();
		} else {
			setFlashSelection();
		}


	}

	/**
	 * Both focus entry points focus first and then select focus mode.
	 */
	public void onFocusClick(View v) {
		Log.d(MANUAL_CAMERA, "Focus Requested");
		focusCamera();
		setFocusSelection();
		hapticFeedback();
	}

	/**
	 * A long click steps flash back one value when flash mode is already selected.
	 */
	public void onFlashLongClick(View v) {
		if (controlSelectionAdaptor.isModeSelected(ShotControlApplication.CONTOL_MODE_FLASH)) {
			controlSelectionAdaptor.selectPrevious();
			hapticFeedback();
		} else {
			setFlashSelection();
		}
	}
	
	/**
	 * Lists the controls in a modal popup anchored to the tapped view; the ID of the tapped item
	 * view is used as the control mode.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void showControlsPopup(View v) {
		final ListPopupWindow popup = new ListPopupWindow(this.getBaseContext());
		PopupControlsListAdaptor list = new PopupControlsListAdaptor();

		popup.setAnchorView(v);
		popup.setInputMethodMode(ListPopupWindow.INPUT_METHOD_NEEDED);
		popup.setModal(true);
		list.update(controlsFragment, preview);
		list.notifyDataSetChanged();
		popup.setAdapter(list);
		popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long arg3) {
				setControlMode(view.getId(), true);			
				popup.dismiss();
			}
		});
		popup.show();
	}

	/**
	 * Loads the adaptor with the values for the chosen mode, stores the mode in the field and in
	 * preferences, shows the full strip and refreshes it, then rebuilds the selector row on the UI
	 * thread. A mode not listed here is still stored. The scene warning is shown once per activity
	 * instance.
	 */
	public void setControlMode(int newMode, final boolean animatedScroll) {
		if (newMode == ShotControlApplication.CONTOL_MODE_FLASH) {
			controlSelectionAdaptor.setModeFlash( preview, null);
		} else if (newMode == ShotControlApplication.CONTOL_MODE_ISO) {
			controlSelectionAdaptor.setModeISO( preview, null);
		} else if (newMode == ShotControlApplication.CONTOL_MODE_FOCUS) {
			controlSelectionAdaptor.setModeFocus( preview, null);
		} else if (newMode == ShotControlApplication.CONTOL_MODE_FILTER) {
			controlSelectionAdaptor.setModeFilter( preview, null);
		} else if (newMode == ShotControlApplication.CONTOL_MODE_SCENE) {
			if (!isSceneWarningDisplayed) {
				try {
				Toast t = Toast.makeText(this.getBaseContext(), "ALERT:\nScene Modes May Override Manual Settings", Toast.LENGTH_SHORT);
				t.show();
				} catch (Exception e) {
					
				}
				isSceneWarningDisplayed = true;
			}
			controlSelectionAdaptor.setModeScene( preview, null);
		} else if (newMode == ShotControlApplication.CONTOL_MODE_WHITE_BALANCE) {
			controlSelectionAdaptor.setModeWhiteBalance( preview, null);
		} else if (newMode == ShotControlApplication.CONTOL_MODE_SIZE) {
			controlSelectionAdaptor.setModeSize( preview, null);		
		} else if (newMode == ShotControlApplication.CONTOL_MODE_WATERMARK) {
			controlSelectionAdaptor.setModeWatermark(app.proManager);		
		} else if (newMode == ShotControlApplication.CONTOL_MODE_TOUCH_REGION) {
			// For a touch region the strip entry shows the region's mode; no adaptor values are
			// loaded for it.
			if (selectedTouchRegion != null) {
				Log.d(MANUAL_CAMERA, "Touch Region, mode " + selectedTouchRegion.regionModeString.toString());
			}
			if (selectedTouchRegion != null) {
				updateHorizSettingForControl(ShotControlApplication.CONTOL_MODE_TOUCH_REGION, selectedTouchRegion.regionModeString.toString());
			}
		}
		controlMode = newMode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt("controlMode", newMode).commit();
		setFullHorzControls();
		updateHorzSettingsLayout(preview);

		runOnUiThread(new Runnable() { 
			public void run() {
				// Rebuilds the row from the adaptor: one item per value, with the right divider
				// kept only on the last item.
				horzControlSelectorLinearLayout.removeAllViews();
				int setCount = controlSelectionAdaptor.getCount();
				for (int i = 0;i < setCount ; i++) { 
					View v = ShotControlApplication.getControlSettingItem(horzControlSelectorLinearLayout, controlSelectionAdaptor.getValue(i));
					if (i != setCount - 1) {
						v.findViewById(R.id.divRight).setVisibility(View.GONE);
					} 
					v.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (v.findViewById(R.id.control_twoline_line1_textview) instanceof TextView) {
								TextView tv = (TextView) v.findViewById(R.id.control_twoline_line1_textview);
								// The tapped label is lower-cased before it is applied, e.g.
								// "Auto" becomes "auto". Calling setControlMode again then
								// rebuilds the row so the new value shows as selected.
								onControlItemSelected(tv, controlMode, String.valueOf(tv.getText()).toLowerCase());
								setControlMode(controlMode, true);
								if (animatedScroll) horzControlsSelectorScrollView.smoothScrollTo(Math.round(v.getX()) - horzControlsSelectorScrollView.getWidth()/2, 0);
							}
						}
					});
					// The item that matches the current camera value, ignoring case, is selected.
					// A null value from getValueForControl throws here, and the catch leaves the
					// item unselected.
					try {
						if (getValueForControl(controlMode).equalsIgnoreCase(controlSelectionAdaptor.getValue(i))) {
							v.setSelected(true);
						} else {
							v.setSelected(false);
						}
					} catch (Exception e) {
					}
					v.getRootView().setClickable(true);
					horzControlSelectorLinearLayout.addView(v); 
				}
			}
		});
		
	} 
	/**
	 * Current camera value for a mode, or null when there is no preview, no touch region, or the
	 * mode has no case here, such as watermark.
	 */
	public String getValueForControl(int controlMode) {
		String s = null;
		if (preview != null) {
			switch (controlMode) {
			case ShotControlApplication.CONTOL_MODE_ISO: {
				s = preview.getIsoValue();
				break;
			}
			case ShotControlApplication.CONTOL_MODE_WHITE_BALANCE: {
				s = preview.getWhiteBalanceValue();
				break;
			} 			
			case ShotControlApplication.CONTOL_MODE_FLASH: {
				s = preview.getFlashMode();
				break;
			}
			case ShotControlApplication.CONTOL_MODE_FILTER: {
				s = preview.getFilterValue();
				break;
			}
			case ShotControlApplication.CONTOL_MODE_FOCUS: {
				s = preview.getFocusMode();
				break;
			}
			case ShotControlApplication.CONTOL_MODE_SCENE: {
				s = preview.getSceneMode();
				break;
			}
			case ShotControlApplication.CONTOL_MODE_SIZE: {
				s = preview.getPictureSizeString();
				break;
			}
			case ShotControlApplication.CONTOL_MODE_TOUCH_REGION: {
				if (selectedTouchRegion != null) {
					s = selectedTouchRegion.regionModeString;
				}
				break;
			}
			}
		}
		return s;
	}

	/**
	 * Writes a tapped value to the camera for the given mode. The touch-region case uses the
	 * view's own text rather than the lower-cased value and redraws the root view; watermark opens
	 * the upgrade flow instead of changing a setting.
	 */
	public void onControlItemSelected(View t, int controlMode, String value) {
		if (preview != null) {
			switch (controlMode) {
			case ShotControlApplication.CONTOL_MODE_FLASH: {				
				preview.setFlashMode(value);
				break;
			}
			case ShotControlApplication.CONTOL_MODE_FILTER: {				
				preview.setFilterValue(value);
				break;
			}
			case ShotControlApplication.CONTOL_MODE_SCENE: {				
				preview.setSceneMode(value);
				break;
			}
			case ShotControlApplication.CONTOL_MODE_ISO: {				
				preview.setISO(value);
				break;
			}
			case ShotControlApplication.CONTOL_MODE_FOCUS: {			
				preview.setFocusMode(value);
				break;
			}
			case ShotControlApplication.CONTOL_MODE_WHITE_BALANCE: {				
				preview.setWhiteBalance(value);
				break;
			}
			case ShotControlApplication.CONTOL_MODE_SIZE: {
				preview.setPictureSize(value);				
				break;
			}
			case ShotControlApplication.CONTOL_MODE_TOUCH_REGION: {
				TextView view = (TextView) t;
				if (view != null && selectedTouchRegion != null && view.getText() != null) {
					selectedTouchRegion.setRegionMode(view.getText().toString());
					preview.invalidateRoot();
				}
				break;
			}
			case ShotControlApplication.CONTOL_MODE_WATERMARK: {
				app.proManager.displayInAppUpgrade(this);
				break;
			}
			}

		}
	}
	
	/**
	 * Restarts this activity with CLEAR_TOP and finishes the current one.
	 */
	public void relaunchApp() {
		restartRequested = true;
		Intent i = new Intent(this, ManualCameraActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();
	}

	/**
	 * Region last chosen in the viewfinder; setControlMode, getValueForControl and
	 * onControlItemSelected read it.
	 */
	private TouchRegion selectedTouchRegion = null;

	/**
	 * The touch-region mode is selected only when there is more than one region mode to choose
	 * from.
	 */
	public void onTouchControlSelected(TouchRegion region) {
		selectedTouchRegion = region;
		if (TouchRegion.controlModesList.size() > 1) setControlMode(ShotControlApplication.CONTOL_MODE_TOUCH_REGION, true);

	}
	 
	/**
	 * Activity start and stop are reported to the analytics tracker.
	 */
	@Override
    public void onStart() {
            super.onStart();
            EasyTracker.getInstance().activityStart(this);
    }
 
    @Override
    public void onStop() {
            super.onStop();
            EasyTracker.getInstance().activityStop(this);
    }
    
    /**
     * Unbinds the ProManager that onCreate bound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        app.proManager.unbindToGooglePlay();
    }
 
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
        // Only this request code is passed on as a purchase result; any other result is ignored.
        if (requestCode == 45239857) {
            app.proManager.processGooglePlayPurchaseResponse(resultCode,data, this); 
        }
    }
 
    /**
     * Runs when a price arrives: the strip is rebuilt so the promo entry can appear, the selector
     * is refreshed when watermark mode is active, and non-pro users get the trial alert.
     */
    @Override
    public void onProPriceUpdated() {
    	updateHorzSettingsLayout(preview);
    	if (controlMode == ShotControlApplication.CONTOL_MODE_WATERMARK) setControlMode(ShotControlApplication.CONTOL_MODE_WATERMARK, true);
    	
    	if (!app.proManager.isPro()) showDemoAlert();
    }
     
   /**
    * Blocks the calling thread until the roll has loaded, builds the dialog there and shows it on
    * the UI thread. A BadTokenException, thrown when the window can no longer show dialogs, is
    * caught.
    */
   public void showDemoAlert() {
	   // wait until the roll has finished loading so the photo count is known
	   while (app.getFilmRoll().isLoading()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
	   }
	   final AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK);
	   
	   builder.setMessage("Trial Mode:\n" + app.getFilmRoll().getCount() + " of 36 watermark free photos taken.")
		.setCancelable(false)
		.setPositiveButton("Go Pro - " + app.proManager.getPrice(), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
				app.proManager.displayInAppUpgrade(ManualCameraActivity.this);
			}
			})
			.setNegativeButton("Proceed with Trial/Watermark", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					try {
						dialog.cancel();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).setTitle("Thank you for trying Shot Control");
	   runOnUiThread(new Runnable() {		
				@Override
				public void run() {
					try {
						AlertDialog alert = builder.create();
						alert.show();
					} catch (android.view.WindowManager.BadTokenException e) {
						e.printStackTrace();
					}
				}
			});
	}

	/**
	 * Rebuilds the strip so the promo entry is removed, optionally thanks the user and redraws the
	 * viewfinder on the UI thread.
	 */
	@Override
    public void onProPurchased(final boolean displayMessage) {
    	try {
    		updateHorzSettingsLayout(preview);
		} catch (Exception e) {
			e.printStackTrace();
		}

		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				try {
					if (displayMessage) {
						Toast t = Toast.makeText(ManualCameraActivity.this, "Full Version Unlocked.\nThank you for supporting Shot Control.", Toast.LENGTH_LONG);
						t.show();
					}
					viewFinder.invalidate();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * Posts the rating notification under ID 0, so a new one replaces any earlier one. Tapping it
	 * opens RatingRequestActivity through a task stack. Deleting and recreating the flag file
	 * resets its last-modified time, which isRatingRequestRequired compares with a month.
	 */
	public void ratingRequestNotification() {
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.sc512)
		        .setContentTitle(getResources().getString(R.string.rating_request_title))
		        .setContentText(getResources().getString(R.string.rating_request_body));
				Intent resultIntent = new Intent(this, RatingRequestActivity.class);
				TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

				stackBuilder.addNextIntent(resultIntent);
				PendingIntent resultPendingIntent =
				        stackBuilder.getPendingIntent(
				            0,
				            PendingIntent.FLAG_UPDATE_CURRENT
				        );
				mBuilder.setContentIntent(resultPendingIntent);
				NotificationManager mNotificationManager =
				    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.notify(0, mBuilder.build());
				// the flag file's timestamp records when the request was last shown
				try {					
					// Deleting first makes createNewFile produce a fresh file, because it does
					// nothing when the file already exists.
					if (ratingRequestFlagFile.exists()) ratingRequestFlagFile.delete();
					ratingRequestFlagFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
	}

}
