/*
 * Draws a histogram as one vertical line per pixel column and eases the displayed bars toward the
 * Histogram's values. A background thread recomputes the eased values every 100 ms and posts
 * redraws. It skips those redraws while the gallery roll was drawn or touched in the last 333 ms.
 * onDraw paints the cached heights and then calls drawIfNeeded, which restarts the thread after it
 * has stopped.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.ixrozo.android.shotcontrol.data.Histogram;

public class HistogramView extends View {
	/**
	 * Static, so it is built by whichever constructor runs first and shared by every instance with
	 * the same colour and stroke.
	 */
	static Paint defaultPaint = null;
	private Histogram histogram = new Histogram();
	public boolean inDelay = false;

	ForceableGallery smallRoll = null;

	public HistogramView(Context context) {
		super(context);
		buildPaint();
		this.setWillNotDraw(false);
	}

	public HistogramView(Context context, AttributeSet attrs) {
		super(context, attrs);
		buildPaint();
		this.setWillNotDraw(false);
	}

	/**
	 * Holds the eased value per bin, in the same units as histogram.histogram;
	 * currentAdjustedViewHeight holds the matching y coordinate that each line reaches.
	 */
	double[] currentView = new double[256];
	int[] currentAdjustedViewHeight = new int[256];
	int height = 1;
	Thread updateThread = null;

	@Override
	public void onDraw(Canvas c) {
		height = this.getHeight();
		if (smallRoll == null) {
			smallRoll = (ForceableGallery) this.getRootView().findViewById(R.id.galleryRoll);
		}
		height = this.getHeight();
		for (int i = 0; i < 255; i++) {
			// Each line runs from the bottom edge up to the cached y, so a larger value gives a
			// taller bar.
			c.drawLine(i, height, i, currentAdjustedViewHeight[i], defaultPaint);
		}
		drawIfNeeded();
	}

	/**
	 * Starts at most one thread. It loops while the view is VISIBLE and attached to a window, then
	 * clears updateThread and asks for a redraw in 1 s; that onDraw starts it again.
	 */
	public void drawIfNeeded() {
		if (updateThread == null) {
			if (smallRoll == null) {
				smallRoll = (ForceableGallery) this.getRootView().findViewById(R.id.galleryRoll);
			}
			// animates the histogram while visible; redraws are held back while the gallery was drawn recently
			updateThread = new Thread(new Runnable() {
				public void run() {
					inDelay = false;
					Log.d("ManualCamera", "Histogram Thread Started");
					while (getVisibility() == VISIBLE && getWindowToken() != null) {
						calculateCurrentView();
						if (smallRoll == null) {
							postInvalidate();
							inDelay = false;
						} else {
							// Within 333 ms of a gallery draw or touch, the redraw is skipped, but
							// the easing has still advanced on this pass.
							if (smallRoll.getTimeSinceDraw() < 333) {
								inDelay = true;
							} else {
								inDelay = false;
								postInvalidate();
							}
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					updateThread = null;
					postInvalidateDelayed(1000);
					Log.d("ManualCamera", "Histogram Thread Ended");
				}
			});
			updateThread.start();
			postInvalidate();
		}
	}

	private void buildPaint() {
		if (defaultPaint == null) {
			defaultPaint = new Paint();
			defaultPaint.setColor(this.getContext().getResources().getColor(R.color.icsBlue));
			defaultPaint.setStyle(Paint.Style.STROKE);
		}
	}

	public void setBitmap(Bitmap bm) {
		histogram.setBitmap(bm);
	}

	public void setHistogram(Histogram histogram) {
		this.histogram = histogram;
	}

	boolean hasUpdate = false;
	double diff = 0;
	private static final double pixelDelta = 0.01;

	/**
	 * Each bin moves halfway toward its target when the two differ by more than 0.01, e.g. from 0
	 * toward 0.5 it goes 0.25, then 0.375, then 0.4375. With height 100, a value of 0.25 maps to y
	 * 75.
	 */
	private synchronized boolean calculateCurrentView() {
		hasUpdate = false;
		for (int i = 0; i < 255; i++) {
			diff = (histogram.histogram[i] - currentView[i]);
			if (diff > pixelDelta || diff < -pixelDelta) {
				currentView[i] += diff / 2;
				hasUpdate = true;
			}
		}
		for (int i = 0; i < 255; i++) {
			currentAdjustedViewHeight[i] = (int) Math.round(height - ((height) * currentView[i]));
		}
		return hasUpdate;
	}
}
