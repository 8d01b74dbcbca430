package com.ixrozo.android.shotcontrol.viewfinder;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

/**
 * Needle meter that shows and sets the camera zoom.
 *
 */
public class ZoomMeter extends NeedleMeter {

	int minZoom = 0;
	int maxZoom = 0;
	int zoom = 0;
	int zoomTarget = 0;
	boolean hasSmoothZoom = false;
	private CameraController camera;

	/**
	 * The camera zoom meter creator.
	 *
	 * @param viewFinder The view finder that holds the zoom.
	 * @param camera The camera controller that controls the zoom.
	 */
	public ZoomMeter(ViewFinder viewFinder, CameraController camera) {
		super(viewFinder, camera);
		this.camera = camera;
	}


	/**
	 * Maps zoom 0..maxZoom onto the needle angle -maxSwing..+maxSwing. With maxZoom 60 and zoom
	 * 30, the angle is 0 and the label is 50%. A negative target leaves the needle and label
	 * unchanged.
	 */
	@Override
	public void updateValues() {
		if (this.camera.isZoomSupported()) {
			maxZoom = camera.getZoomMax();
			minZoom = camera.getZoomMin();
			zoom = camera.getZoomTarget();
			hasSmoothZoom = camera.isSmoothZoomSupported();

			if (zoom>=0) {
				float percent = ((float) zoom/(float) maxZoom)*(maxSwing*2);
				setAngle(percent-maxSwing);
				setLabel(Math.round(((float) zoom/(float) maxZoom)*100)+"%");
			}
			setEnabled(true);
		} else	{
			// Zoom not supported
			setEnabled(false);
		}
	}

	
	/**
	 * Rounds maxZoom × percent, for example 60 × 0.25 = 15.
	 */
	private int getZoomForPercent(float percent) {
		return Math.round(maxZoom*percent);
	}
	
	@Override
	public void onZoomChange(int zoomValue, boolean stopped, Camera camera) {
		viewFinder.postInvalidate();
	}

	
	@Override
	public boolean ownsTouchEvent(MotionEvent event, View view) {
		//Owns any touch inside the meter's base region
		return isTouchInBaseRegion(event);
	}

	@Override
	public boolean onMouseDown(MotionEvent event, View view) {
		ownsTouch = true;

		// A press past either end steps one zoom level with a 50 ms vibration. A press inside the
		// range jumps straight to the finger's position.
		if (fingerAtPercent(event)>100) {
			viewFinder.getContext();
			Vibrator v = (Vibrator) viewFinder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(50);
			cameraController.setZoomStep(cameraController.getZoomTarget()+1);
		} else if (fingerAtPercent(event)<0) {
			Vibrator v = (Vibrator)
			viewFinder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(50);
			cameraController.setZoomStep(cameraController.getZoomTarget()-1);
		} else {
			cameraController.setZoomStep(getZoomForPercent(fingerAtPercent(event)));
		}

		viewFinder.postInvalidate();
		return true;
	}


	@Override
	public boolean onMouseMove(MotionEvent event, View view) {
		cameraController.setZoomStep(getZoomForPercent(fingerAtPercent(event)));
		viewFinder.postInvalidate();
		return true;
	}

	@Override
	public boolean onMouseUp(MotionEvent event, View view) {
		cameraController.setZoomStep(getZoomForPercent(fingerAtPercent(event)));
		viewFinder.postInvalidate();
		// Releases the touch so the next gesture is routed afresh.
		ownsTouch = false;
		return true;
	}

	@Override
	public void hideActionsInRegion(RectF blockingRectF) {}

	@Override
	public void resetActionVisibility() {
	}


	// Overrides of TouchOwner interface

	@Override
	public int getControlType() {return CONTROL_TYPE_ZOOM;}

	/**
	 * A meter type makes ViewFinder refresh the control selection after each event this meter owns.
	 */
	@Override
	public boolean isFocusNeeded() {return false;}
	@Override
	public void clearFocusNeeded() {}

}
