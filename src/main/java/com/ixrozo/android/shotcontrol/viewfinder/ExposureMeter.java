/*
 * Drives a needle meter from the camera controller's exposure compensation and changes that
 * compensation by touch. updateValues re-reads the range, level and step size from the controller
 * on every call, then turns the level into a needle angle and an EV label. A gesture runs down,
 * move, up. On down, a finger value above 1 or below 0 steps the exposure by one; a value from 0
 * to 1 sets the step from that value. Move follows the finger inside 0 to 1, and up either sets
 * the final step or resets to zero after a double tap, asking the view finder to redraw.
 */
package com.ixrozo.android.shotcontrol.viewfinder;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

/**
 * Needle meter that shows the current EV and adjusts exposure on touch.
 */
public class ExposureMeter extends NeedleMeter {
	
	CameraController controller;
	
	int minExposureComp = 0;
    int maxExposureComp = 0;
    int totalExposures = 0;
    int exposureComp = 0;
    float exposureCompStep = 0;
    float exposurePercent = 0;//for the scale
    
    long onTouchDown = 0;
    long touchTime = 0;
    /**
     * Touches shorter than this many milliseconds count as taps for double-tap detection.
     */
    long maxTimeForClick = 250;
    long lastClickTime = 0;
    
    
    public ExposureMeter(ViewFinder viewFinder, CameraController controller) {
		super(viewFinder, controller);
		this.controller = controller;
	}
    
    boolean tipShown = false;
    boolean resetRequested = false;

    // for the moment, we wire everything back up on each call (but with
    // minimal overhead)
    @Override
    public void updateValues() {

        maxExposureComp = controller.getExposureMax();
        minExposureComp = controller.getExposureMin();
        // Counts every level from min to max. The extra centre notch is added only when the camera
        // has any range, so a camera with min 0 and max 0 gets 0, not 1.
        totalExposures = Math.abs(minExposureComp) + Math.abs(maxExposureComp);
        if (maxExposureComp > 0 || minExposureComp < 0)
        	//one extra notch(for center point)
            totalExposures++;
        exposureComp = controller.getExposureLevel();
        exposureCompStep = controller.getExposureStep();

        if (exposureComp >= 0) {
            // The needle angle is the level's fraction of its own half-range, scaled to maxSwing.
            // Negative levels use |min|.
            // A camera without compensation (max 0) keeps the needle at the centre.
            exposurePercent = maxExposureComp == 0 ? 0 : ((float) exposureComp / (float) maxExposureComp) * maxSwing;
            setAngle(exposurePercent);
            // The float product is printed in full and cut to four characters. For example, step
            // 0.5 and level 3 give "1.5" and the label "EV+1.5".
            String label = String.valueOf(exposureComp * exposureCompStep);
            if (label.length() >= 4)
                label = label.substring(0, 4);
            setLabel("EV+" + label);
        } else {
        	exposurePercent = (float) Math.abs(exposureComp) / (float) Math.abs(minExposureComp) * maxSwing;
        	setAngle(-exposurePercent);
        	
            String label = String.valueOf(exposureComp * exposureCompStep);
            // Allows five characters because the minus sign takes one.
            if (label.length() >= 5)
                    label = label.substring(0, 5);
            setLabel("EV" + label);
        }

    }
    
    private int getExposureForPercent(float percent) {
		// Worked example: min -6, 13 steps and 0.5 give -6 + round(6.5) = 1. The clamps below keep
		// the result inside the camera range.
		int output = minExposureComp
				+ Math.round(totalExposures * percent);
		if (output > maxExposureComp)
			output = maxExposureComp;
		if (output < minExposureComp)
			output = minExposureComp;
		return output;
	}

    
    @Override
    public void onZoomChange(int step, boolean zoomEnd, Camera camera) {
    }

    @Override
    public boolean ownsTouchEvent(MotionEvent ev, View activeRegion) {
    	if (isTouchInBaseRegion(ev)) 
    		return true;
    	
    	return false;
    }
    
    @Override
    public boolean onMouseDown(MotionEvent ev, View activeRegion) {
    	
    	ownsTouch = true;
    	
        // The tip is shown at most once per instance, because tipShown is never cleared.
        if (!tipShown && (onTouchDown==0 || System.currentTimeMillis()-onTouchDown < 10000)) {
        	Toast toast = Toast.makeText(activeRegion.getContext(), "Tip: Double Tap To Reset", 3000);
        	toast.setGravity(Gravity.TOP, 0,0);
        	toast.show();
        	tipShown = true;
     	}

        onTouchDown = System.currentTimeMillis();

        // Above 1 and below 0 are handled as single-step nudges with a 50 ms vibration. The
        // inclusive range 0 to 1 maps to an absolute step.
        if (fingerAtPercent(ev) > 1) {
        	viewFinder.getContext();
        	((Vibrator) (viewFinder.getContext().getSystemService(Context.VIBRATOR_SERVICE)))
        		.vibrate(50);
        	cameraController.exposurePlus();
        } else if (fingerAtPercent(ev) < 0) {
        	((Vibrator) (viewFinder.getContext().getSystemService(Context.VIBRATOR_SERVICE)))
    		.vibrate(50);
        	cameraController.exposureMinus();
        }
        else 
        	cameraController.setExposureStep(getExposureForPercent(fingerAtPercent(ev)));

        viewFinder.postInvalidate();

        return true;

    }

    @Override
    public boolean onMouseMove(MotionEvent ev, View activeRegion) {
    	
    	// Positions outside 0 to 1 are ignored but still consumed, so moving past an end does not
    	// undo a nudge made on down.
    	if (fingerAtPercent(ev) < 0 || fingerAtPercent(ev) > 1)
    		return true;

    	cameraController.setExposureStep(getExposureForPercent(fingerAtPercent(ev)));
        viewFinder.postInvalidate();

        return true;

    }

    @Override
    public boolean onMouseUp(MotionEvent ev, View activeRegion) {
    	if (fingerAtPercent(ev) < 0 || fingerAtPercent(ev) > 1)
    		return true;

        viewFinder.postInvalidate();

        touchTime = System.currentTimeMillis() - onTouchDown;
        // Two taps each shorter than 250 ms, with the second ending within 1500 ms of the first,
        // request a reset. For example, taps ending at 0 ms and 800 ms would do so. lastClickTime
        // is updated on every tap, so a third quick tap also resets.
        if (touchTime < maxTimeForClick) {
        	if (System.currentTimeMillis() - lastClickTime < 1500)
        		resetRequested = true;
        	lastClickTime = System.currentTimeMillis();
        }
        
        // The reset flag is consumed here, which keeps it from carrying over to the next gesture.
        if (resetRequested) {
        	cameraController.setExposureStep(0);
        	resetRequested = false;
        }
        else
        	cameraController.setExposureStep(getExposureForPercent(fingerAtPercent(ev)));

        ownsTouch = false;
        
        
        return true;
    }



	@Override
	public boolean isFocusNeeded() {
		return false;
	}

	@Override
	public int getControlType() {
		return CONTROL_TYPE_EXPOSURE;
	}

	@Override
	public void clearFocusNeeded() { }

	@Override
	public void resetActionVisibility() { }

	@Override
	public void hideActionsInRegion(RectF region) { }

}
