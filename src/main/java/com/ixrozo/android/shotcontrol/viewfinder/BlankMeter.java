/*
 * Fills the place of a NeedleMeter without doing anything: updates, zoom changes, action
 * visibility and focus requests do nothing, focus is never needed, and the control type is 0.
 */
package com.ixrozo.android.shotcontrol.viewfinder;

import android.graphics.RectF;
import android.hardware.Camera;
import android.view.MotionEvent;
import android.view.View;

// A placeholder meter with no values or actions
public class BlankMeter extends NeedleMeter {

	public BlankMeter(ViewFinder base, CameraController camera)
	{
		super(base, camera);
	}
	
	@Override
	public void updateValues() {
	}

	@Override
	public void onZoomChange(int zoomLevel, boolean stopped, Camera camera) {
	}

	/**
	 * Touches inside the base region are still claimed, even though the down, move and up handlers
	 * below all return false.
	 */
	@Override
	public boolean ownsTouchEvent(MotionEvent event, View view) {
		return isTouchInBaseRegion(event);
	}

	@Override
	public boolean onMouseDown(MotionEvent event, View view) {
		return false;
	}

	@Override
	public boolean onMouseMove(MotionEvent event, View view) {
		return false;
	}

	@Override
	public boolean onMouseUp(MotionEvent event, View view) {
		return false;
	}

	@Override
	public void hideActionsInRegion(RectF bounds) {
	}

	@Override
	public void resetActionVisibility() {
	}

	@Override
	public boolean isFocusNeeded() {
		return false;
	}

	@Override
	public void clearFocusNeeded() {		
	}

	/**
	 * 0 is the type value this meter reports to callers that check the control type.
	 */
	@Override
	public int getControlType() {
		return 0;
	}

}
