/*
 * Sets out what the viewfinder can ask of the camera. Scene, filter, ISO, white balance and flash
 * each have a list of values, a current value and a setter. Zoom and exposure are driven by steps
 * and have minimum and maximum levels, and white balance and exposure also have locks. Focus and
 * metering take touch regions. Further calls cover picture size, photo capture, orientation,
 * preferences and a settings listener.
 */
package com.ixrozo.android.shotcontrol.viewfinder;

import android.content.SharedPreferences;
import android.hardware.Camera;

import com.ixrozo.android.shotcontrol.CameraSettingsListener;
import com.ixrozo.android.shotcontrol.data.TouchRegion;

import java.util.List;

public interface CameraController {
	
	/**
	 * The restart flag is left to the implementation to interpret.
	 */
	void applySettings(boolean restart);
	
	int getNumberOfCameras();
	void flipToNextCamera();

	List<String> getSceneModeValues();
	String getSceneMode();
	boolean isSceneSupported();
	boolean setSceneMode(String mode);
	
	List<String> getFilterValues();
	String getFilterValue();
	boolean isFilterSupported();
	boolean setFilterValue(String filter);
	
	List<String> getIsoValues();
	String getIsoValue();
	boolean isIsoSupported();
	boolean setISO(String iso);
	boolean hasIsoSupport();

	List<String> getWhiteBalanceValues();
	String getWhiteBalanceValue();
	boolean isWhiteBalanceSupported();
	boolean setWhiteBalance(String whiteBalance);
	void setWhiteBalanceLock(boolean locked);
	boolean getWhiteBalanceLock();
	boolean isWhiteBalanceLockSupported();
	boolean toggleWhiteBalanceLock();

	boolean isZoomSupported();
	
	int getZoomTarget();
	int getZoomLevel();

	boolean isSmoothZoomSupported();

	boolean zoomIn();
	boolean zoomOut();
	boolean zoomInButton();
	
	boolean isZoomControlEnabled();
	
	int getZoomMax();
	int getZoomMin();
	boolean setZoomStep(int step);

	List<String> getExposureList();
	void exposurePlus();
	void exposureMinus();
	void exposureAdjustFinished();
	void setExposureLock(boolean locked);
	boolean getExposureLock();
	boolean isExposureLockSupported();
	float getExposureStep();
	String getExposureValueString();
	boolean toggleExposureLock();
	int getExposureLevel();
	int getExposureMin();
	int getExposureMax();
	void setExposureStep(int step);

	int getImageWidth();
	int getImageHeight();

	List<String> getFlashModes();
	String getFlashMode();
	boolean isMacroSupported();
	boolean setFlashMode(String mode);

	List<String> getFocusModes();
	String getFocusMode();
	boolean setFocusMode(String mode);
	void focus(boolean performFocus);
	/**
	 * Each kind of area has two counts, supported and available, alongside its setter, so callers
	 * can size their TouchRegion lists.
	 */
	int supportedTouchToFocusPoints();
	int availableTouchToFocusPoints();
	void setFocusAreas(List<TouchRegion> focusRegionList);
	int supportedTouchToMeterPoints();
	int availableTouchToMeterPoints();
	void setMeteringAreas(List<TouchRegion> meteringRegionList);

	String getPictureSizeString();
	List<Camera.Size> getPictureSizes();
	Camera.Size getPictureSize();
	/**
	 * Picture size can be set from a width and height or from a string, which matches the form of
	 * getPictureSizeString.
	 */
	void setPictureSize(int width, int height);
	void setPictureSize(String whString);

	/**
	 * The caller passes the default shutter and picture callbacks for the implementation to use
	 * when it takes the photo.
	 */
	boolean takePhoto(Camera.ShutterCallback defaultShutter, Camera.PictureCallback defaultPictureCallback);

	void setOrientation(int orientation);
	void setCameraSettingsListener(CameraSettingsListener preview);

	void setPreferences(SharedPreferences prefs);

	void invalidateRoot();
	
	String getParametersString();

}
