/*
 * A Gallery that records when it last drew or was touched, and can re-run its own layout on
 * demand. onDraw stamps the time and marks the view as live, and forceLayoutNow only lays out
 * after that first draw. getTimeSinceDraw lets other views, such as the histogram, hold back work
 * while this gallery is busy.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import android.widget.Gallery;

public class ForceableGallery extends Gallery {

	Context context = null;
	private long lastDrawTime;

	public ForceableGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public ForceableGallery(Context context) {
		super(context);
		this.context = context;
	}

	public void forceLayoutNow() {
		if (hasLiveView) {
			// Re-runs layout over the view's full current size, flagged as changed.
			onLayout(true, 0, 0, this.getWidth(), this.getHeight());
		}
		// Garbage collection is requested on every call, whether or not a layout ran.
		System.gc();
	}

	boolean hasLiveView = false; // layout is only forced once the view has been drawn

	@Override
	protected void onDraw(Canvas c) {
		lastDrawTime = System.currentTimeMillis();
		super.onDraw(c);
		hasLiveView = true;
	}

	public long getTimeSinceDraw() {
		// Before any draw or touch, lastDrawTime is 0, so this returns the whole epoch time in ms,
		// which reads as long idle.
		return System.currentTimeMillis() - lastDrawTime;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// touches count as activity, keeping getTimeSinceDraw() small while the user interacts
		lastDrawTime = System.currentTimeMillis();
		return super.onTouchEvent(e);
	}
}
