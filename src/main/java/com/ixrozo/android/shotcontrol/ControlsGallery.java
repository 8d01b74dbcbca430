/*
 * A NoFlingGallery that, after normal touch handling, sends the viewfinder's current touch list to
 * the camera as both focus and metering areas when a touch ends.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ixrozo.android.shotcontrol.viewfinder.CameraController;

public class ControlsGallery extends NoFlingGallery {
	/**
	 * Both camera and base start null and must be assigned before a touch is released on this
	 * gallery, because the release handler dereferences them.
	 */
	public CameraController camera = null;
	public ManualCameraActivity base = null;

	public ControlsGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// on release, apply the viewfinder's touch areas for focus and metering
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean exitVal = super.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			camera.setFocusAreas(base.viewFinder.getTouchList());
			camera.setMeteringAreas(base.viewFinder.getTouchList());
		}
		return exitVal;
	}
}
