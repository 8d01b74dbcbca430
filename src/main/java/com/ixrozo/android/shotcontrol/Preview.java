/*
 * Runs an android.hardware.Camera behind a SurfaceView. The camera is opened with retries, its
 * capabilities are read into fields, and the wanted settings are kept per camera number in a
 * private SharedPreferences file. applySettings compares those wanted values with the camera's
 * parameters, writes them back when anything changed (or always when forced), and then reads back
 * what the camera actually accepted. takePhoto only wakes TriggerThread, which runs bgShoot off
 * the UI thread; onPictureTaken then either queues and saves burst frames or hands each JPEG to
 * the stored PictureCallback. setBase must be called before onResume or surfaceChanged, because
 * both use the activity without checking it.
 */
package com.ixrozo.android.shotcontrol;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.OnZoomChangeListener;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.ixrozo.android.shotcontrol.data.Histogram;
import com.ixrozo.android.shotcontrol.data.TouchRegion;
import com.ixrozo.android.shotcontrol.viewfinder.CameraController;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.Vector;

/**
 * SurfaceView that shows the camera preview, applies the camera settings and
 * takes the photos.
 */
@SuppressLint("NewApi")
public class Preview extends SurfaceView implements
		SurfaceHolder.Callback, Camera.PreviewCallback,
		Camera.ShutterCallback, Camera.PictureCallback,
		OnZoomChangeListener,
		Camera.AutoFocusCallback, CameraController {
	/**
	 * Build identifiers are read once when the class loads; later branches compare DEVICE_DEVICE
	 * and DEVICE_MODEL with fixed strings to turn device-specific behavior on.
	 */
	public static String DEVICE_DEVICE = android.os.Build.DEVICE;
	public String DEVICE_MODEL = android.os.Build.MODEL;
	public String DEVICE_PRODUCT = android.os.Build.PRODUCT;
	public String DEVICE_BRAND = android.os.Build.BRAND;
	public static String DEVICE_MANUFACTURER = android.os.Build.MANUFACTURER;
	public static String DEVICE_RELEASE = android.os.Build.VERSION.RELEASE;
	public static int DEVICE_SDK = android.os.Build.VERSION.SDK_INT;


	/**
	 * Key in the default preferences; setPreferences copies it into prefVibShutter, which
	 * onShutter checks before a 50 ms vibration.
	 */
	public static final String PREF_VIBRATE_SHUTTER = "prefVibrateShutter";
	private static final String TAG = "Preview";
	private ManualCameraActivity base = null;
	private CameraSettingsListener cameraSettingsListener = null;
	/**
	 * Formats EV values with at most two decimals and no trailing zeros, for example 1.0 as "1"
	 * and -0.5 as "-0.5".
	 */
	public static DecimalFormat decimalFormatter2 = new DecimalFormat("#.##");
	/**
	 * Set at the end of extractCameraParameters so that setCameraSettingsListener can notify a
	 * listener registered after the capabilities were read.
	 */
	private boolean cameraParametersExtracted = false;

	/**
	 * One-shot watchdog thread: if setZoomCompleted has not run within 500 ms, run sets
	 * bugZoomCyclePreview and restarts the preview.
	 */
	public class ZoomWatcher extends Thread {
		boolean zoomCompleted = false;
		int sleepTime = 20;

		/**
		 * The flag is set before the interrupt so that run, woken early from its sleep, sees the
		 * zoom as completed.
		 */
		void setZoomCompleted() {
			zoomCompleted = true;
			this.interrupt();
		}

		@Override
		public void run() {
			Log.d("ManualCamera", "Starting ZoomWatcher");
			try {
				// An interrupt from setZoomCompleted lands in the catch below, which only logs;
				// the flag check afterwards decides the outcome.
				Thread.sleep(500);

			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (!zoomCompleted) {
				Log.d("ManualCamera", "Zoom Failed");
				bugZoomCyclePreview = true;
				restartPreview();
			} else {
				Log.d("ManualCamera", "Zoom Success");
			}
		}
	}

	/**
	 * onZoomChange notifies the watcher and then clears this field, so a later zoom callback
	 * cannot interrupt the same thread again.
	 */
	private ZoomWatcher zoomWatcher = null;

	private static final String PREF_BUG_HTC_ZOOM = "prefBugHTCzoom";

	/**
	 * Saturation keys in the default preferences: extractCameraParameters stores the value as a
	 * string and the min and max as ints, and sets the "has" flag when the camera reports all
	 * three parameters.
	 */
	public static final String PREF_SATURATION = "prefSaturation";
	public static final String PREF_SATURATION_MIN = "prefSaturationMin";
	public static final String PREF_SATURATION_MAX = "prefSaturationMax";
	public static final String PREF_HAS_SATURATION = "prefHasSaturation";

	public static final String PREF_SHARPNESS = "prefSharpness";
	public static final String PREF_SHARPNESS_MIN = "prefSharpnessMin";
	public static final String PREF_SHARPNESS_MAX = "prefSharpnessMax";
	public static final String PREF_HAS_SHARPNESS = "prefHasSharpness";

	/**
	 * Keys that setPreferences reads from the default preferences; the defaults are applied there.
	 */
	public static final String PREF_SHUTTER_BURST = "prefShutterBurst";
	public static final String PREF_HISTOGRAM = "prefHistogram";
	public static final String PREF_ALLOW_FLIP = "prefAllowFlip";
	public static final String PREF_SHOW_ZOOM = "prefZoomControl";
	public static final String PREF_MUTE_SYSTEM_SHUTTER = "prefMuteSystemShutter";
	/**
	 * Index of the camera that openCamera opens; flipToNextCamera writes the next index here
	 * before the activity relaunches.
	 */
	private static final String CURRENT_CAMERA_NUM_PREF_KEY = "currentCameraNum";
	/**
	 * Private preferences file for the per-camera settings; each key below gets the camera number
	 * appended, so camera 0's flash mode is stored as "FLASH_MODE0".
	 */
	private static String PREFS_KEY_NAME = "ShotControlCameraPrefs";

	private static String PREF_FLASH_MODE = "FLASH_MODE";
	private static String PREF_FOCUS_MODE = "FOCUS_MODE";
	private static String PREF_FILTER_MODE = "FILTER_MODE";
	private static String PREF_WB_MODE = "WB_MODE";
	/**
	 * Null while the camera is closed: closeCamera releases and nulls it, and onAutoFocus replaces
	 * it with the Camera passed to the callback.
	 */
	public Camera rawCamera;
	/**
	 * Static, so the most recently constructed instance's holder replaces any earlier one.
	 */
	public static SurfaceHolder mHolder;
	private boolean isCameraOpen = false;
	/**
	 * Set by bgShoot just before takePicture and cleared by onPictureTaken, onResume and onPause;
	 * while it is set, another bgShoot only logs.
	 */
	boolean isTakingShot = false;
	/**
	 * True between rawCamera.autoFocus and onAutoFocus; focus() cancels instead of starting a
	 * second scan, and bgShoot cancels the scan before shooting.
	 */
	private boolean isFocusing = false;

	/**
	 * Mirrors the smooth-zoom state reported by onZoomChange (true until the camera reports
	 * stopped).
	 */
	private boolean isZooming = false;
	private boolean zoomSupported = false;
	private boolean smoothZoomSupported = false;
	/**
	 * Set by setFocusAreas and setMeteringAreas and cleared once applySettings has pushed the
	 * lists, so unchanged regions are not rebuilt on every push.
	 */
	private boolean hasNewFocusAreas = false;
	private boolean hasNewMeterAreas = false;
	/**
	 * Set by focusAndShoot; onAutoFocus consumes it and shoots only if focusing succeeded.
	 */
	private boolean shootAfterFocus = false;
	/**
	 * Held-shutter state from setBurst; together with burstEnabled it decides whether
	 * onPictureTaken queues the frame and chains another shot.
	 */
	private boolean burst = false;

	public Histogram histogram = new Histogram();
	/**
	 * Created in onResume and destroyed in onPause; takePhoto only fires it while it exists.
	 */
	private TriggerThread triggerThread = null;

	public boolean prefVibShutter;
	private Vibrator vib;

	/**
	 * Size of the current preview frame, refreshed by startPreview and setPreviewSize, and passed
	 * to Histogram with each YUV frame.
	 */
	private int previewWidth = 0;
	private int previewHeight = 0;
	private int previewPixels = 0;
	/**
	 * Filled from the camera's "sharpness", "sharpness-min" and "sharpness-max" parameters;
	 * hasSharpness gates writing sharpnessCameraField in applySettings.
	 */
	private boolean hasSharpness = false;
	private int sharpnessMin = 0;
	private int sharpnessMax = 0;
	private int sharpness = 0;
	private String sharpnessCameraField = null;
	private boolean hasSaturation = false;
	private int saturationMin = 0;
	private int saturationMax = 0;
	private int saturation = 0;
	private String saturationCameraField = null;
	/**
	 * zoomTarget is the wanted step, saved per camera and pushed by applySettings; zoomLevel is
	 * the last step reported by onZoomChange; zoomMax comes from getMaxZoom, but getZoomMax may
	 * return a different value.
	 */
	private int zoomMax = 0;
	private int zoomMin = 0;
	private int zoomTarget = 0;
	private int zoomLevel = 0;
	/**
	 * exposureLevel is a compensation index, not EV; multiply it by exposureStep for EV, so level
	 * -2 with step 0.5 is -1 EV.
	 */
	private int exposureLevel = 0;
	private int exposureMin = 0;
	private int exposureMax = 0;
	private boolean isExposureLockSupported = false;
	private boolean isExposureLocked = false;
	private boolean isWhiteBalanceLockSupported = false;
	private boolean isWhiteBalanceLocked = false;

	/**
	 * Stays 1 below API 10; flipToNextCamera wraps cameraNumber back to 0 when it reaches this
	 * count.
	 */
	private int numberOfCameras = 1;
	/**
	 * Region limits reported by the camera; they are 0 below API 14, which turns off all area
	 * handling in applySettings.
	 */
	private int supportedTouchToFocusPoints = 0;
	private int supportedTouchToMeterPoints = 0;
	private float exposureStep = 0;

	/**
	 * Raw "taking-picture-zoom-max" parameter, or null when the camera does not report it; when
	 * present it replaces zoomMax in getZoomMax, and with bugHTCzoom applySettings writes zoom
	 * through "taking-picture-zoom".
	 */
	private String takingPictureZoomMaxString = null;

	/**
	 * Degrees from setOrientation; staleOrientation remembers the value last pushed, so
	 * applySettings calls setRotation only when the two differ or when forced.
	 */
	int orientation = 0;

	/**
	 * Wanted picture size as "WIDTHxHEIGHT", for example "3264x2448"; applySettings, getImageWidth
	 * and getImageHeight split it at the 'x'.
	 */
	private String sizeTarget = null;
	/**
	 * Capability lists filled by extractCameraParameters; exposureList stays null when the
	 * camera's minimum compensation is not below its maximum.
	 */
	ArrayList<String> exposureList = null;
	List<String> focusModes = null;
	List<String> flashModes = null;
	List<Size> pictureSizes = null;
	List<String> whiteBalanceValues = null;
	List<String> sceneModeValues = null;
	List<String> isoValues = null;
	List<String> filterValues = null;

	/**
	 * Touch regions chosen in the UI; onPause nulls them, and openCameraByNumber rebuilds any that
	 * survive before the camera is used.
	 */
	List<TouchRegion> focusAreas = null;
	List<TouchRegion> meterAreas = null;
	/**
	 * Index of the open camera and suffix of every per-camera preference key.
	 */
	private int cameraNumber = 0;

	/**
	 * Wanted values loaded per camera from prefs; applySettings pushes them and, after writing,
	 * overwrites them with what the camera reports.
	 */
	private String flashModeValue = Parameters.FLASH_MODE_AUTO;
	private String focusModeValue = Parameters.FOCUS_MODE_AUTO;
	private String filterValue = Parameters.EFFECT_NONE;
	private String whiteBalanceValue = Parameters.WHITE_BALANCE_AUTO;
	private String sceneModeValue = Parameters.SCENE_MODE_AUTO;
	/**
	 * The focus-mode constant supplies the string "auto", which is also the value the ISO lists
	 * below use for automatic ISO.
	 */
	private String isoValue = Parameters.FOCUS_MODE_AUTO;

	/**
	 * The Size matching sizeTarget; getPictureSize returns it when it is set and otherwise asks
	 * the open camera.
	 */
	Size largePhotoSize = null;
	/**
	 * Bug flags loaded by setPreferences; bugZoomCyclePreview and bugExposureCyclePreview cause
	 * preview restarts, and the key strings are their preference names.
	 */
	private boolean silentShutter = false;
	private boolean bugZoomCyclePreview = false;
	private String bugZoomCyclePreviewKey = "bugZoomCyclePreview";
	private boolean bugSteppedSmoothZoom = false;
	private String bugSteppedSmoothZoomKey = "bugSteppedSmoothZoom";

	private boolean bugExposureCyclePreview = false;
	private String bugExposureCyclePreviewKey = "bugExposureCyclePreview";
	int savedZoom = 0;

	SharedPreferences prefs = null;
	boolean isPaused = false;

	AudioManager audioManager = null;

	/**
	 * Ringer mode saved by muteIfNeeded and restored by unmuteIfNeeded, so the two calls must pair
	 * up around each shot.
	 */
	int savedRingMode = 0;

	/**
	 * Scratch flags of applySettings, reset at the start of each call: one decides whether
	 * parameters are written, the other whether the preview restarts after the write.
	 */
	boolean needsPreviewRefresh = false;
	boolean settingsNeedUpdate = false;
	int staleOrientation = 0;
	/**
	 * Set when focus is asked for while a scan is running; onAutoFocus calls focus(true) again
	 * while it stays set, and only a successful focus clears it.
	 */
	boolean refocusRequested = false;
	/**
	 * True while the camera is closed or a picture is being taken; surfaceChanged returns early
	 * while it is set.
	 */
	public boolean isReleased = true;
	/**
	 * On one device, openCameraByNumber keeps the saved non-auto ISO here after forcing ISO to
	 * auto.
	 */
	String tmpIso = null;

	// Snapshot
	boolean zoomListenerSet = false;

	// Burst
	private boolean burstEnabled = true;

	// Camera Settings Menu
	public boolean prefHistogram = false;
	public boolean prefAllowFlip = false;
	public boolean prefShowZoom = true;
	private boolean bugHTCzoom = false;
	private ShutterCallback shutterCallback = null;

	private PictureCallback photoCallback = null;
	Toast burstToast = null;

	/**
	 * JPEG bytes of burst frames awaiting saving; each burst frame pushes once and its save thread
	 * pops once, and when the burst ends the non-burst path hands any frames left to
	 * photoCallback.
	 */
	Stack<byte[]> burstQ = new Stack<byte[]>();
	boolean needBurstToast = true;
	int burstNum = 0;
	/**
	 * Files saved during a burst that still await a media scan; flushMediaStoreScanQ drains it.
	 */
	Stack<File> mediaStoreScanQ = new Stack<File>();
	boolean verifyThreadRunning = false;
	boolean touchLimitDisplayed = false;
	/**
	 * Time of the last histogram update; onPreviewFrame uses it to update at most once every 200
	 * ms.
	 */
	long lastPreview = System.currentTimeMillis();
	Rect yuvRect = new Rect();
	Bitmap demoImage = null;

	/**
	 * Only reads the private settings file and registers for surface callbacks; the camera itself
	 * is opened later by onResume or surfaceChanged.
	 */
	Preview(Context context) {
		super(context);
		prefs = context.getSharedPreferences(PREFS_KEY_NAME, Context.MODE_PRIVATE);
		// Init the camera surface

		Preview.mHolder = this.getHolder();
		mHolder.addCallback(this);
		// Camera preview surfaces on older platform versions need the push-buffer type.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		Log.d(TAG, "Model: " + DEVICE_MODEL);
		Log.d(TAG, "Device: " + DEVICE_DEVICE);
	}

	/**
	 * Resume the camera
	 * 
	 */
	@SuppressLint("NewApi")
	public void onResume() {
		// Clearing isTakingShot keeps a shot interrupted by a pause from blocking bgShoot, and a
		// fresh trigger thread replaces the one onPause destroyed.
		isTakingShot = false;
		if (triggerThread == null) {
			triggerThread = new TriggerThread();
			triggerThread.setPriority(Thread.MAX_PRIORITY);
			triggerThread.start();
		}
		// A camera still held is reconnected and its preview restarted; an IOException from any of
		// these steps skips the rest silently, including the view finder notice.
		if (rawCamera != null) {
			isPaused = false;
			try {
				rawCamera.reconnect();
				rawCamera.setPreviewDisplay(this.getHolder());
				rawCamera.startPreview();
				loadSavedCameraSettings();
				if (base != null)
					if (base.viewFinder != null)
						base.viewFinder.onCameraStarted(this);
			} catch (IOException e) {
			}

		} else {
			openCamera();
			loadSavedCameraSettings();
		}
		// Forces a full push of every setting half a second later on the UI thread, in addition to
		// the pushes made while opening.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				applySettings(true);

			}
		}, 500);

		// Dereferences base with no null check, so setBase must already have run.
		base.onCameraSettingsApplied(this);
	}

	/**
	 * Reads each wanted value under its key plus the camera number, so camera 1's flash mode comes
	 * from "FLASH_MODE1". The size defaults to the largest supported size; with no camera open
	 * that default is null, and setPictureSize(String) catches the resulting failure.
	 */
	private void loadSavedCameraSettings() {
		flashModeValue = prefs.getString(
				PREF_FLASH_MODE + cameraNumber, Parameters.FLASH_MODE_AUTO);
		focusModeValue = prefs.getString(
				PREF_FOCUS_MODE + cameraNumber, Parameters.FOCUS_MODE_AUTO);
		filterValue = prefs.getString(PREF_FILTER_MODE + cameraNumber,
				Parameters.EFFECT_NONE);
		whiteBalanceValue = prefs.getString(PREF_WB_MODE + cameraNumber,
				Parameters.WHITE_BALANCE_AUTO);
		sceneModeValue = prefs.getString(PREF_SCENE_MODE + cameraNumber,
				Parameters.SCENE_MODE_AUTO);
		isoValue = prefs.getString(PREF_ISO_MODE + cameraNumber, Parameters.FOCUS_MODE_AUTO);
		try {
			// setPictureSize saves the size again and starts a thread that runs a forced push.
			sizeTarget = prefs.getString(PREF_SIZE_MODE + cameraNumber, getLargestPhotoSize());
			setPictureSize(sizeTarget);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Exposure and zoom are only loaded here; the next applySettings call pushes them.
		exposureLevel = prefs.getInt(PREF_EV_MODE + cameraNumber, 0);
		zoomTarget = prefs.getInt(PREF_ZOOM_MODE + cameraNumber, 0);
	}

	/**
	 * The camera number is appended to the key, and commit writes to storage synchronously on the
	 * calling thread.
	 */
	private void saveCameraSetting(String control, String value) {
		Log.d(TAG, "Saving camera setting " + control + " to " + value);
		prefs.edit().putString(control + cameraNumber, value).commit();
	}

	private void saveCameraSetting(String control, int value) {
		prefs.edit().putInt(control + cameraNumber, value).commit();
	}

	private static String PREF_ISO_MODE = "ISO_MODE";
	private static String PREF_ZOOM_MODE = "ZOOM_MODE";

	private static String PREF_EV_MODE = "EV_MODE";

	private static String PREF_SIZE_MODE = "SIZE_MODE";

	private static String PREF_SCENE_MODE = "SCENE_MODE";

	/**
	 * Fetched lazily once and reused by the mute helpers.
	 */
	private AudioManager getAudioManager() {
		if (audioManager == null) {
			audioManager = (AudioManager) getContext().getSystemService(
					Context.AUDIO_SERVICE);
		}
		return audioManager;
	}

	/**
	 * While the silent-shutter preference is on, mutes the music stream and silences the ringer,
	 * saving the ringer mode first; bgShoot calls this before takePicture and onPictureTaken calls
	 * unmuteIfNeeded.
	 */
	private void muteIfNeeded() {
		if (isSilentShutterRequested()) {
			getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, true);
			savedRingMode = getAudioManager().getRingerMode();
			getAudioManager().setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}

	private void unmuteIfNeeded() {
		if (isSilentShutterRequested()) {
			getAudioManager().setStreamMute(AudioManager.STREAM_MUSIC, false);
			getAudioManager().setRingerMode(savedRingMode);
		}
	}

	/**
	 * Touch regions are dropped so a resumed camera starts with full-frame areas, and the trigger
	 * thread is stopped so no shot runs while paused.
	 */
	public void onPause() {
		isTakingShot = false;
		if (rawCamera != null) {
			focusAreas = null;
			meterAreas = null;
			isPaused = true;
			closeCamera();
		}
		if (triggerThread != null) {
			triggerThread.destroyTrigger();
		}
		triggerThread = null;

	}

	public void setBase(ManualCameraActivity appBase) {
		base = appBase;
		// Needs an activity context; the vibrator is cached for onShutter.
		vib = (Vibrator) base.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Non-forced push: only values that differ from the camera's parameters are written, and zoom
	 * is included.
	 */
	public void applySettings() {
		applySettings(false);
	}

	/**
	 * Reads the current parameters, sets each wanted value that differs (or every value when
	 * forceApply), and writes them back only if something changed. It then reads the parameters
	 * again so the wanted fields hold what the camera accepted, and notifies the listener and view
	 * finder. It runs on the UI thread and on threads from applySettingsAsync and setPictureSize.
	 * Any exception abandons the rest of the push and is only logged.
	 */
	@Override
	@SuppressLint("NewApi")
	public void applySettings(boolean forceApply) {
		if (rawCamera != null) {
			try {
				Camera.Parameters params = rawCamera.getParameters();
				settingsNeedUpdate = false;
				needsPreviewRefresh = false;

				if (rawCamera != null) {
					// Zoom is pushed only on non-forced calls; with the zoom bug flag and a
					// reported taking-picture zoom maximum, it is written under the raw
					// "taking-picture-zoom" key instead of setZoom.
					if (!forceApply && params.getZoom()!=zoomTarget) {
						if (takingPictureZoomMaxString != null && bugHTCzoom) {
							params.set("taking-picture-zoom", zoomTarget);
						} else {
							params.setZoom(zoomTarget);
						}
						settingsNeedUpdate = true;
					}
					// JPEG quality is set to 100 on every push.
					params.setJpegQuality(100);

					// applyExposure returns true only when the level differs from the camera's and
					// lies in its range; with bugExposureCyclePreview the preview also restarts
					// after the write.
					if (applyExposure(params)) {
						settingsNeedUpdate = true;
						if (bugExposureCyclePreview)
							needsPreviewRefresh = true;
					}

					// Check Exposure Lock
					if (isExposureLockSupported
							&& isExposureLocked != params
									.getAutoExposureLock()) {
						settingsNeedUpdate = true;
						params.setAutoExposureLock(isExposureLocked);
					}
					// Check WB Lock
					if (isWhiteBalanceLockSupported
							&& isWhiteBalanceLocked != params
									.getAutoWhiteBalanceLock()) {
						settingsNeedUpdate = true;
						params.setAutoWhiteBalanceLock(isWhiteBalanceLocked);
					}

					if (supportedTouchToMeterPoints > 0) {
						// Check Metering Areas
						if (meterAreas != null && meterAreas.size() >= 1) {
							// A new list is rebuilt and capped at the camera's limit, so three
							// meter regions with a limit of 1 keep only the first; an unchanged
							// list is written back as the camera already has it.
							if (hasNewMeterAreas) {
								Log.d(TAG, "Setting Metering Areas: "
										+ meterAreas.size());
								ArrayList<Area> list = new ArrayList<Area>();
								if (meterAreas != null)
									for (TouchRegion t : meterAreas) {
										if (t.isMeterRegion()) {
											// buildCameraRect fills t.rect, so it must run before
											// the Area is built.
											t.buildCameraRect();
											if (list.size() < supportedTouchToMeterPoints) {
												list.add(new Area(t.rect, 1));
											}
										}
									}
								Log.d(TAG, "Meter Points: " + list.size());
								params.setMeteringAreas(list);
								settingsNeedUpdate = true;
								needsPreviewRefresh = true;
								hasNewMeterAreas = false;
							} else {
								params.setMeteringAreas(params
										.getMeteringAreas());
							}
						} else {
							// With no meter regions, one area covering the camera's full
							// -1000..1000 coordinate range with weight 1 is used.
							Area a = new Area(new Rect(-1000, -1000, 1000, 1000),
									1);
							ArrayList<Area> tmpList = new ArrayList<Area>();
							tmpList.add(a);
							params.setMeteringAreas(tmpList);
						}
					}

					// Focus areas follow the same scheme as metering: a capped rebuild when new,
					// the camera's own list when unchanged, and a full-frame area when none are
					// set.
					if (supportedTouchToFocusPoints > 0) {
						// Check Focus Areas
						if (focusAreas != null && focusAreas.size() >= 1) {
							if (hasNewFocusAreas) {
								ArrayList<Area> list = new ArrayList<Area>();
								if (focusAreas != null)
									for (TouchRegion t : focusAreas) {
										if (t.isFocusRegion()) {
											t.buildCameraRect();
											if (list.size() < supportedTouchToFocusPoints) {
												list.add(new Area(t.rect, 1));
											}
										}
									}
								Log.d(TAG, "Focus Points: " + list.size());
								params.setFocusAreas(list);
								settingsNeedUpdate = true;
								needsPreviewRefresh = true;
								hasNewFocusAreas = false;
							} else {
								params.setFocusAreas(params.getFocusAreas());
							}

						} else {
							Area a = new Area(new Rect(-1000, -1000, 1000, 1000),
									1);
							ArrayList<Area> tmpList = new ArrayList<Area>();
							tmpList.add(a);
							params.setFocusAreas(tmpList);
						}
					}

					// Sharpness and saturation are written on every call, but they do not set
					// settingsNeedUpdate by themselves.
					if (hasSharpness) {
						ManualCameraActivity.log("setting sharpness to: "
								+ sharpness);
						params.set(sharpnessCameraField, sharpness);
					}
					if (hasSaturation) {
						ManualCameraActivity.log("setting saturation to: "
								+ saturation);
						params.set(saturationCameraField, saturation);
					}
					// Check Focus Mode
					if (forceApply == true
							|| !params.getFocusMode().equalsIgnoreCase(
									focusModeValue)) {
						// If the camera does not list the wanted mode, the wanted value falls back
						// to the camera's current mode, so getFocusMode reports what is in use.
						settingsNeedUpdate = true;
						if (params.getSupportedFocusModes().contains(
								focusModeValue))
							params.setFocusMode(focusModeValue);
						else
							focusModeValue = params.getFocusMode();
					}

					// Check Flash Mode
					if (params.getSupportedFlashModes() != null
							&& (forceApply == true
									|| params.getFlashMode() == null || !params
									.getFlashMode()
									.equalsIgnoreCase(flashModeValue))) {
						// The flash check is skipped entirely when the camera lists no flash
						// modes; a null current mode counts as a difference, and an unsupported
						// wanted mode falls back to the current one.
						settingsNeedUpdate = true;
						if (params.getSupportedFlashModes().contains(
								flashModeValue))
							params.setFlashMode(flashModeValue);
						else
							flashModeValue = params.getFlashMode();
					}

					// Check WB
					if (forceApply == true
							|| !params.getWhiteBalance().equalsIgnoreCase(
									whiteBalanceValue)) {
						// White balance is written without checking the supported list; the
						// read-back after the write replaces the wanted value with the camera's.
						settingsNeedUpdate = true;

						params.setWhiteBalance(whiteBalanceValue);
					}

					// Check rotations
					if (forceApply == true || staleOrientation != orientation) {
						staleOrientation = orientation;
						params.setRotation(orientation);
						settingsNeedUpdate = true;
					}

					// Every write below sits inside this check, so with no size target the
					// parameters are never written. For "1920x1080", x is 1920 and y is 1080, and
					// the activity is told on the UI thread when the camera's size differs.
					if (sizeTarget != null) {
						// If it doesn't match, update params
						String xS = sizeTarget.substring(0, sizeTarget
								.indexOf('x'));
						String yS = sizeTarget.substring(
								sizeTarget.indexOf('x') + 1, sizeTarget.length());
						int x;
						int y;
						try {
							x = Integer.parseInt(xS);
							y = Integer.parseInt(yS);

							if (forceApply == true
									|| params.getPictureSize().width != x
									|| params.getPictureSize().height != y) {
								settingsNeedUpdate = true;
								// The activity resizes views, so it is told on the UI thread.
								post(new Runnable() {
									public void run() {
										base.onCameraParametersUpdated(Preview.this);
									}
								});
							}
							// The picture size is set only when the camera lists that exact width
							// and height.
							List<Size> sizes = params.getSupportedPictureSizes();
							for (Size size : sizes) {
								if (size.width == x && size.height == y) {
									params.setPictureSize(x, y);
									break;
								}
							}

							// Set unconditionally, so any call with a parsable size target writes
							// the parameters.
							settingsNeedUpdate = true;
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}

						// A scene mode is applied only when one of the camera's scene modes
						// matches it, ignoring case.
						if (forceApply == true
								|| params.getSceneMode() != sceneModeValue) {
							settingsNeedUpdate = true;
							if (params.getSupportedSceneModes() != null)
								for (String sceneMode : params
										.getSupportedSceneModes()) {
									if (sceneMode
											.equalsIgnoreCase(sceneModeValue)) {
										params.setSceneMode(sceneModeValue);
										break;
									}
								}
						}

						// The effect is set whenever the camera lists any color effect.
						if (forceApply == true
								|| params.getColorEffect() != filterValue) {
							settingsNeedUpdate = true;
							if (params.getSupportedColorEffects() != null
									&& params.getSupportedColorEffects().isEmpty() == false) {
								params.setColorEffect(filterValue);
							}
						}

						// The "iso" key is written only when the camera reports it or the device
						// is in the list below; the value comes from isoValues by a
						// case-insensitive match.
						if (forceApply == true || params.get("iso") != isoValue) {
							settingsNeedUpdate = true;
							try {
								if (params.get("iso") != null
										|| DEVICE_DEVICE
												.equalsIgnoreCase("endeavoru")
										|| DEVICE_DEVICE.equals("t03g")
										|| DEVICE_DEVICE.equals("m3")
										|| DEVICE_DEVICE.equals("t0ltetmo")
										|| DEVICE_DEVICE.equals("t0ltevzw")
										|| DEVICE_DEVICE.equals("t0ltespr")
										|| DEVICE_DEVICE.equals("GT-I9100")
										|| DEVICE_DEVICE.equals("galaxys2")
										|| DEVICE_DEVICE.equals("t0lteatt")
										|| DEVICE_DEVICE.equals("SPH-D710")
										|| DEVICE_DEVICE
												.equalsIgnoreCase("GT-N7000")
										|| DEVICE_MODEL
										.equalsIgnoreCase("SCH-I510")) {
									
									for (String supportedISO : this.isoValues) {
										if(supportedISO.equalsIgnoreCase(isoValue)){
											params.set("iso", supportedISO);
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Write, then restart the preview if area or exposure changes asked for
						// it, then read back, so values the camera rejected do not stay in the
						// wanted fields.
						if (forceApply || settingsNeedUpdate) {
							rawCamera.setParameters(params);
							if (needsPreviewRefresh)
								restartPreview();

							params = rawCamera.getParameters();
							whiteBalanceValue = params.getWhiteBalance();
							focusModeValue = params.getFocusMode();
							sceneModeValue = params.getSceneMode();
							isoValue = params.get("iso");

							flashModeValue = params.getFlashMode();
							
							filterValue = params.getColorEffect();
							cameraSettingsListener.onCameraSettingsApplied(this);
							base.viewFinder.postInvalidate();
						}
					}
				}
			} catch (Exception e) {
				Log.d("ManualCamera", "Apply Settings Error.");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing while the exposure or white-balance lock is on, or when uiForced is false. A
	 * request during a running scan cancels it, reconnects (which forces a push) and sets
	 * refocusRequested; otherwise a scan starts with this as the callback.
	 */
	@Override
	public void focus(boolean uiForced) {
		Log.d("ManualCamera", "autoFocus requested (" + uiForced + ")");
		if (!getWhiteBalanceLock() && !getExposureLock()) {
			Log.d("ManualCamera", "autoFocus not blocked by locks");
			if (uiForced == true) {
				Log.d("ManualCamera", "autoFocus was requested by UI");
				synchronized (this) {
					try {
						if (isFocusing) {
							refocusRequested = true;
							rawCamera.cancelAutoFocus();
							reconnect();
							applySettingsAsync();
							isFocusing = false;
						} else {
							isFocusing = true;
							rawCamera.autoFocus(this);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Reconnects the camera and then restores the histogram preview callback and every setting
	 * with a forced push; returns false only when reconnect throws IOException.
	 */
	private boolean reconnect() {
		boolean result = true;
		try {
			rawCamera.reconnect();
			isReleased = false;
			setHistogramCallback();
			applySettings(true);
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * Picks the supported size with the most pixels: 4000x3000 (12,000,000) beats 4160x2340
	 * (9,734,400), and on a tie the earlier entry stays. Returns null when no camera is open;
	 * pictureSizes must already be filled by extractCameraParameters.
	 */
	public String getLargestPhotoSize() {

		if (rawCamera != null) {
			Size largePhotoSize = null;

			largePhotoSize = pictureSizes.get(0);
			int largestPixelCount = 0;
			for (int i = 0; i < pictureSizes.size(); i++) {
				int pixels = pictureSizes.get(i).height
						* pictureSizes.get(i).width;
				if (pixels > largestPixelCount) {
					largePhotoSize = pictureSizes.get(i);
					largestPixelCount = largePhotoSize.width
							* largePhotoSize.height;
				}

			}
			return largePhotoSize.width + "x" + largePhotoSize.height;
		}
		return null;
	}
	
	/**
	 * Reads the saved size from the activity's own preferences under "camera-<number>size"; an
	 * empty value means none is saved, and the largest size is chosen and set instead.
	 */
	private void initLargePhotoSize() {
		SharedPreferences prefs = base.getPreferences(Context.MODE_PRIVATE);
		String savedSize = prefs.getString("camera-" + cameraNumber + "size",
				"");
		Log.d(TAG, "initLargePhotoSize " + savedSize);
		if (savedSize.equalsIgnoreCase("")) {

			largePhotoSize = pictureSizes.get(0);
			int largestPixelCount = 0;
			for (int i = 0; i < pictureSizes.size(); i++) {
				int pixels = pictureSizes.get(i).height
						* pictureSizes.get(i).width;
				if (pixels > largestPixelCount) {
					largePhotoSize = pictureSizes.get(i);
					largestPixelCount = largePhotoSize.width
							* largePhotoSize.height;
					Log.d(TAG, "Setting photo size to: " + largePhotoSize.width + "x"
							+ largePhotoSize.height);
				}

			}
			setPictureSize(largePhotoSize.width, largePhotoSize.height);

		} else {
			// If value was found, set it.
			String xS = savedSize.substring(0, savedSize.indexOf('x'));
			// A saved "WxH" is split at the 'x'; largePhotoSize changes only when a listed size
			// matches exactly.
			String yS = savedSize
					.substring(savedSize.indexOf('x') + 1, savedSize.length());
			int x;
			int y;
			try {
				x = Integer.parseInt(xS);
				y = Integer.parseInt(yS);
				setPictureSize(x, y);
				for (Size s : getPictureSizes()) {
					if (s.width == x && s.height == y) {
						largePhotoSize = s;
						break;
					}
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reads the open camera's capabilities into fields, using the API level to decide which calls
	 * are available, then marks the parameters as extracted and notifies the listener. It also
	 * resets focusModeValue to auto and takes filterValue from the camera, so it must run before
	 * the saved values are reloaded.
	 */
	@SuppressLint("NewApi")
	private void extractCameraParameters() {

		Camera.Parameters params = rawCamera.getParameters();
		Log.d("ManualCamera", "extractCameraParameters()" + params.getPictureSize().toString());

		if (android.os.Build.VERSION.SDK_INT >= 10) {
			this.numberOfCameras = Camera.getNumberOfCameras();
		}
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			isExposureLockSupported = params.isAutoExposureLockSupported();
			isExposureLocked = params.getAutoExposureLock();
		} else {
			isExposureLockSupported = false;
			isExposureLocked = false;
		}
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			isWhiteBalanceLockSupported = params
					.isAutoWhiteBalanceLockSupported();
			isWhiteBalanceLocked = params.getAutoWhiteBalanceLock();
		} else {
			isWhiteBalanceLockSupported = false;
			isWhiteBalanceLocked = false;

		}

		this.zoomMax = params.getMaxZoom();
		this.zoomSupported = params.isZoomSupported();
		this.smoothZoomSupported = params.isSmoothZoomSupported();
		this.focusModes = params.getSupportedFocusModes();
		// Duplicates are removed first, then "continuous-video" is dropped from the focus choices.
		this.focusModes = Utils.deduplicate(focusModes);
		if (focusModes.contains("continuous-video")) {
			focusModes.remove("continuous-video");
		}
		focusModeValue = Parameters.FOCUS_MODE_AUTO;
		this.flashModes = params.getSupportedFlashModes();

		// The torch mode is removed from the flash choices on one manufacturer's devices.
		if (DEVICE_MANUFACTURER.equalsIgnoreCase("HTC")) {
			if (flashModes != null) {
				flashModes.remove(Parameters.FLASH_MODE_TORCH);
			}
		}
		this.exposureMin = params.getMinExposureCompensation();
		this.exposureMax = params.getMaxExposureCompensation();
		this.exposureStep = params.getExposureCompensationStep();

		// With min -2, max 2 and step 0.5 the labels are "-1 EV", "-0.5 EV", "+0 EV", "+0.5 EV"
		// and "+1 EV", one for each index.
		if (exposureMin < exposureMax) {
			exposureList = new ArrayList<String>();

			for (int i = exposureMin; i <= exposureMax; i++) {
				exposureList.add(Preview
						.getStringLabelForExposure(i, exposureStep));
			}
		}

		this.pictureSizes = params.getSupportedPictureSizes();

		this.whiteBalanceValues = params.getSupportedWhiteBalance();

		this.sceneModeValues = params.getSupportedSceneModes();

		this.filterValues = params.getSupportedColorEffects();
		// One device identifier drops two effects from the filter choices.
		if (DEVICE_DEVICE.equals("mako")) {
			filterValues.remove(Parameters.EFFECT_WHITEBOARD);
			filterValues.remove(Parameters.EFFECT_BLACKBOARD);
		}

		filterValue = params.getColorEffect();

		// Null when the camera lacks the parameter; getZoomMax and applySettings check this field.
		takingPictureZoomMaxString = params.get("taking-picture-zoom-max");

		if (android.os.Build.VERSION.SDK_INT < 14) {
			this.supportedTouchToFocusPoints = 0;
			this.supportedTouchToMeterPoints = 0;
		} else {
			this.supportedTouchToFocusPoints = params.getMaxNumFocusAreas();
			this.supportedTouchToMeterPoints = params.getMaxNumMeteringAreas();
		}
		// Some devices get fixed ISO lists. Others parse the camera's comma-separated
		// "iso-mode-values", falling back to "iso-values", so "auto,100,200" gives three entries;
		// with neither parameter, the list is just "auto".
		isoValues = new ArrayList<String>();
		if (DEVICE_DEVICE.equals("t03g") || DEVICE_DEVICE.equals("m3")
				|| DEVICE_DEVICE.equals("t0ltetmo")
				|| DEVICE_DEVICE.equals("t0ltespr")
				|| DEVICE_DEVICE.equals("t0ltevzw")
				|| DEVICE_DEVICE.equals("SGH-T959V")
				|| DEVICE_DEVICE.equals("GT-I9100")
				|| DEVICE_DEVICE.equals("galaxys2")
				|| DEVICE_DEVICE.equals("t0lteatt")
				|| DEVICE_DEVICE.equals("SPH-D710")
				|| DEVICE_MODEL.equalsIgnoreCase("GT-i9300")
				|| DEVICE_MODEL.equalsIgnoreCase("GT-N7000")) {
			isoValues.add(Parameters.FOCUS_MODE_AUTO);
			isoValues.add("100");
			isoValues.add("200");
			isoValues.add("400");
			isoValues.add("800");
			isoValue = "auto";
		} else if (DEVICE_DEVICE.equals("pyramid")
				|| DEVICE_MODEL.equalsIgnoreCase("SCH-I510")) {
			isoValues.add("auto");
			isoValues.add("ISO100");
			isoValues.add("ISO200");
			isoValues.add("ISO400");
			isoValues.add("ISO800");
			isoValues.add("ISO1600");
		} else {
			String rawIsoValues = params.get("iso-mode-values");
			if (rawIsoValues == null || rawIsoValues.length() == 0) {
				rawIsoValues = params.get("iso-values");
			}
			if (rawIsoValues != null) {

				String[] rawIsoArr = rawIsoValues.split(",");
				for (int i = 0; i < rawIsoArr.length; i++) {
					isoValues.add(rawIsoArr[i]);
				}
			} else {
				isoValues.add(Parameters.FOCUS_MODE_AUTO);
				isoValue = Parameters.FOCUS_MODE_AUTO;
			}
		}
		// Sharpness and saturation live in the default preferences, where Preferences lists them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// All three sharpness keys must exist. A saved "-1" means no value was saved, so the
		// camera's maximum is used; the chosen value and range are then written back. A
		// non-numeric parameter throws out of this method to its caller.
		if (params.get("sharpness") != null
				&& params.get("sharpness-max") != null
				&& params.get("sharpness-min") != null) {
			sharpnessCameraField = "sharpness";
			sharpnessMin = Integer.parseInt(params.get("sharpness-min"));
			sharpnessMax = Integer.parseInt(params.get("sharpness-max"));
			hasSharpness = true;
			if (prefs.getString(PREF_SHARPNESS, "-1").equalsIgnoreCase("-1")) {
				sharpness = sharpnessMax;
			} else {
				sharpness = Integer.parseInt(prefs
						.getString(PREF_SHARPNESS, "0"));
			}
			prefs.edit().putBoolean(PREF_HAS_SHARPNESS, true)
					.putString(PREF_SHARPNESS, String.valueOf(sharpness))
					.putInt(PREF_SHARPNESS_MIN, sharpnessMin)
					.putInt(PREF_SHARPNESS_MAX, sharpnessMax).commit();
		}

		if (params.get("saturation") != null
				&& params.get("saturation-max") != null
				&& params.get("saturation-min") != null) {
			saturationCameraField = "saturation";
			saturationMin = Integer.parseInt(params.get("saturation-min"));
			saturationMax = Integer.parseInt(params.get("saturation-max"));
			hasSaturation = true;
			// Unlike sharpness, an unsaved saturation starts from the camera's current value
			// rather than its maximum.
			if (prefs.getString(PREF_SATURATION, "-1").equalsIgnoreCase("-1")) {
				saturation = Integer.parseInt(params.get("saturation"));
			} else {
				log("Saved saturation was: "
						+ prefs.getString(PREF_SATURATION, "0"));
				saturation = Integer.parseInt(prefs.getString(PREF_SATURATION,
						"0"));
			}
			prefs.edit().putBoolean(PREF_HAS_SATURATION, true)
					.putString(PREF_SATURATION, String.valueOf(saturation))
					.putInt(PREF_SATURATION_MIN, saturationMin)
					.putInt(PREF_SATURATION_MAX, saturationMax).commit();
		}
		cameraParametersExtracted = true;
		if (cameraSettingsListener != null) {
			cameraSettingsListener.onCameraParametersUpdated(this);
		}
	}

	/**
	 * The level is multiplied by the step and formatted; non-negative values get a "+" and
	 * negative ones keep the formatter's minus, so level -3 with step 0.5 gives "-1.5 EV" and
	 * level 0 gives "+0 EV".
	 */
	public static String getStringLabelForExposure(int level, float exposureStep) {
		return level < 0 ? String.valueOf(decimalFormatter2.format(level
				* exposureStep))
				+ " EV" : "+" + decimalFormatter2.format(level * exposureStep)
				+ " EV";
	}

	public static void log(String s) {
		ManualCameraActivity.log(s);
	}

	/**
	 * On API 14 and later, keeps the preview sizes at least height tall whose aspect ratio matches
	 * x:y to two decimals, and picks the one with the fewest pixels. For 3264x2448 (ratio 133
	 * after rounding), 1280x960 matches and 1280x720 (177) does not. It returns null and leaves
	 * the preview size unchanged when nothing matches; below API 14 it returns the current size
	 * untouched.
	 */
	private Size setPreviewSize(Camera.Parameters params, int x, int y,
			int height) {
		Size lastSimilarSize = null;
		if (android.os.Build.VERSION.SDK_INT >= 14) {
			List<Size> sizes = params.getSupportedPreviewSizes();
			// Orientation should NOT matter for preview size
			float ratio = (float) x / (float) y;
			List<Size> matchingSizes = new Vector<Size>();
			for (Size s : sizes) {
				if (s.height >= height) {
					float thisRatio = ((float) s.width / (float) s.height);
					// Both ratios are scaled by 100 and rounded, so 1.3333 and 1.3334 compare
					// equal as 133.
					if (Math.round(ratio * 100) == Math.round(thisRatio * 100)) {
						// It's a valid size
						matchingSizes.add(s);
					}
				}
			}

			// Pick the smallest preview frame that meets the capture
			// dimension aspect ratio
			if (!matchingSizes.isEmpty()) {
				int pixels = 0;
				for (Size s : matchingSizes) {
					if (pixels == 0) {
						lastSimilarSize = s;
						pixels = s.width * s.height;
					}
					if ((s.width * s.height) < pixels) {
						lastSimilarSize = s;
						pixels = s.width * s.height;
					}
				}
			} else {
				lastSimilarSize = null;
			}

			if (lastSimilarSize != null) {
				this.previewWidth = lastSimilarSize.width;
				this.previewHeight = lastSimilarSize.height;
				this.previewPixels = previewHeight * previewWidth;
				params.setPreviewSize(lastSimilarSize.width,
						lastSimilarSize.height);
			}
		} else {
			lastSimilarSize = params.getPreviewSize();
		}
		return lastSimilarSize;
	}

	/**
	 * Opens whichever camera index was last stored, 0 by default.
	 */
	private void openCamera() {
		openCameraByNumber(prefs.getInt(CURRENT_CAMERA_NUM_PREF_KEY, 0));
	}

	/**
	 * Makes at most two open attempts (openAttempt 1 and 2), holding this object's monitor during
	 * each and sleeping 1 s after a failure. After the loop, the histogram callback and a forced
	 * push run whether or not the open succeeded; applySettings skips a null camera, and
	 * setHistogramCallback catches the failure.
	 */
	private void openCameraByNumber(int cameraId) {
		cameraNumber = cameraId;
		int openAttempt = 1;
		while (isCameraOpen == false && openAttempt < 3) {
			synchronized (this) {
				try {
					if (android.os.Build.VERSION.SDK_INT >= 10) {
						rawCamera = Camera.open(cameraId);
						rawCamera.setPreviewDisplay(this.getHolder());
						isReleased = false;
						restartPreview();
					} else {
						rawCamera = Camera.open();
						isReleased = false;
					}
					// Touch regions are rebuilt from their stored region and template rectangles
					// for the newly opened camera.
					if (focusAreas != null && focusAreas.size() > 0) {
						ArrayList<TouchRegion> newList = new ArrayList<TouchRegion>();
						for (TouchRegion tR : focusAreas) {
							newList.add(TouchRegion.createRegionByRects(
									tR.getRegion(), tR.getTemplateRect(),
									getContext()));
						}
						focusAreas = newList;
					}
					if (meterAreas != null && meterAreas.size() > 0) {
						ArrayList<TouchRegion> newList = new ArrayList<TouchRegion>();
						for (TouchRegion tR : meterAreas) {
							newList.add(TouchRegion.createRegionByRects(
									tR.getRegion(), tR.getTemplateRect(),
									getContext()));
						}
						meterAreas = newList;
					}
					// One device gets antibanding off and a preview size matched to the picture
					// size's aspect ratio, using the screen height as the minimum.
					if (DEVICE_DEVICE.equals("endeavoru")) {
						Camera.Parameters params = rawCamera.getParameters();
						if (params.getSupportedAntibanding().contains(
								Camera.Parameters.ANTIBANDING_OFF)) {
							params.setAntibanding(Camera.Parameters.ANTIBANDING_OFF);
						}
						setPreviewSize(params, params.getPictureSize().width,
								params.getPictureSize().height,
								base.roll.getScreenHeight());
						rawCamera.setParameters(params);
					}

					extractCameraParameters();
					isCameraOpen = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (isCameraOpen == false) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				openAttempt++;
			}
		}

		setHistogramCallback();
		// On that same device, a non-auto ISO is kept in tmpIso and ISO is set to auto; setISO
		// also saves "auto" for this camera and starts an asynchronous push.
		if (Preview.DEVICE_DEVICE.equalsIgnoreCase("endeavoru")) {
			if (!isoValue.equalsIgnoreCase("auto")) {
				tmpIso = isoValue;
				this.setISO("auto");
				applySettings(true);
			} else
				tmpIso = null;
		} else
			tmpIso = null;
		applySettings(true);
		if (base != null)
			if (base.viewFinder != null)
				base.viewFinder.onCameraStarted(this);
	}

	/**
	 * Installs this object as the preview callback only while the histogram preference is on, and
	 * removes it otherwise; failures, including calls with no camera open, are caught and logged.
	 */
	private void setHistogramCallback() {
		if (prefHistogram) {
			try {
				histogram.setEnabled(true);
				rawCamera.setPreviewCallback(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			try {
				rawCamera.setPreviewCallback(null);
				histogram.setEnabled(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// The surface goes away, so release the camera.
		closeCamera();
	}

	/**
	 * Synchronized with the open and surface code. isReleased is set first, failures while
	 * removing the callback or stopping the preview are swallowed so release still runs, and the
	 * fields are cleared so openCameraByNumber can open again.
	 */
	private synchronized void closeCamera() {
		Camera cam = rawCamera;
		if (cam != null) {
			isReleased = true;
			try {
				cam.setPreviewCallback(null);
			} catch (Exception e) {
				try {
					e.printStackTrace();
				} catch (Exception ie) {

				}
			}
			try {
				cam.stopPreview();
			} catch (Exception ioe) {
				try {
					ioe.printStackTrace();
				} catch (Exception ie) {

				}
			}
			cam.release();
			rawCamera = null;
			isCameraOpen = false;
		}
	}

	/**
	 * Reloads the saved flash mode, opens the camera if needed, and shows a toast when none could
	 * be opened. Otherwise it loads the preferences, attaches the holder, starts the preview and
	 * forces a full push under this object's monitor, returning early if the camera was released
	 * meanwhile.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, final int w,
			final int h) {
		// Now that the size is known, set up the camera parameters and begin
		// the preview.
		flashModeValue = prefs.getString(PREF_FLASH_MODE + cameraNumber,
				Parameters.FLASH_MODE_AUTO);

		if (this.rawCamera == null) {
			this.openCamera();
		}
		if (this.rawCamera == null) {
			// Camera not found
			Toast t = Toast.makeText(getContext(),
					"Sorry.  Unable to open camera.", Toast.LENGTH_LONG);
			t.show();

		} else {
			Camera.Parameters parameters;
			try {
				// getParameters throws RuntimeException when the camera is in a bad state; the
				// surface change is then dropped.
				parameters = rawCamera.getParameters();
			} catch (RuntimeException e) {
				return;
			}
			// Load Preferences, including the camera bug prefs.
			setPreferences(PreferenceManager.getDefaultSharedPreferences(base));

			setHistogramCallback();
			
			

			// Set the preview size
			parameters.setPreviewSize(w, h);

			// Registers for smooth-zoom progress, which feeds onZoomChange.
			rawCamera.setZoomChangeListener(this);
			synchronized (this) {

				if (isReleased) {
					return;
				}
				try {
					rawCamera.setPreviewDisplay(holder);
				} catch (IOException e) {
					e.printStackTrace();
				}
				startPreview();
				applySettings(true);
			}

		}
	}

	/**
	 * Steps one index within the camera's range; setExposureStep already saves and pushes, and the
	 * call below pushes again.
	 */
	public void exposurePlus() {
		if (exposureLevel < exposureMax) {
			setExposureStep(exposureLevel + 1);
		}
		applySettings();
	}

	public void exposureMinus() {
		if (exposureLevel > exposureMin) {
			setExposureStep(exposureLevel - 1);
		}
		applySettings();

	}

	/**
	 * Steps from the last reported zoomLevel; the button variants below step from zoomTarget
	 * instead. All four return true whether or not zoom is supported.
	 */
	public boolean zoomIn() {
		Log.d(TAG, "zoomIn Requested");

		if (!zoomSupported) {
			Log.d(TAG, "zoom is NOT supported");
		} else {
			setZoomStep(zoomLevel + 1, false);
		}
		return true;
	}

	public boolean zoomInButton() {
		Log.d(TAG, "zoomIn Requested");

		if (!zoomSupported) {
			Log.d(TAG, "zoom is NOT supported");
		} else {
			setZoomStep(zoomTarget + 1, true);
		}
		return true;
	}

	public boolean zoomOutButton() {
		Log.d(TAG, "zoomOut Requested");
		if (!zoomSupported) {
			Log.d(TAG, "zoom is NOT supported");
		} else {
			setZoomStep(zoomTarget - 1, true);
		}
		return true;
	}

	public boolean zoomOut() {
		Log.d(TAG, "zoomOut Requested");
		if (!zoomSupported) {
			Log.d(TAG, "zoom is NOT supported");
		} else {
			setZoomStep(zoomLevel - 1, false);
		}
		return true;
	}

	/**
	 * Draws red "PREVIEW" text at the centre of the canvas after the normal drawing.
	 */
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		Paint p = new Paint();
		p.setColor(Color.RED);
		Log.d(TAG, "draw");
		canvas.drawText("PREVIEW", canvas.getWidth() / 2,
				canvas.getHeight() / 2, p);
	}

	/**
	 * Records the reported step and whether zooming continues, and notifies and drops any watcher;
	 * when a smooth zoom stops short of zoomTarget, the target is requested again through
	 * setZoomStep, which saves and pushes it.
	 */
	public void onZoomChange(int zoomLevel, boolean stopped, Camera c) {
		isZooming = !stopped;
		this.zoomLevel = zoomLevel;
		Log.d("ManualCamera", "onZoomChange to " + zoomLevel);
		if (zoomWatcher != null) {
			zoomWatcher.setZoomCompleted();
			zoomWatcher = null;
		}
		if (stopped) {
			if (zoomLevel != zoomTarget) {
				this.setZoomStep(zoomTarget);
			}
		}
	}

	/**
	 * Does no range check of its own; exposurePlus and exposureMinus check the range, and
	 * applyExposure ignores out-of-range levels.
	 */
	public void setExposureStep(int newExposure) {
		this.exposureLevel = newExposure;
		saveCameraSetting(PREF_EV_MODE, newExposure);
		applySettings();
	}

	/**
	 * With a camera range of -4..4, a level of 5 is not set and the method returns false, as it
	 * does when the level already matches.
	 */
	private boolean applyExposure(Parameters parameters) {

		boolean result = false;
		if (exposureLevel != parameters.getExposureCompensation()) {
			if (!(exposureLevel > parameters.getMaxExposureCompensation())) {
				if (!(exposureLevel < parameters.getMinExposureCompensation())) {
					parameters.setExposureCompensation(exposureLevel);
					Log.d(TAG, "exposure updating to " + exposureLevel);
					result = true;
				}
			}
		}
		return result;

	}

	/**
	 * Accepts only 0 through getZoomMax; anything else returns false and saves nothing.
	 * base.viewFinder must exist for the redraw.
	 */
	public boolean setZoomStep(int newZoom) {
		return setZoomStep(newZoom, true);
	}

	public boolean setZoomStep(int newZoom, boolean forceUpdate) {
		boolean result = false;
		if (!zoomSupported) {
			Log.d(TAG, "zoom is NOT supported");
		} else {
			Log.d(TAG, "zoom IS supported");
			if (!(newZoom > this.getZoomMax())) {
				if (!(newZoom < 0)) {
					zoomTarget = newZoom;
					saveCameraSetting(PREF_ZOOM_MODE, newZoom);
					Log.d(TAG, "setting zoom to " + newZoom + " from " + zoomLevel);
					applySettings();
					base.viewFinder.postInvalidate();
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Toggles: a running smooth zoom is stopped, otherwise one starts toward zoomTarget, with
	 * start failures only logged.
	 */
	private void smoothZoom() {
		Log.d(TAG, "Using smooth zoom");
		if (isZooming) {
			rawCamera.stopSmoothZoom();
		} else {

			if (!zoomListenerSet)
				rawCamera.setZoomChangeListener(this);
			try {
				rawCamera.startSmoothZoom(zoomTarget);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * A failure to stop is only logged so the preview still restarts; startPreview opens the
	 * camera first if it is closed.
	 */
	private void restartPreview() {
		try {
			rawCamera.stopPreview();
		} catch (Exception e) {
			e.printStackTrace();
		}

		startPreview();
	}

	/**
	 * The mode is saved before the support check, so an unsupported mode is stored without
	 * becoming current, and the call returns false.
	 */
	public boolean setFlashMode(String FLASH_MODE) {
		saveCameraSetting(PREF_FLASH_MODE, FLASH_MODE);
		boolean result = false;
		if (flashModes != null && flashModes.contains(FLASH_MODE)) {
			this.flashModeValue = FLASH_MODE;
			this.applySettingsAsync();
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Reads the shown-bug flags and user preferences from the default preferences. The defaults
	 * are: silent shutter, burst, vibration, flip and zoom control on, and histogram off. The
	 * histogram state is then pushed to the activity.
	 */
	public void setPreferences(SharedPreferences prefs) {

		Log.d(TAG, "Loading Preferences For Camera Bugs...");

		this.bugZoomCyclePreview = prefs.getBoolean(bugZoomCyclePreviewKey,
				false);
		this.bugSteppedSmoothZoom = false;
		this.bugExposureCyclePreview = prefs.getBoolean(
				bugExposureCyclePreviewKey, false);
		// The flag is forced on when hasHTCzoomBug matches, except for one device; otherwise it
		// comes from the preference.
		if (hasHTCzoomBug() && !DEVICE_DEVICE.equals("endeavoru")) {
			this.bugHTCzoom = true;
		} else {
			this.bugHTCzoom = prefs.getBoolean(PREF_BUG_HTC_ZOOM, false);
		}
		this.silentShutter = prefs.getBoolean(PREF_MUTE_SYSTEM_SHUTTER, true);
		this.burstEnabled = prefs.getBoolean(PREF_SHUTTER_BURST, true);

		prefVibShutter = prefs.getBoolean(PREF_VIBRATE_SHUTTER, true);
		prefHistogram = prefs.getBoolean(PREF_HISTOGRAM, false);
		prefAllowFlip = prefs.getBoolean(PREF_ALLOW_FLIP, true);
		prefShowZoom = prefs.getBoolean(PREF_SHOW_ZOOM, true);

		if (histogram != null)
			histogram.setEnabled(prefHistogram);
		if (base != null && histogram != null) {
			base.onHistogramUpdated(histogram);
		}

		prefs.getBoolean(bugZoomCyclePreviewKey, false);
	}

	/**
	 * Restarts the preview after an exposure change only when bugExposureCyclePreview is set.
	 */
	public void exposureAdjustFinished() {
		if (bugExposureCyclePreview) {
			restartPreview();
		}
	}

	/**
	 * Success clears refocusRequested. A pending focus-and-shoot fires only on success, so a
	 * failed focus drops that shot; otherwise a refocus runs only when one was requested and
	 * focusing did not succeed.
	 */
	public void onAutoFocus(boolean success, Camera newCamera) {
		if (success)
			refocusRequested = false;
		// The camera passed to the callback replaces the stored reference.
		rawCamera = newCamera;

		isFocusing = false;
		if (shootAfterFocus) {
			shootAfterFocus = false;
			if (success == true) {
				base.shootCamera();
			}
		} else {
			base.viewFinder.postInvalidate();
			if (refocusRequested)
				focus(true);
		}

	}

	/**
	 * With either lock on nothing happens, so no shot is taken; otherwise onAutoFocus takes the
	 * shot after focusing.
	 */
	public void focusAndShoot() {
		if (isExposureLocked == false && isWhiteBalanceLocked == false) {
			shootAfterFocus = true;
			focus(true);
		}
	}

	/**
	 * Needs focusModes, which is null until extractCameraParameters has run.
	 */
	public boolean isMacroSupported() {
		boolean result = false;
		for (int i = 0; i < focusModes.size(); i++) {
			Log.d(TAG, "Focus Mode: " + focusModes.get(i));
			if (focusModes.get(i).equalsIgnoreCase(Parameters.FOCUS_MODE_MACRO)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Uses getZoomMax, so the taking-picture maximum counts when the camera reports it.
	 */
	public boolean isZoomSupported() {
		return this.zoomSupported && this.getZoomMax() > 0;
	}

	/**
	 * Returns the camera's flattened key=value parameter string, or null when it cannot be read.
	 */
	public String getParametersString() {
		String flat = null;
		try {
			flat = rawCamera.getParameters().flatten();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flat;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getZoomTarget() {
		return zoomTarget;
	}

	public int getExposureLevel() {
		return exposureLevel;
	}

	/**
	 * Runs on TriggerThread. It cancels focus and smooth zoom until both flags clear, then waits
	 * in 200 ms polls while the roll is processing or, outside a burst, while a new shot display
	 * is pending. It then calls takePicture, trying up to three times with a reconnect before the
	 * third. After a successful request it reconnects, releases both locks and forces a push. The
	 * result is true once a picture was requested, not when it is saved.
	 */
	private boolean bgShoot() {
		boolean result = false;
		while (isFocusing || isZooming) {
			try {
				if (isFocusing) {
					// If the camera closed while focusing, it is reopened before the scan is
					// cancelled.
					if (rawCamera == null) {
						openCamera();
					}
					rawCamera.cancelAutoFocus();
					Log.d(TAG, "Shutter Waiting For Focus at "
							+ System.currentTimeMillis());
					isFocusing = false;
				}
				if (isZooming) {
					if (rawCamera != null)
						rawCamera.stopSmoothZoom();
					isZooming = false;
					Log.d(TAG, "Shutter Waiting For Zoom at "
							+ System.currentTimeMillis());
				}
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (isTakingShot == false) {
			Log.d(TAG, "takePicture Requested");
			isTakingShot = true;
			// Pause while we wait for shot display!
			while (base.roll.isProcessing()
					|| ((isBursting() == false) && base.newShotDisplayPending)) {
				try {
					Thread.sleep(200);
					Thread.yield();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// Paired with unmuteIfNeeded in onPictureTaken.
			muteIfNeeded();
			// Don't update rawCamera during takePicture.
			isReleased = true;
			try {
				rawCamera.setPreviewCallback(null);
				if (DEVICE_MANUFACTURER.equalsIgnoreCase("HTC")) {
					if(isFocusing){
						rawCamera.cancelAutoFocus();
					}
				}
				// This object is the shutter and JPEG callback; no raw callback is requested.
				rawCamera.takePicture(this, null, this);
			} catch (Exception e) {
				// First attempt failed, try again.
				try {
					rawCamera.takePicture(this, null, this);
				} catch (Exception e2) {
					// Reconnect and try once more.

					try {
						reconnect();
					} catch (Exception rIE) {
						rIE.printStackTrace();
					}
					try {
						rawCamera.takePicture(this, null, this);
					} catch (Exception rIE) {

						// Give up on this shot.
						try {
							reconnect();
						} catch (Exception rIE2) {
							rIE.printStackTrace();
						}
						return result;
					}

				}

			}
			// takePicture returns before the JPEG arrives, so the reconnect, lock release and
			// forced push run right away on this thread, while onPictureTaken comes later through
			// the camera callback.
			reconnect();
			setExposureLock(false);
			setWhiteBalanceLock(false);
			applySettings(true);

			result = true;
		} else {
			Log.d(TAG, "takePicture blocked by in progress photo");
		}
		return result;
	}

	/**
	 * The callbacks are stored in fields that onShutter and onPictureTaken read. Returns true even
	 * when no trigger thread exists, as after onPause, in which case no shot is taken.
	 */
	@Override
	public boolean takePhoto(ShutterCallback shutter, PictureCallback photo) {
		this.shutterCallback = shutter;
		this.photoCallback = photo;
		if(triggerThread!=null){
			triggerThread.fire();
		}
		return true;
	}

	public boolean isSilentShutterRequested() {
		return silentShutter;
	}

	/**
	 * Opens the camera if needed and refreshes the preview dimensions that onPreviewFrame passes
	 * to the histogram.
	 */
	public void startPreview() {
		if (rawCamera == null) {
			openCamera();
		}
		rawCamera.startPreview();
		previewWidth = rawCamera.getParameters().getPreviewSize().width;
		previewHeight = rawCamera.getParameters().getPreviewSize().height;
		previewPixels = previewWidth * previewHeight;
	}

	/**
	 * Acts only on a change. The rotation is pushed through applySettings, but the display turns
	 * only for 0 or 180 degrees and only while flipping is allowed, so 90 changes the JPEG
	 * rotation but not the display.
	 */
	public void setOrientation(int degrees) {

		try {
			if (degrees != orientation)
			{
				orientation = degrees;
				this.applySettings();

				// Rotate Surface
				if (this.rawCamera != null) {
					if (prefAllowFlip && (degrees==0||degrees==180)) {
						this.rawCamera.setDisplayOrientation(degrees);
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean isSmoothZoomSupported() {
		return this.smoothZoomSupported;
	}

	/**
	 * A parsable "taking-picture-zoom-max" replaces the getMaxZoom value; an unparsable one is
	 * ignored.
	 */
	public int getZoomMax() {
		int result = this.zoomMax;
		if (takingPictureZoomMaxString != null)
			try {
				result = Integer.parseInt(takingPictureZoomMaxString);
			} catch (NumberFormatException e) {
			}

		return result;
	}

	public int getZoomMin() {
		return zoomMin;
	}

	public int getExposureMax() {
		return exposureMax;
	}

	public int getExposureMin() {
		return exposureMin;
	}

	public float getExposureStep() {
		return this.exposureStep;
	}

	public List<String> getExposureList() {
		return exposureList;
	}

	/**
	 * The "EV+0" default is returned only if formatting throws.
	 */
	public String getExposureValueString() {
		String label = "EV+0";
		try {
			label = Preview.getStringLabelForExposure(getExposureLevel(),
					exposureStep);
		} catch (Exception e) {
		}
		return label;
	}

	/**
	 * Unmutes and clears isTakingShot. In a burst, the frame is queued, saved on its own thread,
	 * and the next shot is requested on the UI thread after the preview restarts. Otherwise the
	 * count resets and a thread hands any queued burst frames and then this frame to
	 * photoCallback.
	 */
	@Override
	public void onPictureTaken(final byte[] data, final Camera camera) {
		// Counts frames since the last non-burst picture, so the toast reads "Burst Photo #3" on
		// the third frame of a burst.
		burstNum++;
		unmuteIfNeeded();
		isTakingShot = false;
		if ((this.burstEnabled) && burst) {

			if (burstToast == null)
				burstToast = Toast.makeText(getContext(),
						"Burst Photo #" + burstNum
								+ ".  Release shutter to stop.", 200);
			burstToast.setText("Burst Photo #" + burstNum
					+ ".  Release shutter to stop.");
			burstToast.show();
			needBurstToast = false;
			burstQ.add(data);
			Thread saveThread = new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						// The pop takes the most recently pushed frame, which may belong to a
						// different save thread when saves overlap; each push is matched by one
						// pop. savePhoto's returned File is queued for scanning.
						mediaStoreScanQ.add(base.roll.savePhoto(burstQ.pop()));
						// A frame saved after the shutter's release missed its flush of the queue.
						if (!burst) flushMediaStoreScanQ();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			});
			saveThread.start();

			// Posted to the UI thread: the preview restarts and the activity is asked for the next
			// burst shot, numbered burstNum.
			this.post(new Runnable() {
				@Override
				public void run() {
					startPreview();
					base.shootCamera(burstNum);
				}
			});

		} else {
			needBurstToast = true;
			if (burstToast != null) {
				burstToast.cancel();
			}
			burstNum = 0;
			Thread saveThread = new Thread(new Runnable() {

				@Override
				public void run() {
					// Iterating a Stack goes in push order, so leftover burst frames reach the
					// callback oldest first, before the frame that ended the burst.
					synchronized (burstQ) {
						for (byte[] photo : burstQ) {
							if (photoCallback != null) {
								photoCallback.onPictureTaken(photo, camera);
							}
						}
						burstQ.clear();
					}
					if (photoCallback != null) {
						photoCallback.onPictureTaken(data, camera);
					}
				}
			});
			saveThread.start();

		}
	}

	/**
	 * Pops every queued file, keeps those that still exist, and sends their paths to the media
	 * scanner in one call with no MIME types and no completion callback.
	 */
	public void flushMediaStoreScanQ() {
		ArrayList<String> pathList = new ArrayList<String>();
		while (!mediaStoreScanQ.isEmpty()) {
			File f = mediaStoreScanQ.pop();

			if (f.exists()) {
				pathList.add(f.getAbsolutePath());
			}
		}

		MediaScannerConnection
				.scanFile(getContext(), pathList.toArray(new String[0]), null,
						null);
	}

	/**
	 * Vibrates for 50 ms when the preference is on and a vibrator was obtained in setBase, then
	 * forwards to the caller's shutter callback.
	 */
	@Override
	public void onShutter() {
		if (this.prefVibShutter && vib != null) {
			vib.vibrate(50);
		}
		if (shutterCallback != null)
			shutterCallback.onShutter();
	}

	@Override
	public List<String> getFocusModes() {
		return this.focusModes;
	}

	@Override
	public List<String> getFlashModes() {
		return this.flashModes;
	}

	@Override
	public List<Size> getPictureSizes() {
		return this.pictureSizes;
	}

	public List<String> getWhiteBalanceValues() {
		return whiteBalanceValues;
	}

	public List<String> getSceneModeValues() {
		return sceneModeValues;
	}

	/**
	 * A listener registered after the capabilities were read is told at once, so it does not wait
	 * for the next camera open.
	 */
	@Override
	public void setCameraSettingsListener(CameraSettingsListener cL) {
		cameraSettingsListener = cL;
		if (cameraParametersExtracted) {
			cL.onCameraParametersUpdated(this);
		}
	}

	/**
	 * Stores the value, saves it for this camera and pushes it on a new thread; it always returns
	 * true, and the read-back in applySettings replaces the value with what the camera holds.
	 */
	@Override
	public boolean setWhiteBalance(String WB_MODE) {
		whiteBalanceValue = WB_MODE;
		saveCameraSetting(PREF_WB_MODE, WB_MODE);
		applySettingsAsync();
		return true;
	}

	@Override
	public boolean setFocusMode(String FOCUS_MODE) {
		focusModeValue = FOCUS_MODE;
		saveCameraSetting(PREF_FOCUS_MODE, FOCUS_MODE);
		applySettingsAsync();
		return true;
	}

	@Override
	public boolean setSceneMode(String SCENE_MODE) {
		Log.d("ManualCamera", "Setting Scene Mode to " + SCENE_MODE);
		sceneModeValue = SCENE_MODE;
		saveCameraSetting(PREF_SCENE_MODE, SCENE_MODE);
		applySettingsAsync();
		return true;
	}

	@Override
	public String getFlashMode() {
		return flashModeValue;
	}

	public boolean hasIsoSupport() {
		return false;
	}

	public String getIsoValue() {
		return isoValue;
	}

	public List<String> getIsoValues() {
		return isoValues;
	}

	/**
	 * Saved and pushed like the other setters; applySettings writes the "iso" key only for cameras
	 * that report it or listed devices.
	 */
	public boolean setISO(String iso) {
		Log.d(TAG, "Setting iso to " + iso);
		isoValue = iso;
		saveCameraSetting(PREF_ISO_MODE, iso);
		applySettingsAsync();
		return true;
	}

	public String getFocusMode() {
		return focusModeValue;
	}

	public String getSceneMode() {
		return sceneModeValue;
	}

	public String getWhiteBalanceValue() {
		return whiteBalanceValue;
	}

	/**
	 * Sleeps on its own monitor until fire() or destroyTrigger() notifies it. Each wake-up takes
	 * at most one shot. A fire() that arrives while bgShoot is still running is kept in fired and
	 * taken once bgShoot returns.
	 */
	public class TriggerThread extends Thread {
		/**
		 * fired keeps a fire() that arrives while bgShoot is running, so it is not lost; die is
		 * checked both before waiting and after waking.
		 */
		boolean die = false;
		boolean fired = false;

		public void run() {
			while (!die) {
				try {
					synchronized (this) {
						while (!fired && !die) this.wait();
						fired = false;
					}
				} catch (InterruptedException e) {
					// do nothing, suspend/resume
				}
				if (die)
					break;
				// Runs the shot outside the monitor, so fire() can record the next shot meanwhile.
				Preview.this.bgShoot();
			}
		}

		public void fire() {
			synchronized (this) {
				fired = true;
				notify();
			}
		}

		/**
		 * The thread exits after finishing any bgShoot in progress.
		 */
		public void destroyTrigger() {
			die = true;
			synchronized (this) {
				notify();
			}
		}

	}

	public List<String> getFilterValues() {
		return filterValues;
	}

	public String getFilterValue() {
		return filterValue;
	}

	@Override
	public boolean setFilterValue(String filterValue) {
		Log.d(TAG, "Trying to set filter to " + filterValue);
		this.filterValue = filterValue;
		saveCameraSetting(PREF_FILTER_MODE, filterValue);
		applySettingsAsync();
		return true;
	}

	/**
	 * Parses the width from sizeTarget, for example 1600 from "1600x1200"; returns 0 when there is
	 * no target or it does not parse.
	 */
	@Override
	public int getImageWidth() {
		if (sizeTarget != null) {
			String xS = sizeTarget.substring(0, sizeTarget.indexOf('x'));
			String yS = sizeTarget.substring(sizeTarget.indexOf('x') + 1,
					sizeTarget.length());
			int x;
			int y;
			try {
				x = Integer.parseInt(xS);
				y = Integer.parseInt(yS);
				return x;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	@Override
	public int getImageHeight() {
		if (sizeTarget != null) {
			String xS = sizeTarget.substring(0, sizeTarget.indexOf('x'));
			String yS = sizeTarget.substring(sizeTarget.indexOf('x') + 1,
					sizeTarget.length());
			int x;
			int y;
			try {
				x = Integer.parseInt(xS);
				y = Integer.parseInt(yS);
				return y;
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		return 0;
	}

	/**
	 * Saves the current camera's flattened parameters under "camera-<number>flattened", closes the
	 * camera, stores the next index and asks the activity to relaunch; the relaunch opens the
	 * stored index through openCamera.
	 */
	@Override
	public void flipToNextCamera() {
		try {
			SharedPreferences.Editor e = prefs.edit();
			e.putString("camera-" + cameraNumber + "flattened",
					rawCamera.getParameters().flatten());
			e.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
		closeCamera();

		// Check for multi camera device
		cameraNumber++;
		// With two cameras, index 1 becomes 2, which equals the count, so it wraps to 0.
		if (cameraNumber == numberOfCameras) {
			// Spin back to zero
			cameraNumber = 0;
		}
		// One device and model pair wraps to 0 instead of using index 2.
		if (Preview.DEVICE_DEVICE.equalsIgnoreCase("shooter") && DEVICE_MODEL.equalsIgnoreCase("PG86100") && cameraNumber == 2){
			// Skip the third camera on this device
			cameraNumber = 0;
		}

		// Open selected camera
		prefs.edit().putInt(CURRENT_CAMERA_NUM_PREF_KEY, cameraNumber).commit();
		Log.d("ManualCamera", "Relaunching for camera " + cameraNumber);
		base.relaunchApp();
	}

	public int getNumberOfCameras() {
		return this.numberOfCameras;
	}

	/**
	 * Asks the open camera when no size has been matched yet, so it needs an open camera in that
	 * case.
	 */
	@Override
	public Size getPictureSize() {
		if (largePhotoSize == null) {
			return rawCamera.getParameters().getPictureSize();
		} else {
			return largePhotoSize;
		}
	}

	/**
	 * The target is saved even when no listed size matches, and largePhotoSize then keeps its
	 * previous value. A new thread runs a forced push and then queues an activity resize on the UI
	 * thread.
	 */
	public synchronized void setPictureSize(int x, int y) {
		sizeTarget = String.valueOf(x) + "x" + String.valueOf(y);
		saveCameraSetting(PREF_SIZE_MODE, sizeTarget);
		for (Size size : pictureSizes) {
			if (size.width == x && size.height == y) {
				largePhotoSize = size;
				break;
			}
		}
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				applySettings(true);
				postResizeFrameWidth();
			}
		});
		t.start();
	}

	private void resizeFrameWidth() {
		base.resizeFrameWidth();
	}

	/**
	 * Skipped while the view has no width, before layout.
	 */
	private void postResizeFrameWidth() {
		if (this.getWidth() >= 1)
			this.post(new Runnable() {

				@Override
				public void run() {
					resizeFrameWidth();

				}
			});
	}

	/**
	 * Parse failures, including null or a string without 'x', are caught, and then nothing
	 * changes.
	 */
	public void setPictureSize(String newSizeTarget) {
		try {
			String xS = newSizeTarget.substring(0, newSizeTarget.indexOf('x'));
			String yS = newSizeTarget.substring(
					newSizeTarget.indexOf('x') + 1, newSizeTarget.length());
			int x;
			int y;

			x = Integer.parseInt(xS);
			y = Integer.parseInt(yS);
			this.setPictureSize(x, y);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getSizeTarget() {
		return sizeTarget;
	}

	public boolean verifyTargetSize() {
		return true;
	}

	/**
	 * Each call starts a new thread for a non-forced push, so setters return before the camera
	 * changes.
	 */
	public void applySettingsAsync() {
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				applySettings();
			}
		});
		t.start();

	}

	public String getPictureSizeString() {
		return sizeTarget;
	}

	@Override
	public int supportedTouchToFocusPoints() {
		return supportedTouchToFocusPoints;
	}

	@Override
	public int supportedTouchToMeterPoints() {
		return supportedTouchToMeterPoints;
	}

	/**
	 * The first non-empty list given while none is stored shows the device's region limits once
	 * per instance. Only focus regions are kept, null clears the list, and either way the next
	 * applySettings pushes the change, with null becoming a full-frame area.
	 */
	@Override
	public void setFocusAreas(List<TouchRegion> fA) {
		try {
			if (touchLimitDisplayed == false && fA != null
					&& fA.size() > 0
					&& (this.focusAreas == null || this.focusAreas.size() == 0)) {
				touchLimitDisplayed = true;
				// Inform the user
				Toast t = Toast
						.makeText(getContext(),
								"This device supports:\n"
										+ this.supportedTouchToFocusPoints
										+ " Focus Regions\n"
										+ this.supportedTouchToMeterPoints
										+ " Meter Regions", 3000);
				t.show();
			}
			if (fA != null) {
				List<TouchRegion> newList = new ArrayList<TouchRegion>();
				for (TouchRegion r : fA) {
					if (r.isFocusRegion()) {
						newList.add(r);
					}
				}
				this.focusAreas = newList;
				this.hasNewFocusAreas = true;
			} else {
				this.focusAreas = null;
				this.hasNewFocusAreas = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same filtering and flagging as setFocusAreas, keeping meter regions only and without the
	 * toast.
	 */
	@Override
	public void setMeteringAreas(List<TouchRegion> meterAreas) {
		if (meterAreas != null) {
			List<TouchRegion> newList = new ArrayList<TouchRegion>();
			for (TouchRegion r : meterAreas) {
				if (r.isMeterRegion()) {
					newList.add(r);
				}
			}
			this.meterAreas = newList;
			this.hasNewMeterAreas = true;
		} else {
			this.meterAreas = null;
			this.hasNewMeterAreas = true;
		}
	}

	public void setBurst(boolean enabled) {
		burst = enabled;
	}

	public boolean isBursting() {
		// A held shutter bursts only while the burst preference is on.
		return burst && burstEnabled;
	}

	/**
	 * Updates the histogram only when no calculation, save, processing, pending shot display or
	 * finger press is active, and at most once every 200 ms.
	 */
	@Override
	public void onPreviewFrame(byte[] bits, Camera camera) {
		try {
			if (!histogram.isCalculating && !base.roll.isSavingPhoto()
					&& !this.base.roll.isProcessing() && !base.newShotDisplayPending
					&& !this.base.controlSelectionAdaptor.fingerDown
					&& System.currentTimeMillis() - lastPreview >= 200) {
				lastPreview = System.currentTimeMillis();
				histogram.setYUV420SP(bits, previewWidth, previewHeight, previewPixels);
				base.onHistogramUpdated(histogram);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oome) {
			// On OutOfMemoryError, a collection is requested and the frame is dropped.
			System.gc();
		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("ManualCamera", "onConfigurationChanged");
	}

	/**
	 * Remaining slots are the camera limit minus the regions set, so a limit of 3 with 2 set gives
	 * 1; with no list set, or no support, it returns 0.
	 */
	public int availableTouchToFocusPoints() {
		int i = 0;
		try {
			if (supportedTouchToFocusPoints > 0 && focusAreas != null) {
				i = supportedTouchToFocusPoints - focusAreas.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	public int availableTouchToMeterPoints() {
		int i = 0;
		try {
			if (supportedTouchToMeterPoints > 0 && meterAreas != null) {
				i = supportedTouchToMeterPoints - meterAreas.size();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return i;
	}

	/**
	 * Matches a single device identifier; setPreferences uses it to force the zoom bug flag.
	 */
	public static boolean hasHTCzoomBug() {
		if (DEVICE_DEVICE.equalsIgnoreCase("ace")) {
			return true;
		} else {
			// NO HTC Zoom Bug Detected
			return false;
		}
	}

	/**
	 * Redraws the view finder and the whole view tree from any thread.
	 */
	public void invalidateRoot() {
		base.viewFinder.postInvalidate();
		this.getRootView().postInvalidate();
	}

	public boolean isZoomControlEnabled() {
		return prefShowZoom;

	}

	public int getCameraNumber() {
		return this.cameraNumber;
	}

	public boolean getExposureLock() {
		return this.isExposureLocked;
	}

	/**
	 * A forced push writes the lock only when the camera supports it; bgShoot releases both locks
	 * after each picture.
	 */
	public void setExposureLock(boolean lock) {
		this.isExposureLocked = lock;
		Log.d("ManualCamera", "Exposure Lock: " + lock);
		applySettings(true);

	}

	public boolean isExposureLockSupported() {
		return this.isExposureLockSupported;
	}

	/**
	 * Returns the new state after the forced push.
	 */
	public boolean toggleExposureLock() {
		setExposureLock(!getExposureLock());
		return getExposureLock();
	}

	public boolean getWhiteBalanceLock() {
		return isWhiteBalanceLocked;
	}

	public void setWhiteBalanceLock(boolean lock) {
		isWhiteBalanceLocked = lock;
		applySettings(true);
	}

	public boolean isWhiteBalanceLockSupported() {
		return this.isWhiteBalanceLockSupported;
	}

	@Override
	public boolean toggleWhiteBalanceLock() {
		setWhiteBalanceLock(!getWhiteBalanceLock());
		return getWhiteBalanceLock();
	}

	/**
	 * Each capability check needs a non-null, non-empty list from extractCameraParameters.
	 */
	public boolean isWhiteBalanceSupported() {
		return this.whiteBalanceValues != null
				&& !whiteBalanceValues.isEmpty();
	}

	public boolean isFilterSupported() {
		return this.filterValues != null && !filterValues.isEmpty();
	}

	public boolean isSceneSupported() {
		return this.sceneModeValues != null && !sceneModeValues.isEmpty();
	}

	/**
	 * True when the ISO list is null or has entries, and always false on one device identifier.
	 */
	public boolean isIsoSupported() {
		return (this.isoValues == null || !isoValues.isEmpty())
				&& !Preview.DEVICE_DEVICE.equals("toro");

	}
}
