package com.ixrozo.android.shotcontrol.viewfinder;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;

/**
 * Vertical exposure bar on the right edge of the view. The half above centre covers
 * 0..getExposureMax() steps and the half below covers 0..getExposureMin() steps; each half is
 * spread over the full half-height.
 */
public class ExposureControl extends EdgeControlView {

	float pxPerNotch;

	Rect evStrSize = new Rect();
	String evStr = new String();
	int maxLabelWidth = -1;

	float maxEV = 0;
	float minEV = 0;

	private static final String EV0 = "EV0.0";
	private static final String EV = "EV";
	private static final String ZEROdotZERO = "0.0";
	private static final String EMPTY_STRING = "";

	float[] exposureListPos;
	String[] exposureListPosStr;

	float[] exposureListNeg;
	String[] exposureListNegStr;

	public ExposureControl(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// set values here. This is basically a constructor but has to be set later
	// as you don't have camera until after this view is technically
	// instantiated
	public void setCamera(CameraController cameraController) {
		Log.d("ManualCamera", "ExposureController camera set "
				+ cameraController.getExposureMax());
		camera = cameraController;// save cameraController

		// get cameraController's positive exposure levels
		exposureListPos = new float[cameraController.getExposureMax()];
		exposureListPosStr = new String[cameraController.getExposureMax()];

		int i;
		for (i = 0; i < cameraController.getExposureMax(); i++) {
			float output = (i + 1f) / (float) (cameraController
					.getExposureMax());
			exposureListPos[i] = output;

			// Labels are built once here so drawing and touch handling only index into the arrays.
			// Step k sits at index k-1.
			String label = getEvLabel(i + 1);
			evStr = EV + label;

			exposureListPosStr[i] = evStr;

		}

		// get cameraController's negative exposure levels
		exposureListNeg = new float[Math.abs(cameraController.getExposureMin())];
		exposureListNegStr = new String[Math.abs(cameraController
				.getExposureMin())];
		// Mirrors the positive pass with fractions of |min|. Entry i stands for step -(i+1).
		for (i = 0; i < Math.abs(cameraController.getExposureMin()); i++) {

			float output = (Math.abs(i) + 1f)
					/ (float) Math.abs(cameraController.getExposureMin());
			exposureListNeg[i] = output;

			String label = getEvLabel(-(Math.abs(i) + 1));
			evStr = EV + label;

			exposureListNegStr[i] = evStr;
		}
		// get max stops (i.e. EV0.0 at the center to EV+2.0)
		maxEV = camera.getExposureMax() * camera.getExposureStep();
		minEV = camera.getExposureMin() * camera.getExposureStep();

		// calculate the number of exposure steps per 1 EV
		notchesPerEV = Math.round(camera.getExposureMax() / (camera.getExposureMax() * camera
				.getExposureStep()));

		setMarkerToEV();

		maxLabelWidth = -1;
	}

	@Override
	public void draw(Canvas canvas) {
		// Skips drawing until setCamera has run and onLayout has sized column 2, because the
		// geometry below divides by these values.
		if (notchesPerEV != 0)
			if (column2Rect != null)
				if (column2Rect.height() != 0) {

					// measure the widest label again after a layout or
					// camera change
					if (maxLabelWidth == -1)
						for (int i = camera.getExposureMin(); i < camera
								.getExposureMax(); i++) {
							String str = getEvLabel(i);
							orangeLine.getTextBounds(str, 0, str.length(),
									evStrSize);
							if (evStrSize.width() > maxLabelWidth)
								maxLabelWidth = evStrSize.width();
						}

					drawColumn1(canvas);
					drawMarker(canvas);
					
					if (isMicroMode())
						drawMicroControlColumn(canvas, evStrSize);
				}
	}
	
	/*
	 * Code for Draw Column 2
	 * Draws a "Micro-Control" in the column left of the exposure bar
	 * when the buttons are approaching their minimum size. 
	 */
	public void drawMicroControlColumn(Canvas c, Rect evStrSize) {
		
		//the floating window that shows where you are
		c.drawRect(column1Rect.left,
				   this.interActionY - (evHeight / 2),
				   column1Rect.right,
				   this.interActionY + (evHeight / 2),
				   microMarkerPaint);
		
		//C R E A T E   L I N E S   B E L O W   I N T E R A C T I O N   P O I N T
		pxPerNotch = column2Rect.height() / notchesPerEV; // recalc px per notch based on touchTargets
		// Shows up to half an EV's worth of neighbouring steps on each side, and skips steps
		// outside the camera's range. Each label is shifted 5 px further right per step away.
		for (int i = 1; i <= notchesPerEV / 2; i++) {
			int line = evStep - i;
			if (line >= camera.getExposureMin()) {
				// Adding half the text height moves the text baseline so the label sits vertically
				// centred on its notch.
				float lineY = column2Rect.exactCenterY() + (i * pxPerNotch)
						+ (evStrSize.height() / 2);

				c.drawText(getEvLabel(line), column2Rect.left
						+ (i * 5), lineY, microOrangeLine);
			}
		}
		//C R E A T E   L I N E S   A B O V E   I N T E R A C T I O N   P O I N T
		for (int i = 1; i <= notchesPerEV / 2; i++) {
			int line = evStep + i;
			if (line <= camera.getExposureMax()) {
				float lineY = column2Rect.exactCenterY() - (i * pxPerNotch)
						+ (evStrSize.height() / 2);

				c.drawText(getEvLabel(line), column2Rect.left
						+ (i * 5), lineY, microOrangeLine);
			}
		}
		
		
	}
	
	//this tells the super class whether to draw the alpha'ed-in or out
	// view based on how small the notches are getting
	@Override
	public boolean isMicroMode() {
		// Micro mode starts once a notch is shorter than a quarter of a touch target.
		return (notchHeightTouchTargetPercent < 0.25f) ? true : false;
	}

	// this returns properly sized text so it can be drawn on the marker window
	@Override
	public String getMarkerText() {
		String evText = EMPTY_STRING;

		// draw positive exposure text if greater than 0
		if (evStep > 0) {
			// A step outside the label array leaves the marker text empty instead of throwing.
			try {
				evText = exposureListPosStr[evStep - 1];
			} catch (ArrayIndexOutOfBoundsException e) {
				// keep the empty text
			}
		} else if (evStep < 0)
			// draw negative exposure text if less than 0
			try {
				evText = exposureListNegStr[Math.abs(evStep) - 1];
			} catch (ArrayIndexOutOfBoundsException e) {
				// keep the empty text
			}
		else
			// draw exposure level 0 text if no exposure added
			evText = EV0;

		return evText;

	}

	// draw exposure meter
	public void drawColumn1(Canvas c) {
		// draw orange lines at the top, bottom and center of the bar
		c.drawLine(column1Rect.left, column1Rect.top, column1Rect.right,
				column1Rect.top, orangeLine);
		c.drawLine(column1Rect.left, column1Rect.bottom, column1Rect.right,
				column1Rect.bottom, orangeLine);
		c.drawLine(column1Rect.left, column1Rect.centerY(), column1Rect.right,
				column1Rect.centerY(), orangeLine);

		// The black pass goes first so the orange pass with the same geometry is drawn over it.
		drawBaseGrid(c, column1Rect.centerY(), rangeHeight, evHeight, blackFill);

		drawBaseGrid(c, column1Rect.centerY(), rangeHeight, evHeight,
				orangeLine);
	}

	public void drawBaseGrid(Canvas c, float centerY, float rangeHeight,
			float evHeight, Paint paint) {

		//draw each notch on the upper half Notch-Area
		for (float exposureLevel : exposureListPos) {
			float out = (column1Rect.centerY() - column1Rect.top)
					* exposureLevel;
			c.drawLine(evSubNotchRect.left, column1Rect.centerY() - out,
					evSubNotchRect.right, column1Rect.centerY() - out, paint);
		}
		

		//draw each notch on the lower half Notch-Area
		for (float exposureLevel : exposureListNeg) {
			float out = rangeHeight * exposureLevel;
			c.drawLine(evSubNotchRect.left, centerY + out, evSubNotchRect.right,
					centerY + out, paint);
		}

		//DRAW THE HASH MARKS ON THE UPPER-HALF
		//draw notch above EV0
		for (int i = 1; i <= maxEV; i++) {
			c.drawLine(evNotchRect.left, centerY - (i * evHeight),
					evNotchRect.right, centerY - (i * evHeight), paint);
		}

		//DRAW THE HASH MARKS ON THE LOWER-HALF
		//draw notch below EV0
		for (int i = 1; i <= -minEV; i++) {
			c.drawLine(evNotchRect.left, centerY + (i * rangeHeight / -minEV),
					evNotchRect.right, centerY + (i * rangeHeight / -minEV), paint);
		}
	}

	// set up ranges
	@Override
	public void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		setMarkerToEV();

		// The touch-target size is set in dp and converted here, so the whole layout scales with
		// screen density.
		touchTargetPX = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, touchTargetDip, getResources()
						.getDisplayMetrics());

		column1Rect.left = getWidth() - touchTargetPX;
		column1Rect.right = getWidth();
		// The bar is inset by half a touch target at the top and bottom, so its ends can still be
		// touched.
		column1Rect.top = Math.round(touchTargetPX / 2f);
		column1Rect.bottom = getHeight() - Math.round(touchTargetPX / 2f);

		// notches
		evNotchRect.top = column1Rect.top;
		evNotchRect.bottom = column1Rect.bottom;
		// A 35% inset on each side leaves whole-EV marks 30% of the bar wide. The 45% inset below
		// leaves sub-notches 10% wide.
		evNotchRect.left = column1Rect.left
				+ Math.round(touchTargetPX * 0.35f);
		evNotchRect.right = column1Rect.right
				- Math.round(touchTargetPX * 0.35f);

		evSubNotchRect.top = column1Rect.top;
		evSubNotchRect.bottom = column1Rect.bottom;
		evSubNotchRect.left = column1Rect.left
				+ Math.round(touchTargetPX * 0.45f);
		evSubNotchRect.right = column1Rect.right
				- Math.round(touchTargetPX * 0.45f);

		// stuff the exposureValue to the left of the bar
		column2Rect.right = column1Rect.left - 1;
		column2Rect.left = column2Rect.right - touchTargetPX;
		column2Rect.top = column1Rect.top;
		column2Rect.bottom = column1Rect.bottom;

		markerPaint.setStrokeWidth(touchTargetPX * 0.1f);

		rangeHeight = column1Rect.centerY() - column1Rect.top;
		// Worked example: a 300 px half-height with maxEV 2.0 gives 150 px per EV, and 3 notches
		// per EV gives a 50 px notch.
		evHeight = rangeHeight / maxEV;// evStop Height
		notchHeight = evHeight / notchesPerEV;
		notchHeightTouchTargetPercent = notchHeight / touchTargetPX;

		orangeLine.setTextSize(touchTargetPX / 4);
		microOrangeLine.setTextSize(touchTargetPX/4);
		whiteFill.setTextSize(touchTargetPX / 4);
		microWhiteFill.setTextSize(touchTargetPX/4);
		
		// make sure new label size needs to be determined
		// override this in case scale was changed from what's expected in the
		// camera
		maxLabelWidth = -1;

		// get the marker text rectangle area
		whiteFill.getTextBounds("EV-3.3", 0, "EV-3.3".length(), evStrSize);

		markerLabelRect.right = getWidth();
		markerLabelRect.left = (float) getWidth() - (float) evStrSize.width()
				- (evStrSize.height() * .25f);
		// The marker label position is only seeded on the first layout; touches move it after
		// that.
		if (markerLabelRect.top == 0) {
			markerLabelRect.top = interActionY - (float) evStrSize.height() / 2f;
			markerLabelRect.bottom = markerLabelRect.top + evStrSize.height();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The percent is measured over the bar's own half-height, the span the marker uses.
		percent = touchToPercent(event.getY(), getHeight(), column1Rect.top);
		int lastStep = evStep;
		evStep = getExposureForPercent(percent, camera.getExposureMax(), camera.getExposureMin());
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Returning false on a down outside the bar means this view gets no more events for
			// that gesture, so the step it does not apply is not kept either.
			if (!column1Rect.contains(Math.round(event.getX()),
					Math.round(event.getY()))) {
				evStep = lastStep;
				return false;
			}
			orangeLine.setAlpha(255);
			blackFill.setAlpha(128);

			markerLabelRect.top = interActionY - evStrSize.height() / 2f;
			markerLabelRect.bottom = markerLabelRect.top + evStrSize.height();
			isFingerDown = true;
			microAlphaTarget = 255;
			// Keeps the marker inside the bar even when the finger moves past its ends.
			if (event.getY() < column1Rect.top)
				interActionY = column1Rect.top;
			else if (event.getY() > column1Rect.bottom)
				interActionY = column1Rect.bottom;
			else
				interActionY = event.getY();

		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// returns the interActionY point to where your EV would be if you
			// didn't touch and expect it to be accurate
			setMarkerToEV();

			isFingerDown = false;
			microAlphaTarget = 0;

		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			isFingerDown = true;
			microAlphaTarget = 255;
			if (event.getY() < column1Rect.top)
				interActionY = column1Rect.top;
			else if (event.getY() > column1Rect.bottom)
				interActionY = column1Rect.bottom;
			else
				interActionY = event.getY();
		}
		try {
			if (evStep > 0)
				whiteFill.getTextBounds(exposureListPosStr[evStep - 1], 0,
						exposureListPosStr[evStep - 1].length(), evStrSize);
			else if (evStep < 0)
				whiteFill.getTextBounds(exposureListNegStr[Math.abs(evStep) - 1],
						0, exposureListNegStr[Math.abs(evStep) - 1].length(),
						evStrSize);
			else if (evStep == 0)
				whiteFill.getTextBounds(EV0, 0, EV0.length(),
						evStrSize);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Wakes the animation thread so the micro-control alpha change starts moving toward
		// microAlphaTarget.
		synchronized (animationThread) {
			animationThread.notify();
		}
		postInvalidate();

		controller.setExposureStep(evStep);

		return true;
	}

	private String getEvLabel(int exposureLevel) {
		String output = EMPTY_STRING;
		if (exposureLevel > 0) {
			output = String.valueOf(exposureLevel * camera.getExposureStep());
		} else if (exposureLevel < 0)
			output = String.valueOf("-"
					+ Math.abs(exposureLevel) * camera.getExposureStep());
		else if (exposureLevel == 0)
			output = ZEROdotZERO;
		// Worked example: 1 * 0.33333334 gives "0.33333334", which becomes "0.333". -1 gives
		// "-0.33". 3 * (1/3) gives "1.0", which is stripped to "1." and then restored to "1.0".
		if (output.length() >= 5)
			output = output.substring(0, 5);
		// A float string has a '.' before any trailing zeros, so stripping stops there.
		while (output.substring(output.length() - 1).equalsIgnoreCase("0")) {
			output = output.substring(0, output.length() - 1);
		}
		if (output.substring(output.length() - 1).equals(("."))) {
			output = output + "0";
		}

		return output;
	}

	private void setMarkerToEV() {
		interActionY = getYforStep(evStep);
	}

	// returns the marker's y position for an exposure step
	@Override
	public float getYforStep(int step) {
		float output = 0;
		try {
			// Returns 0, the top of the view, when the step has no entry in the arrays.
			if (step > 0)
				output = column1Rect.centerY()
						- (rangeHeight * exposureListPos[Math.abs(step) - 1]);
			else if (step < 0)
				output = column1Rect.centerY()
						+ (rangeHeight * exposureListNeg[Math.abs(step) - 1]);
			else
				output = column1Rect.centerY();
		} catch (Exception e) {
			// keep the default of 0
		}
		return output;

	}

	// returns the percent+/- of where the user touched
	public static float touchToPercent(float barTouchY, float viewHeight, float top) {
		float center = viewHeight / 2;
		// The top margin defines the range. With a height of 500 and a top of 50: y=50 gives 1,
		// y=150 gives 0.5, y=250 gives 0, and y=450 gives -1.
		// it's all relative as top the stop marker and bottom is 0.0 plus
		// anything negative is a negative stop
		float rangeHeight = center - top;

		barTouchY -= center;
		float percent = -(barTouchY / rangeHeight);
		if (percent > 1f) {
			percent = 1f;
		}// upper clamp
		if (percent < -1f) {
			percent = -1f;
		}// lower clamp
		// once we have a percentile from -1 to 1 then we can scale whatever
		// value(s) we want
		return percent;
	}

	// returns the offset from the center for a percent
	public static float percentToTouchY(float percent, float viewHeight, float top) {
		float center = viewHeight / 2;
		// it's all relative as top the stop marker and bottom is 0.0 plus
		// anything negative is a negative stop
		float rangeHeight = center - top;
		// This is an offset from the centre with the sign not flipped: 0.5 with a height of 500
		// and a top of 50 gives 100.
		return rangeHeight * percent;
	}

	private static int getExposureForPercent(float percent, int exposureMax, int exposureMin) {
		// Each half scales by its own end. A percent already limited to -1..1 yields
		// exposureMin..exposureMax, for example 0.5 with max 6 gives 3 and -0.5 with min -2 gives -1.
		int output = Math.round((percent < 0 ? -exposureMin : exposureMax) * percent);
		if (output > exposureMax)
			output = exposureMax;
		return output;
	}

	@Override
	public void onCameraSettingsApplied(CameraController newCamera) {
		// Resyncs the marker with the level the camera actually applied.
		evStep = newCamera.getExposureLevel();
		setMarkerToEV();
		synchronized (animationThread) {
			animationThread.notify();
		}
		postInvalidate();

	}

}
