/*
 * Keeps one rectangle that the user draws on a preview view, lets touch gestures select, drag,
 * resize or delete it, and maps it into the camera's area space, which runs from -1000 to 1000 on
 * each axis. Both factory methods store the region in view pixels together with the view bounds
 * and place delete and resize handle rectangles at the region's corners. A touch sequence flows
 * through ownsTouchEvent, which decides the hit and the selection, then onMouseDown, onMouseMove
 * and onMouseUp, which drag or resize the region and keep the handles attached to it. Each release
 * raises a focus-needed flag that the caller polls and clears. The focus, meter or combined mode
 * is chosen from the counts of touch points the CameraController reports.
 */
package com.ixrozo.android.shotcontrol.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.viewfinder.CameraController;
import com.ixrozo.android.shotcontrol.viewfinder.TouchOwner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TouchRegion implements TouchOwner{

	/**
	 * Size of the camera area space; the mapping scales view coordinates into 0..2000 and then
	 * shifts them by -1000.
	 */
	static final float CAMERA_WIDTH = 2000f;
	static final float CAMERA_HEIGHT = 2000f;
	
	public static final int REGION_FOCUS_METER = 0;
	public static final int REGION_FOCUS = 1;
	public static final int REGION_METER = 2;
	
	/**
	 * The order matches the REGION_ constants, so each constant indexes its own label.
	 */
	public static final String[] controlModes = { "Focus/Meter","Focus","Meter"};
	/**
	 * Static and shared by all instances; getControlModes replaces it with a new list on each
	 * call.
	 */
	public static ArrayList<String> controlModesList = null;
	
	public int regionMode = REGION_FOCUS_METER;
	
	public Rect rect = null;
	public RectF region = null;
	/**
	 * View bounds built as (0,0,width,height); the mapping divides by its right and bottom as the
	 * view's width and height.
	 */
	RectF templateRect = null;
	
	public RectF deleteRect = null;
	public RectF resizeRect = null;
	
	boolean needsFocus = false;
	
	int canvasWidth = -1;
	int canvasHeight = -1;
	
	boolean isDeleted = false;
	boolean isInResize = false;
	
	boolean showResize = true;
	boolean showDelete = true;
	
	public Context ctx = null;

	public String regionModeString = null;
	
	/**
	 * Decoded once by the first factory call and shared by every region; handle sizes and drawing
	 * depend on them.
	 */
	static Bitmap trashIcon = null;
	static Bitmap resizeIcon = null;
	
	Rect cameraAreaRect = new Rect();

	public TouchRegion(Rect cameraArea, int mode){
	}
	
	/**
	 * Build a new rectangle at the given point and size
	 * @param centerX center X location
	 * @param centerY center Y location
	 * @param width width of the region
	 * @param height height of the region
	 * @param template information to determine the coordinates on the screen
	 * @param camera camera used to pick the initial region mode
	 * @return the new selected region
	 */
	public static TouchRegion createRegionByCenter(int centerX, int centerY, int width, int height, 
			View template, CameraController camera){
		
		int top,left,right,bottom;
		
		// Rounding the half size keeps right minus left equal to width; e.g. centerX 100, width 51
		// gives left 100-26=74 and right 125.
		top = centerY - Math.round(height / 2f);
		left = centerX - Math.round(width / 2f);
		right = left + width;
		bottom = top + height;
		
		RectF region = new RectF(left,top,right,bottom); 
		RectF templateRect = new RectF(0,0,template.getWidth(),template.getHeight());
		TouchRegion tr = new TouchRegion(getCameraAreaStatic(region, templateRect), REGION_FOCUS);
		tr.region = region;
		tr.templateRect = templateRect;
		tr.ctx = template.getContext();
		tr.setSelected(true);
		// If the camera reports no focus or meter points, no mode is set, so regionMode keeps its
		// field default of focus/meter and regionModeString stays null.
		if (camera.availableTouchToFocusPoints() > 0 && camera.availableTouchToMeterPoints() > 0){
			tr.setRegionMode(controlModes[REGION_FOCUS_METER]);
		}else if (camera.availableTouchToFocusPoints() > 0 ){
			tr.setRegionMode(controlModes[REGION_FOCUS]);
		}else if (camera.availableTouchToMeterPoints() >0){
			tr.setRegionMode(controlModes[REGION_METER]);
		}
			
		if (trashIcon == null){
			trashIcon = BitmapFactory.decodeResource(template.getContext().getResources(), R.drawable.icmenudelete);
		}
		if (resizeIcon == null){
			resizeIcon = BitmapFactory.decodeResource(template.getContext().getResources(), R.drawable.resize);
		}
		
		// The trash handle is one icon in size and sits just above and to the right of the
		// region's top-right corner.
		tr.deleteRect = new RectF(region.right, region.top - trashIcon.getHeight(), region.right + trashIcon.getWidth(), region.top);
		// The resize handle starts half an icon inside the bottom-right corner so it overlaps that
		// corner.
		tr.resizeRect = new RectF(region.right - resizeIcon.getWidth()/2, region.bottom - resizeIcon.getHeight()/2, region.right + trashIcon.getWidth(), region.bottom + trashIcon.getWidth());
		return tr;
	}
	
	/**
	 * Builds an unselected region from rectangles that already exist, with the same handle layout
	 * as createRegionByCenter but without consulting the camera for a mode.
	 */
	public static TouchRegion createRegionByRects(RectF region, RectF templateRect, Context context){
		TouchRegion tr = new TouchRegion(getCameraAreaStatic(region, templateRect), REGION_FOCUS);
		tr.region = region;
		tr.templateRect = templateRect;
		tr.ctx = context;
		tr.setSelected(false);
		if (trashIcon == null){
			trashIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icmenudelete);
		}
		if (resizeIcon == null){
			resizeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.resize);
		}
		
		tr.deleteRect = new RectF(region.right, region.top - trashIcon.getHeight(), region.right + trashIcon.getWidth(), region.top);
		tr.resizeRect = new RectF(region.right - resizeIcon.getWidth()/2, region.bottom - resizeIcon.getHeight()/2, region.right + trashIcon.getWidth(), region.bottom + trashIcon.getWidth());
		return tr;
	}

	
	public void setRegionMode(String regionModeString){
		Log.d("ManualCamera", "Setting Region Mode to " + regionMode);
		// A string that matches no label leaves regionMode unchanged but is still stored as
		// regionModeString.
		if (controlModes[REGION_FOCUS_METER].equals(regionModeString) ) regionMode = REGION_FOCUS_METER;
		if (controlModes[REGION_FOCUS].equals(regionModeString) ) regionMode = REGION_FOCUS;
		if (controlModes[REGION_METER].equals(regionModeString) ) regionMode = REGION_METER;
		this.regionModeString = regionModeString;
	}
	
	public int getRegionMode(){
		return this.regionMode;
	}
	
	public boolean isFocusRegion(){
		return (this.regionMode == REGION_FOCUS_METER || this.regionMode == REGION_FOCUS);
	}
	
	public boolean isMeterRegion(){
		return (this.regionMode == REGION_FOCUS_METER || this.regionMode == REGION_METER);
	}
	
	public RectF getRegion(){
		return region;
	}
	
	
	public RectF getTemplateRect(){
		return this.templateRect;
	}
	
	public boolean intersects(RectF testRect) {
		// Returns false until all three rectangles exist; onMouseUp can null deleteRect on an
		// unselected region.
		if (deleteRect == null || region == null || resizeRect == null) return false;
		if (RectF.intersects(testRect, deleteRect)) return true;
		if (RectF.intersects(testRect, region)) return true;
		if (RectF.intersects(testRect, resizeRect)) return true;
		return false;
	}
	
	public void buildCameraRect(){
		rect = getCameraAreaStatic(region, templateRect);
	}

	@Override
	public void resetActionVisibility() {
		showDelete = true;
		showResize = true;
	}
	
	@Override
	public void hideActionsInRegion(RectF testRect) {
		if (testRect == null) return;
		if (deleteRect != null && RectF.intersects(testRect, deleteRect)) { 
			showDelete = false;
		}
		
		if (resizeRect != null && RectF.intersects(testRect, resizeRect)) { 
			showResize = false;
		}	
	}
	
	/**
	 * Example: template 1000x800 and region (250,200,450,400) give left 500 and right 500+400=900,
	 * top 500 and bottom 500+500=1000; shifting by -1000 gives (-500,-500,-100,0). Width and
	 * height are rounded separately from the start edge. Only top and left are clamped at -1000
	 * and only bottom and right at 1000.
	 */
	public static Rect getCameraAreaStatic(RectF region, RectF templateRect){
		Rect cameraAreaRect = new Rect();
		
		cameraAreaRect.left = Math.round(region.left / templateRect.right * CAMERA_WIDTH);
		cameraAreaRect.right = cameraAreaRect.left + Math.round(((region.right - region.left) / templateRect.right * CAMERA_WIDTH));
		
		cameraAreaRect.top = Math.round(region.top / templateRect.bottom * CAMERA_HEIGHT);
		cameraAreaRect.bottom = cameraAreaRect.top + Math.round(((region.bottom - region.top) / templateRect.bottom * CAMERA_HEIGHT));
		
		cameraAreaRect.top = cameraAreaRect.top - 1000;
		cameraAreaRect.left = cameraAreaRect.left - 1000;
		cameraAreaRect.right = cameraAreaRect.right - 1000;
		cameraAreaRect.bottom = cameraAreaRect.bottom - 1000;
		
		
		if (cameraAreaRect.top < -1000){
			cameraAreaRect.top = -1000;
		}
		
		if (cameraAreaRect.left < -1000){
			cameraAreaRect.left = -1000;
		}
		
		if (cameraAreaRect.bottom > 1000){
			cameraAreaRect.bottom = 1000;
		}
		
		if (cameraAreaRect.right > 1000){
			cameraAreaRect.right = 1000;
		}
		
		return cameraAreaRect;
	}
	

	/**
	 * Computes the same mapping as getCameraAreaStatic but writes into the cameraAreaRect field
	 * and returns it, so each call overwrites the result of the call before it.
	 */
	public Rect getCameraArea(RectF region, RectF templateRect){
		cameraAreaRect.left = Math.round(region.left / templateRect.right * CAMERA_WIDTH);
		cameraAreaRect.right = cameraAreaRect.left + Math.round(((region.right - region.left) / templateRect.right * CAMERA_WIDTH));
		
		cameraAreaRect.top = Math.round(region.top / templateRect.bottom * CAMERA_HEIGHT);
		cameraAreaRect.bottom = cameraAreaRect.top + Math.round(((region.bottom - region.top) / templateRect.bottom * CAMERA_HEIGHT));
		
		cameraAreaRect.top = cameraAreaRect.top - 1000;
		cameraAreaRect.left = cameraAreaRect.left - 1000;
		cameraAreaRect.right = cameraAreaRect.right - 1000;
		cameraAreaRect.bottom = cameraAreaRect.bottom - 1000;
		
		
		if (cameraAreaRect.top < -1000){
			cameraAreaRect.top = -1000;
		}
		
		if (cameraAreaRect.left < -1000){
			cameraAreaRect.left = -1000;
		}
		
		if (cameraAreaRect.bottom > 1000){
			cameraAreaRect.bottom = 1000;
		}
		
		if (cameraAreaRect.right > 1000){
			cameraAreaRect.right = 1000;
		}
		
		return cameraAreaRect;
	}
	
	/**
	 * Shifts both edges by the same amount, so the width is kept.
	 */
	public synchronized void moveX(float moveX){
		region.left += moveX;
		region.right += moveX;
	}
	
	public synchronized void moveY(float moveY){
		region.top += moveY;
		region.bottom += moveY;
	}
	
	/**
	 * Grows or shrinks the region around its vertical center; delta 10 moves top up 5 and bottom
	 * down 5.
	 */
	public synchronized void changeHeight(float delta){
		region.top -= delta/2f;
		region.bottom += delta/2f;
	}
	
	Paint drawPaintFG = null;
	Paint drawPaintBG = null;
	Paint drawPaintSelectedBG = null;
	Paint drawPaintSelectedFG = null;
	Paint drawPaintFocusFG = null;
	Paint drawPaintFocusSelectedFG = null;
	Paint drawPaintMeterFG = null;
	Paint drawPaintMeterSelectedFG = null;
	public void onDraw(Canvas canvas){
			
		// Paints are built on the first draw and reused; ctx must be set before then because
		// colors come from its resources.
		if (drawPaintSelectedBG == null){
			drawPaintSelectedBG = new Paint();
			drawPaintSelectedBG.setStyle(Style.STROKE);
			drawPaintSelectedBG.setStrokeWidth(8f);
			drawPaintSelectedBG.setColor(Color.BLACK);
			
		}
		
		if (drawPaintSelectedFG == null){
			drawPaintSelectedFG = new Paint();
			drawPaintSelectedFG.setStyle(Style.STROKE);
			drawPaintSelectedFG.setStrokeWidth(6f);
			drawPaintSelectedFG.setColor(ctx.getResources().getColor(R.color.icsOrange));
			
		}
		
		if (drawPaintFocusSelectedFG == null){
			drawPaintFocusSelectedFG = new Paint();
			drawPaintFocusSelectedFG.setStyle(Style.STROKE);
			drawPaintFocusSelectedFG.setStrokeWidth(6f);
			drawPaintFocusSelectedFG.setColor(ctx.getResources().getColor(R.color.icsGreen));
		}
		
		if (drawPaintMeterSelectedFG == null){
			drawPaintMeterSelectedFG = new Paint();
			drawPaintMeterSelectedFG.setStyle(Style.STROKE);
			drawPaintMeterSelectedFG.setStrokeWidth(6f);
			drawPaintMeterSelectedFG.setColor(Color.WHITE);
		}
		
		if (drawPaintFG == null){
			drawPaintFG = new Paint();
			drawPaintFG.setStyle(Style.STROKE);
			drawPaintFG.setStrokeWidth(2f);
			drawPaintFG.setColor(ctx.getResources().getColor(R.color.icsOrange));
			
		}
		
		if (drawPaintBG == null){
			drawPaintBG = new Paint();
			drawPaintBG.setStyle(Style.STROKE);
			drawPaintBG.setStrokeWidth(3f);
			drawPaintBG.setColor(Color.BLACK);
			
		}
		
		if (drawPaintFocusFG == null){
			
			drawPaintFocusFG = new Paint();
			drawPaintFocusFG.setStyle(Style.STROKE);
			drawPaintFocusFG.setStrokeWidth(2f);
			drawPaintFocusFG.setColor(ctx.getResources().getColor(R.color.icsGreen));
		}
		
		if (drawPaintMeterFG == null){
			drawPaintMeterFG = new Paint();
			drawPaintMeterFG.setStyle(Style.STROKE);
			drawPaintMeterFG.setStrokeWidth(2f);
			drawPaintMeterFG.setColor(Color.WHITE);
		}
			
		// Each outline is drawn twice: a wider black stroke, then a narrower colored stroke on
		// top. Selected regions use 8/6 widths and unselected ones 3/2. Focus is green, meter is
		// white, and any other mode is orange.
		if (isSelected == true){
			if (regionMode == REGION_FOCUS ){
				canvas.drawRect(region, drawPaintSelectedBG);
				canvas.drawRect(region, drawPaintFocusSelectedFG);
			}else if (regionMode == REGION_METER ){
				canvas.drawRect(region, drawPaintSelectedBG);
				canvas.drawRect(region, drawPaintMeterSelectedFG);
			}else{
				canvas.drawRect(region, drawPaintSelectedBG);
				canvas.drawRect(region, drawPaintSelectedFG);
			}
		}else{
			if (regionMode == REGION_FOCUS){
				canvas.drawRect(region, drawPaintBG);
				canvas.drawRect(region, drawPaintFocusFG);
			}else if (regionMode == REGION_METER){
				canvas.drawRect(region, drawPaintBG);
				canvas.drawRect(region, drawPaintMeterFG);
			}else{
				canvas.drawRect(region, drawPaintBG);
				canvas.drawRect(region, drawPaintFG);
			}
		}
		
		// Handles appear only on a selected region, drawn from the top-left of their rectangles.
		if (isSelected == true){
			
			if (showDelete == true){
				canvas.drawBitmap(trashIcon,deleteRect.left,deleteRect.top,drawPaintFG);
			}
			
			drawPaintFG.setAlpha(150);
			
			if (showResize == true){
				canvas.drawBitmap(resizeIcon,resizeRect.left,resizeRect.top,drawPaintFG);
			}
		}
	}
	
	
	
	public boolean isSelected(){
		return isSelected;
	}
	
	public void setSelected(boolean selected){
		isSelected = selected;
	}
	
	float startXOffset = 0f;
	float startYOffset = 0f;
	
	float startDownX = 0f;
	float startDownY = 0f;
	long downStart = -1;
	boolean downIsClick = true;
	boolean isSelected = false;

	@Override
	public boolean ownsTouchEvent(MotionEvent event, View parentView) {
		// A hit inside the region counts whether or not the region is selected; handle hits count
		// only when it is already selected, since only then are the handles drawn. A miss
		// deselects the region.
		if (region != null && region.contains(event.getX(), event.getY())){
			setSelected(true);
			return true;
		}else if (isSelected && deleteRect != null && deleteRect.contains(event.getX(), event.getY())){
			Log.d("Preview", "Delete Region Owns Touch Event (" + event.getX() + "," + event.getY() + ")");
			setSelected(true);
			return true;
		}else if (isSelected && resizeRect != null && resizeRect.contains(event.getX(), event.getY())){
			Log.d("Preview", "Resize Region Owns Touch Event (" + event.getX() + "," + event.getY() + ")");
			setSelected(true);
			return true;
		}
		
		setSelected(false);
		return false;
	}
	
	@Override
	public boolean onMouseDown(MotionEvent event, View parentView) {
		// The grab offset from the region's top-left lets processMoveEvent keep the same point of
		// the region under the finger.
		startXOffset = event.getX() - region.left;
		startYOffset = event.getY() - region.top;
		startDownX = event.getX();
		startDownY = event.getY();
		downStart = System.currentTimeMillis();
		downIsClick = true;
		
		// Resize mode is entered only when the press starts on the resize handle, and it lasts
		// until onMouseUp clears it.
		if (resizeRect != null && resizeRect.contains(event.getX(), event.getY())){
			isInResize = true;
		}
		return true;
	}

	@Override
	public boolean onMouseMove(MotionEvent event, View parentView) {
		// Once the finger strays more than 10 pixels on either axis, the gesture stops counting as
		// a click for the rest of the sequence.
		if (downIsClick == true){
			if (Math.abs(event.getX() - startDownX) > 10){
				downIsClick = false;
			}
			if (Math.abs(event.getY() - startDownY) > 10){
				downIsClick = false;
			}
		}
		
		if (isInResize == true){
			processResizeEvent(event, parentView);
		}else{
			processMoveEvent(event);
		}
		
		// The handles are placed again after every move so they follow the region. deleteRect is
		// rebuilt here if onMouseUp cleared it.
		if (deleteRect == null){
			deleteRect = new RectF(region.right, region.top - trashIcon.getHeight(), region.right + trashIcon.getWidth(), region.top);
		}else{
			deleteRect.set(region.right, region.top - trashIcon.getHeight(), region.right + trashIcon.getWidth(), region.top);
		}
		
		if (resizeRect == null){
			resizeRect = new RectF(region.right - resizeIcon.getWidth()/2, region.bottom - resizeIcon.getHeight()/2, region.right + trashIcon.getWidth(), region.bottom + trashIcon.getWidth());
		}else{
			resizeRect.set(region.right - resizeIcon.getWidth()/2, region.bottom - resizeIcon.getHeight()/2, region.right + trashIcon.getWidth(), region.bottom + trashIcon.getWidth());
		}
		return true;
	}
	
	public void processResizeEvent(MotionEvent event, View parentView) {
		// The top-left stays fixed and the bottom-right follows the finger. If the finger crosses
		// the fixed edge, the far side is set 10 pixels past it; e.g. left 100 with finger x 80
		// gives right 110.
		synchronized (parentView) {
			region.set(region.left, region.top, event.getX(), event.getY());
			
			if (region.left > region.right){
				region.right = region.left + 10;
			}
			
			if (region.top > region.bottom){
				region.bottom = region.top + 10;
			}
		}
	}
	
	
	/**
	 * Scratch values used by processMoveEvent, kept as fields.
	 */
	float moveCycleX = 0f;
	float moveCycleXWidth = 0f;
	float moveCycleY = 0f;
	float moveCycleYHeight = 0f;
	
	/**
	 * Example: grab offset (20,30), finger at (200,300) and size 100x80 give region
	 * (180,270,280,350). The camera rect is then recomputed, and rect points at the shared
	 * cameraAreaRect.
	 */
	public void processMoveEvent(MotionEvent event){
		moveCycleX = event.getX();
		moveCycleXWidth = region.right - region.left;
		moveCycleY = event.getY();
		moveCycleYHeight = region.bottom - region.top;
		region.set(moveCycleX - startXOffset, 
				moveCycleY - startYOffset, 
				moveCycleX - startXOffset + moveCycleXWidth, 
				moveCycleY - startYOffset + moveCycleYHeight);
		
		rect = getCameraArea(region, templateRect);
	}

	@Override
	public boolean onMouseUp(MotionEvent event, View parentView) {
		// The region is only marked here; the owner learns of the deletion through isDeleted().
		if (isSelected && deleteRect != null && deleteRect.contains(event.getX(), event.getY())){
			isDeleted  = true;
		}

		// A press that never moved past the click threshold selects a region that was unselected.
		if (isSelected == false && downIsClick == true){
			isSelected = true;
		}
		
		if (isSelected == false){
			deleteRect = null;
		}
		
		isInResize = false;
		// Set on every release, including releases that end a drag or a delete; the caller clears
		// it with clearFocusNeeded once it has acted.
		needsFocus = true;
		return true;
	}
	
	public boolean isDeleted(){
		return isDeleted;
	}

	@Override
	public boolean hasControls() {
		return true;
	}

	@Override
	public List<String> getControlModes(CameraController camera ) {
		
		Log.d("ManualCamera", "Region: " + regionModeString );
		Log.d("ManualCamera", "Available Focus Regions: " + camera.availableTouchToFocusPoints());
		Log.d("ManualCamera", "Available Meter Regions: " + camera.availableTouchToMeterPoints());
		
		// Example: mode Focus on a camera with 1 focus point and 0 meter points. Focus/Meter is
		// skipped because the label is not Focus/Meter and no meter points exist. Focus is added,
		// and Meter is skipped, so the list is [Focus]. A region whose current label is
		// Focus/Meter is always offered all three.
		controlModesList = new ArrayList<String>();
		if (controlModes[REGION_FOCUS_METER].equals(this.getControlModeString()) || (isMeterRegion() && camera.availableTouchToFocusPoints() > 0) || (isFocusRegion() && camera.availableTouchToMeterPoints() > 0)){
			controlModesList.add(controlModes[REGION_FOCUS_METER]);
		}
			
		if ( controlModes[REGION_FOCUS_METER].equals(this.getControlModeString()) || controlModes[REGION_FOCUS].equals(this.getControlModeString()) || camera.availableTouchToFocusPoints() > 0){
			controlModesList.add(controlModes[REGION_FOCUS]);
		}
			
		if ( controlModes[REGION_FOCUS_METER].equals(this.getControlModeString()) || controlModes[REGION_METER].equals(this.getControlModeString()) || camera.availableTouchToMeterPoints() > 0){
		
			controlModesList.add(controlModes[REGION_METER]);
		}
		
		Log.d("ManualCamera", "Control Modes: " + controlModesList.size());
		return controlModesList;
	}

	@Override
	public void setControlMode(String controlMode) {
		// region mode values are indices into controlModes, not into the filtered list
		regionMode = Arrays.asList(controlModes).indexOf(controlMode);
		regionModeString = controlMode;
	}

	@Override
	public String getControlModeString() {
		return regionModeString;
	}

	@Override
	public boolean isFocusNeeded() {
		return needsFocus;
	}

	@Override
	public void clearFocusNeeded() {
		needsFocus = false;
	}

	@Override
	public int getControlType() {
		// Marks this owner as a touch control, using the constant inherited from TouchOwner.
		return CONTROL_TYPE_TOUCH;
	}
}
