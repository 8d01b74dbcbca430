/*
 * Draws a transparent overlay above the camera preview: a rule-of-thirds grid, centre hash marks,
 * an optional rolling level line, the user's touch regions and the left and right needle meters.
 * Touch events go first to the left meter, then the right meter, then the touch regions in list
 * order; a touch nobody claims creates a new 100x100 region, which is sent to the camera as both a
 * focus and a metering area before a delayed focus is posted. Accelerometer and magnetometer
 * readings are combined into a roll angle in degrees, which picks one of four preview rotations
 * and, when the level is shown, asks for a redraw. setBase must run before touches or meter
 * drawing, because those paths dereference base. The sensor listener starts lazily from onDraw and
 * stops when the surface is destroyed or the view is no longer shown.
 */
package com.ixrozo.android.shotcontrol.viewfinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.ixrozo.android.shotcontrol.ManualCameraActivity;
import com.ixrozo.android.shotcontrol.ProManager;
import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.ShotControlApplication;
import com.ixrozo.android.shotcontrol.data.TouchRegion;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewFinder extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {
    
	final static boolean demoMode = false; 
	
	TouchRegion tr = null;
	/**
	 * 4x4 matrices reused on every sensor event: inR and inclination come from getRotationMatrix,
	 * and outR is inR remapped for a device held upright.
	 */
	float[] inR = new float[16];
	float[] outR = new float[16];
	float[] inclination = new float[16];
    /**
     * Both arrays are replaced by copies of each event's values, so one sensor's latest reading is
     * kept until that same sensor reports again.
     */
    float[] gravity = new float[3];
    float[] geomag = new float[3];
    float[] orientVals = new float[3];

    private CameraController exposureController = null;
    
    NeedleMeter rightMeter=null;
    NeedleMeter leftMeter=null;
    public ZoomMeter zoomMeter=null;
    
    ShotControlApplication app=null;  
    
    boolean prefShowLevel=false;
    private ManualCameraActivity base = null;
    /**
     * Rotation used for the level line, computed in onDraw as roll+88; values between -1 and 1
     * turn the hash marks and level green, e.g. roll -88.5 gives -0.5.
     */
    float drawRoll = 0;

    //Grid rendering vars
    float hashLength = -1;  
    /**
     * Grid geometry, recomputed in onDraw when the width differs from previousScreenWidth; integer
     * division truncates, e.g. a width of 1920 and height of 1080 give thirdWidth 640, hashLength
     * 54 and hashDistance 320-27=293.
     */
    float halfHashLength = 0;
    float hashDistance = 0;
    Paint paint = null;
    Paint fontPaint=null;
    int previousScreenWidth = -1;
    float thirdWidth = 0;
    float thirdWidthx2= 0;
    float thirdHeight = 0;
    float thirdHeightx2 = 0;
    float halfHeight = 0;
    float halfWidth = 0;
	Paint messagePaint = null;

    ArrayList<RectF> savedRegions = null;
    /**
     * Last rotation passed to the preview; -1 means none has been applied yet, which forces the
     * first updateOrientation call to apply one.
     */
    public int orientation=-1;
    boolean reviewDisplayed=false; //indicates that we are displaying a review image to the user
    Bitmap reviewImage=null;
	
	//touch region vars
	int xTouch=-1, yTouch = -1, xClickOffset=0, yClickOffset=0;
	/**
	 * Regions are drawn in list order, offered touches in that order, and sent to the camera as
	 * both focus and metering areas by applyTouchList.
	 */
	ArrayList<TouchRegion> touchList = new ArrayList<TouchRegion>();
	public SurfaceHolder holder;
	
	/**
	 * Receives the move and up events of the gesture that started with the down it claimed; it is
	 * cleared on each down and after the up of a region.
	 */
	TouchOwner touchOwner=null;
	
	/**
	 * Degrees from the remapped orientation; only changes of more than 1 degree are stored, and it
	 * resets to 0 when monitoring stops.
	 */
	public float roll = 0f; //holds an angle from the accelerometer
	boolean newRollValue = false;

	/**
	 * Static, so it is shared by all instances; null means no listener is registered.
	 */
	private static SensorManager mSensorManager;
	private boolean orientationMonitorRunning = false;
		
	
	final float pi = (float)Math.PI;
	final float rad2deg = 180f/pi;
    
	float newRoll = 0;
	
	/**
	 * Limits level-indicator redraws from sensor events to at most one every 333 ms.
	 */
	long lastSensorUpdate = System.currentTimeMillis();
    private SharedPreferences prefs;
    
	/**
	 * Makes the surface transparent and sets a gray stroke paint; setZOrderMediaOverlay puts this
	 * surface above the preview surface, and it is skipped in the layout editor.
	 */
	public ViewFinder(Context context, AttributeSet attrs)   {
		super(context, attrs); 
		prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		holder = getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
		holder.setFormat(PixelFormat.TRANSPARENT);		
		setDrawingCacheEnabled(false);
		if (paint==null) {
			paint = new Paint();
			paint.setColor(Color.GRAY);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(5);	
		}
		if (!isInEditMode()) setZOrderMediaOverlay(true);
	}

	/**
	 * The left meter is created only when the preview's zoom preference is on; the right meter
	 * ends up as a BlankMeter whose drawing is skipped.
	 */
	public void setBase(ManualCameraActivity mca) {
		base = mca;
		app = (ShotControlApplication)base.getApplication();
		if (base.preview.prefShowZoom) {
			leftMeter = new ZoomMeter(this, base.preview);
			leftMeter.setLocationLeft();
		} else {
			leftMeter = null;
		}
		
		rightMeter = new ExposureMeter(this, base.preview);
		rightMeter = new BlankMeter(this, base.preview);
		rightMeter.setSkipDraw(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) { 
		setWillNotDraw(false);
	}

	/**
	 * Builds the rotation matrix without remapping and returns element 1 of getOrientation in
	 * radians, unlike roll, which is element 2 of the remapped matrix in degrees.
	 */
	public float getCurrentDeviceRoll() {
        float[] R =new float[9];
        SensorManager.getRotationMatrix(R, null, gravity, geomag);
        float[] orientation=new float[3];
    	SensorManager.getOrientation(R,orientation);
		return orientation[1];
    }
	
	@Override
	public void onDraw(Canvas c) { 
		if (this.isShown() && !orientationMonitorRunning) {
			 startOrientationMonitor(SensorManager.SENSOR_DELAY_NORMAL);
		}

		// The surface keeps earlier frames, so it must be cleared to transparent or old lines and
		// the old level angle would stay visible.
		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		// Reset because the hash and level drawing may have left the paint green on the previous
		// frame.
		paint.setColor(Color.GRAY);

		if (previousScreenWidth != getWidth()) {
			halfHeight = getHeight()/2;
			halfWidth = getWidth()/2;
			thirdWidth = getWidth()/3;
			thirdWidthx2 = thirdWidth*2;
			thirdHeight = getHeight()/3;
			thirdHeightx2 = thirdHeight*2;
			hashLength = getHeight()/20f;
			halfHashLength = hashLength/2f;
			hashDistance = (thirdWidth/2)-(hashLength/2);
		}

		drawRoll = roll+88;
		drawGrid(c);
		drawCenterHashes(c);
		if (prefShowLevel) drawLevelIndicators(c);
		// Shading is cleared on every frame and set again by drawTouchRegions only for meters that
		// a region currently overlaps.
		if (leftMeter != null) leftMeter.setShadeTouchRegion(false);
		if (rightMeter != null) rightMeter.setShadeTouchRegion(false);
		drawTouchRegions(c);
		drawMeters(c);
		if (app != null && app.proManager != null && !app.proManager.isPro()) {
			ProManager.watermarkCanvas(c, getResources());
		} else if (app == null) {
			Log.d("ManualCamera","Viewfinder: app is null");
		}
	}

	@SuppressLint("WrongCall")
	public void drawTouchRegions(Canvas c) {
		for (TouchRegion region : touchList) {
			region.onDraw(c);
			try {
				if (region.intersects(leftMeter.getTouchRegion())) {
					leftMeter.setShadeTouchRegion(true);
				}
			} catch (NullPointerException e) {}
			try {
				if (region.intersects( rightMeter.getTouchRegion())) {
					rightMeter.setShadeTouchRegion(true);
				}
			} catch (NullPointerException e) {}
		}
	}
	
	/**
	 * Works in a frame centred on the screen and rotated by -drawRoll, then undoes the rotation
	 * and the translation in reverse order so later drawing uses screen coordinates. With
	 * hashLength 54 and hashDistance 293, each side has an outer dash from 347 to 361
	 * (round(67.5)=68) and an inner dash from 293 to 279.5.
	 */
	public void drawLevelIndicators(Canvas c) {
		paint.setStrokeWidth(5);
		
		//Rotate canvas for roll indicator		
		c.translate(halfWidth,halfHeight);		
		c.rotate(-drawRoll);

			if (drawRoll<1 && drawRoll > -1)
				paint.setColor(Color.GREEN); //highlights zero point
			
			c.drawLine(-hashDistance-Math.round(hashLength*1.25), 0, -hashDistance-hashLength, 0, paint);
			c.drawLine(-hashDistance, 0, -hashDistance+(hashLength/4), 0, paint);
			c.drawLine(hashDistance+Math.round(hashLength*1.25), 0, hashDistance+hashLength, 0, paint);
			c.drawLine(hashDistance, 0, hashDistance-(hashLength/4), 0, paint);

		//Remove Canvas Rotation
		c.rotate(drawRoll); 
		c.translate(-halfWidth,-halfHeight);
	}
	
	/**
	 * The ticks are hashLength long, centred where the thirds lines cross the middle lines; they
	 * use the stroke width 1 left by drawGrid, and a green colour set here carries over to the
	 * level line.
	 */
	public void drawCenterHashes(Canvas c) {
		if (drawRoll<1 && drawRoll > -1)
			paint.setColor(Color.GREEN); //highlights zero point
		c.drawLine(thirdWidth-halfHashLength,halfHeight,thirdWidth-halfHashLength+hashLength,halfHeight, paint);
		c.drawLine(thirdWidthx2-halfHashLength,halfHeight,thirdWidthx2-halfHashLength+hashLength,halfHeight, paint);
		c.drawLine(halfWidth,thirdHeight-halfHashLength,halfWidth,thirdHeight-halfHashLength+hashLength, paint);
		c.drawLine(halfWidth,thirdHeightx2-halfHashLength,halfWidth,thirdHeightx2-halfHashLength+hashLength, paint);	
	}
	
	/**
	 * Two vertical and two horizontal lines that split the view into thirds.
	 */
	public void drawGrid(Canvas c) {
		paint.setStrokeWidth(1);
		c.drawLine(thirdWidth,0,thirdWidth,getHeight(), paint);	
		c.drawLine(thirdWidthx2,0,thirdWidthx2,getHeight(), paint);
		c.drawLine(0,thirdHeight,getWidth(),thirdHeight, paint);
		c.drawLine(0,thirdHeightx2,getWidth(),thirdHeightx2, paint);			
	}

	/**
	 * Lets a user know when ShotControl is processing something in the background.
	 */
	private void drawStatusMessage(Canvas c) {
		// The paint is created on first use and then reused.
		if (messagePaint==null) {
			messagePaint = new Paint();
			messagePaint.setColor(Color.WHITE);
			messagePaint.setStyle(Paint.Style.FILL_AND_STROKE);
			messagePaint.setTextSize(25);
			messagePaint.setAntiAlias(true);
		}
		
		
		if (app==null && base!=null) {
			app = (ShotControlApplication)base.getApplication();
		}
		// While a roll loads, draws a translucent 35 px strip with centred text at baseline 25,
		// then a 2 px orange bar whose length follows the load percent, e.g. 50% of 1080 px gives
		// 540. postInvalidate keeps redrawing until loading ends.
		if (app.getFilmRoll() != null && app.getFilmRoll().isLoading()) {
			messagePaint.setColor(Color.BLACK);
			messagePaint.setAlpha(100);
			c.drawRect(new Rect(0,0,getWidth(),35), messagePaint);
			messagePaint.setAlpha(0);
			messagePaint.setColor(Color.WHITE);
			String loadMessage = "Loading Roll..." +
			"Photo #"+app.getFilmRoll().getLoadingPhoto();
			float size = messagePaint.measureText(loadMessage);
			float x = (getWidth()/2f) - (size/2f);
			c.drawText(loadMessage, Math.round(x), 25, messagePaint);
			messagePaint.setColor(getResources().getColor(R.color.icsOrange));
			float width = getWidth() * (app.getFilmRoll().getLoadPercent()/100f);
			c.drawRect(new Rect(0,34,Math.round(width),36), messagePaint);
			this.postInvalidate();
		}
	}
	
	private void drawMeters(Canvas c) {
		// Each meter reads the camera state in updateValues before drawing, so the needle shows
		// the current values; the left meter is drawn only when zoom is supported.
		if (leftMeter!=null && base.preview != null && base.preview.isZoomSupported()) {
			leftMeter.updateValues();
			leftMeter.draw(c, this); 
		}
		if (rightMeter!=null) {
			rightMeter.updateValues();
			rightMeter.draw(c, this); 
		}
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Unregisters the sensors so they do not keep reporting after the surface is gone.
		stopOrientationMonitor();
	}
	
	public void onCameraStarted(CameraController c) {
		Log.d("Preview","ViewFinder onCameraStarted at "+System.currentTimeMillis());
        // Pushes the existing touch regions to the newly started camera, then hands that camera to
        // the exposure control view in the same window.
        applyTouchList();
        ExposureControl ec = (ExposureControl) getRootView().findViewById(R.id.exposureControl);
        ec.setCamera(c);
	}
	
	public void onCameraStopped() {
	}
	
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {   
    	// The level preference is read again on each surface change, so a changed setting takes
    	// effect when the surface returns.
    	prefShowLevel = prefs.getBoolean("prefLevelIndicator", false);
    	
    }

    public void updateOrientation() { updateOrientation(roll); }
    /**
     * Maps roll in degrees to a preview rotation, e.g. -90 gives 0, 0 gives 90, 90 gives 180, and
     * 170 or -170 give 270; exactly ±40 or ±140 match no branch and keep 0. The rotation is
     * applied only on first use, on a change, or when base asks for a reset, and exceptions such
     * as a null base are caught and printed.
     */
    public void updateOrientation(float roll) {
        int rotation = 0;

    	if (roll < -40 && roll > -140) {
    		rotation = 0;
    	} else if (roll < -140 || roll > 140) {
    		rotation = 270;
    	} else if (roll > -40 && roll < 40) {
    		rotation = 90;	
    	} else if (roll > 40 && roll < 140) {
    		rotation = 180;
    	} 		
    	try {
    		if (base.orientationNeedsReset || rotation!=orientation || orientation==-1) {    		
    			base.preview.setOrientation(rotation);
    			orientation = rotation;
    			base.orientationNeedsReset=false;
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
	
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	///    					    TouchList Management 						/////
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////	
	public ArrayList<TouchRegion> getTouchList() {
		// Returns the live list, so changes reach drawing at once but reach the camera only at the
		// next applyTouchList.
		return touchList;
	}
	
	public void clearTouchList() {
		touchList.clear();
	}

	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
	///    					    Touch Event Management 						/////
	////////////////////////////////////////////////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////
    @Override 
    public boolean onTouchEvent(MotionEvent event) { 
    	boolean needsFocus = false;
		// Ownership order is left meter, right meter, then the first region that claims the touch.
		// Each region's actions are reset; the owner's actions are hidden where they overlap a
		// meter, the other regions are deselected, and an owner with controls becomes the selected
		// control.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
    		touchOwner = null;
    		//Find out who owns this touch, if no one does just use the viewfinder
	    	if (leftMeter != null && leftMeter.ownsTouchEvent(event, this)){
	    		touchOwner = leftMeter;
	    		touchOwner.getControlType();
	    	} else if (rightMeter != null && rightMeter.ownsTouchEvent(event, this)) {
	    		touchOwner = rightMeter;
	    		touchOwner.getControlType();
	    	} else {
	    		for (TouchRegion region : touchList) {
	    			region.resetActionVisibility();
	    			if (touchOwner ==null && region.ownsTouchEvent(event, this)) {
	    				touchOwner = region;

						if (leftMeter!=null) region.hideActionsInRegion(leftMeter.touchRegion);
						if (rightMeter!=null) region.hideActionsInRegion(rightMeter.touchRegion);

	    				if (region.hasControls()) {
	    					base.controlSelectionAdaptor.setTouchControls(region, base.preview, null);
	    					base.onTouchControlSelected(region);
	    				}
	    			} else {
	    				region.setSelected(false);	
	    			}
	    		}
	    	}

	    	xTouch=(int) event.getX();
	    	yTouch=(int) event.getY();
	    	xClickOffset=xTouch;
	    	yClickOffset=yTouch;

	    	// An unclaimed touch applies the settings and, if the camera has any touch focus or
	    	// metering points, creates a region centred on the finger, starts dragging it, selects
	    	// it as the control and sends it to the camera; focus is requested either way.
	    	if (touchOwner == null) {
	    		base.preview.applySettings(true);
	    		if (base.preview.availableTouchToFocusPoints()>0 || base.preview.availableTouchToMeterPoints()>0 ){
   					tr = TouchRegion.createRegionByCenter(xTouch, yTouch, 100, 100, this, base.preview);
   					touchList.add(tr);
   					tr.onMouseDown(event, this);

   					//Touch new touch region as if it were a control
					base.controlSelectionAdaptor.setTouchControls(tr, base.preview, null);
					base.setControlMode(ShotControlApplication.CONTOL_MODE_TOUCH_REGION, false);
					base.onTouchControlSelected(tr);

					applyTouchList();	    				
	    		} 
	    		needsFocus = true;
	    	} else {
  				touchOwner.onMouseDown(event, this);
	    	}

	    	if (needsFocus) triggerFocus();  	
    	} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
   			// The preview is redrawn only when the owner reports a change; after each move, the
   			// owner's actions are hidden again where they now overlap a meter, under the same lock
   			// the sensor code uses.
   			if (touchOwner!=null) {
   				if (touchOwner.onMouseMove(event, this))
   					postInvalidate();
   				synchronized(this) {
   					touchOwner.resetActionVisibility();
   					if (leftMeter!=null) touchOwner.hideActionsInRegion(leftMeter.touchRegion);
   					if (rightMeter!=null) touchOwner.hideActionsInRegion(rightMeter.touchRegion);
   				}
   					
   			}
    	} else if (event.getAction() == MotionEvent.ACTION_UP) {
    		// A focus request from the owner is taken and cleared here. For region owners, deleted
    		// regions are removed, each removal resets the control mode, a tap hides a displayed
    		// review, and the owner is released before the areas are reapplied; meter owners stay
    		// set after the up.
    		if (touchOwner!=null) {
	    		touchOwner.onMouseUp(event, this);
	    		if (touchOwner.isFocusNeeded()) {
	    			needsFocus=true;
	    			touchOwner.clearFocusNeeded();
	    		} 
	    		
	    		if (touchOwner instanceof TouchRegion) {
		    		//Cleanup: get rid of deleted touch regions.

	    			Iterator<TouchRegion> regions = touchList.iterator();
	    			while (regions.hasNext()) {
	    				TouchRegion region = regions.next();
	    				if (region.isDeleted()) {
	    					regions.remove();
	    					base.controlSelectionAdaptor.setModeNone();
	    					base.setControlMode(ShotControlApplication.CONTOL_MODE_NONE, false);
	    				}
	    			}
	    			
	    			if (Math.abs(event.getX()-xClickOffset)<10) {
	    				if (reviewDisplayed) {
	    					setVisibility(View.INVISIBLE);
	    					reviewDisplayed=false;
	    				}
	    			}
					touchOwner=null;
					applyTouchList();
	    		}

    		}
    		
    		if (needsFocus) triggerFocus(); 
    	}

		// After events owned by a meter, such as a zoom meter, the control selection is refreshed
		// from the preview.
		if (touchOwner !=null && touchOwner.getControlType()!=TouchOwner.CONTROL_TYPE_TOUCH) {
			base.controlSelectionAdaptor.update(base.preview, null, app);
		}

		// Every event is consumed, so the move and up events of a gesture keep coming to this
		// view.
		return true; 
    }
    
	/**
	 * Posts a delayed focus request to the preview.
	 */
	public void triggerFocus() {
        Log.d("ManualCamera","Focus Triggered By Touch");

		// After 200 ms, the preview's focus state is cleared and then a new focus is started.
		this.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			   base.preview.clearFocus();
			   base.preview.focus(true);
		  }
		}, 200);

	}

	/**
	 * Cancelling autofocus first stops a running focus from working on old areas; a failure there
	 * is printed and the new areas are still set.
	 */
	private void applyTouchList() {
		//Cancel any running autofocus before changing camera state
		try {
			base.preview.rawCamera.cancelAutoFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		base.preview.setFocusAreas(touchList);
	    base.preview.setMeteringAreas(touchList);
	    base.preview.applySettings();		
	}
	////////////////////////////////////////////////////////////////////////////////
	//////////////////////    Sensor/Orientation Listener      /////////////////////
	////////////////////////////////////////////////////////////////////////////////  
	@Override
    public void onSensorChanged(SensorEvent event) {
		// When the view is hidden, events only unregister the listener; the next onDraw while
		// shown registers it again.
		if (!isShown()) {
        	stopOrientationMonitor();
		} else {
	        synchronized(this) {
	      	  switch (event.sensor.getType()) {
	                case Sensor.TYPE_ACCELEROMETER:
	                	// The event's values array may be reused for later events, so it is
	                	// copied.
	                	gravity = event.values.clone();
	                    break;
	                case Sensor.TYPE_MAGNETIC_FIELD:
	                	geomag = event.values.clone();
	                    break;
	            }
	            
		        if (gravity!=null && geomag!=null) {	        	
		        	boolean success = SensorManager.getRotationMatrix(
		        			inR, inclination, gravity,  geomag);

		            if (success) {
		            // The remap gives the frame of a device held upright, so orientVals[2] is its
		            // roll in radians, e.g. 0.5 rad becomes about 28.6 degrees.
		            SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Z, outR); 
		        	
					SensorManager.getOrientation(outR, orientVals);
					newRoll = orientVals[2]*rad2deg;
					// Changes of 1 degree or less are ignored, e.g. a roll of 10 followed by a new
					// roll of 10.8 does not update the orientation or redraw.
					if (Math.abs(newRoll-roll)>1) {
						roll = newRoll;
			        	updateOrientation(newRoll);
						if (prefShowLevel) {

							if (System.currentTimeMillis()-lastSensorUpdate>333) {
								postInvalidate();
								lastSensorUpdate=System.currentTimeMillis();
							}
						}
					}
		        }
		        
		        if (gravity == null) Log.d("ManualCamera","Gravity is null");
		        if (geomag == null) Log.d("ManualCamera","geomag is null");
		        }

        	}
		}
    }


	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	/**
	 * Nulling the manager and the running flag lets the next onDraw register again; roll resets to
	 * 0, so drawRoll reads 88 until fresh readings arrive.
	 */
	private synchronized void stopOrientationMonitor() {
		if (mSensorManager!=null) {
			mSensorManager.unregisterListener(this);	
			mSensorManager = null;  			
		}
		orientationMonitorRunning=false;
		roll=0;
	}
	
  	/**
  	 * Registers the accelerometer at the normal rate and the magnetometer at the UI rate; onDraw
  	 * calls this only when monitoring is not already running.
  	 */
  	public synchronized void startOrientationMonitor(int mSensorDelay) {
		mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
		
		Sensor mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    Sensor mMag = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

	    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
	    mSensorManager.registerListener(this, mMag, SensorManager.SENSOR_DELAY_UI);
	    orientationMonitorRunning=true;
	 }

	/**
	 * The controller is only stored here and returned by getExposureController.
	 */
	public void setExposureController (CameraController cameraController) {
		exposureController = cameraController;
	}
	
	public CameraController getExposureController() {
		return exposureController;
	}
}
