/*
 * Callbacks handed the CameraController once camera settings have been applied and whenever its
 * parameters are updated.
 */
package com.ixrozo.android.shotcontrol;

import com.ixrozo.android.shotcontrol.viewfinder.CameraController;

public interface CameraSettingsListener {

	void onCameraSettingsApplied(CameraController camera);

	void onCameraParametersUpdated(CameraController camera);
}
