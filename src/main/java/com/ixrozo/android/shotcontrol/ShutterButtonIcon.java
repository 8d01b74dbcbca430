/*
 * An image view that acts as a shutter button, forwarding each touch down and up to the registered
 * ShutterListener.
 */
package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ShutterButtonIcon extends ImageView {

	public ShutterButtonIcon(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	ShutterListener	shutterListener	= null;

	public void setShutterListener(ShutterListener shutterListener) {
		this.shutterListener = shutterListener;

	}

	/**
	 * Returning true for ACTION_DOWN is what makes Android deliver the matching ACTION_UP to this
	 * view. Moves and cancels return false and reach no listener. Down and up are consumed even
	 * when no listener is set.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {

		boolean consumed = false;

		if (e.getAction() == MotionEvent.ACTION_DOWN) {

			if (shutterListener != null) {
				shutterListener.onShutterButtonDown();

			}

			consumed = true;

		} else if (e.getAction() == MotionEvent.ACTION_UP) {
			if (shutterListener != null) {
				shutterListener.onShutterButtonUp();

			}

			consumed = true;
		}

		return consumed;
	}
}
