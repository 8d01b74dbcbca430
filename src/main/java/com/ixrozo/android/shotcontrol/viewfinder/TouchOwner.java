/*
 * Contract for a viewfinder element that can claim touch gestures, hide or restore actions inside
 * a screen region, and optionally expose named control modes. The ownsTouchEvent, onMouseDown,
 * onMouseMove and onMouseUp methods each receive the event together with the viewfinder view.
 */
package com.ixrozo.android.shotcontrol.viewfinder;

import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

public interface TouchOwner {
	// Control type identifiers.
	public final int CONTROL_TYPE_ZOOM = 0;
	public final int CONTROL_TYPE_EXPOSURE = 1;
	public final int CONTROL_TYPE_TOUCH = 2;
	
	public void hideActionsInRegion( RectF region );
	public void resetActionVisibility( );
	public int getControlType( );
	public boolean hasControls( );
	public List<String> getControlModes( CameraController cc );
	public void setControlMode( String mode );
	public String getControlModeString( );
	
	/**
	 * Each handler returns a boolean telling the caller whether this owner took the event.
	 */
	public boolean ownsTouchEvent( MotionEvent me, View vfv );
	public boolean onMouseDown( MotionEvent event, View vfv );
	public boolean onMouseMove( MotionEvent event, View vfv );
	public boolean onMouseUp( MotionEvent event, View vfv );
	public boolean isFocusNeeded( );
	public void clearFocusNeeded( );
}
