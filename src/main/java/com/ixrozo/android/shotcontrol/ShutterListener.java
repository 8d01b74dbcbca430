/*
 * Callbacks for shutter press, shutter release and each photo taken, with burstNum.
 */
package com.ixrozo.android.shotcontrol;

public interface ShutterListener {
	public void onShutterButtonDown();

	public void onShutterButtonUp();

	public void onPhotoTaken(int burstNum);

};
