/*
 * A ForceableGallery4 that damps horizontal flings and passes touch-down and touch-up events to
 * its ControlsAdaptor before normal handling. It also draws a short centre marker over the items.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.ixrozo.android.shotcontrol.listadaptors.ControlsAdaptor;

public class NoFlingGallery extends ForceableGallery4 {

	float linePos = Float.NaN;
	Context context = null;
	Paint p = null;

	public NoFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// At this point p is always null, since field initializers run after the super
		// constructor, so each instance builds its own stroke paint.
		if (p == null) {
			p = new Paint();
			p.setColor(getResources().getColor(R.color.icsOrange));
			p.setStyle(Paint.Style.STROKE);
		}
	}

	public NoFlingGallery(Context context) {
		super(context);
		this.context = context;
		if (p == null) {
			p = new Paint();
			p.setColor(getResources().getColor(R.color.icsOrange));
			p.setStyle(Paint.Style.STROKE);
		}
	}

	/**
	 * Only the horizontal speed is quartered, e.g. 2000 px/s becomes 500, and the vertical speed
	 * passes unchanged.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// throttle back
		return super.onFling(e1, e2, velocityX / 4,velocityY);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// The cast throws ClassCastException for any adapter that is not a ControlsAdaptor; a
			// null adapter is simply skipped.
			ControlsAdaptor adaptor = (ControlsAdaptor) this.getAdapter();
			if (adaptor != null) {
				adaptor.onMouseDown(event, this);
			}	
		} else if(event.getAction() == MotionEvent.ACTION_UP) {
			ControlsAdaptor adaptor = (ControlsAdaptor) this.getAdapter();
			if (adaptor != null) {
				adaptor.onMouseUp(event, this);
			}			}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		if (getWidth() < 1) {
			Log.d("ManualCamera", "Width < 1 !!!!!");
		}
		// center marker
		linePos = getWidth() / 2f;
		// The marker is 10 px tall from the top edge; a width of 480 places it at x 240.
		c.drawLine(linePos, 0, linePos, 10, p);
	}
}
