/*
 * The ViewSwitcher holds the two ThumbnailHolderViews made by makeView. Each new photo is loaded
 * into the one off screen and then switched in, so the switcher never needs more than its two
 * views. Touches reach the GestureDetector through onTouchEvent, and only a fling with a photo on
 * that side changes the shared position.
 */
package com.ixrozo.android.shotcontrol.touch;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.ShotControlApplication;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;

import java.io.File;

/**
 * Full-screen view of the photo at the roll's shared position. A fling steps to the neighbouring
 * photo in the roll's filter mode and moves the shared position with it.
 */
public class Touch extends Activity implements ViewSwitcher.ViewFactory {

	private ShotControlApplication app = null;
	private FilmRollInterface roll = null;
	private ViewSwitcher switcher = null;
	private GestureDetector gestures = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.touch);

		app = (ShotControlApplication) getApplication();
		roll = app.getFilmRoll();

		switcher = (ViewSwitcher) findViewById(R.id.fullImageTouch);
		// setFactory calls makeView twice straight away, filling both switcher slots before
		// showPhoto first reads them.
		switcher.setFactory(this);

		gestures = new GestureDetector(this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// A swipe to the left brings in the next (older) photo, a swipe to the right the
				// previous one.
				boolean toNext = velocityX < 0;
				File photo = toNext ? roll.getImageAfter() : roll.getImageBefore();
				// At either end of the roll there is no neighbour, so the fling is not consumed
				// and nothing changes.
				if (photo == null)
					return false;

				switcher.setInAnimation(Touch.this, toNext ? R.anim.slide_in_right : R.anim.slide_in_left);
				switcher.setOutAnimation(Touch.this, toNext ? R.anim.slide_out_left : R.anim.slide_out_right);
				// The shared position is moved before the photo is shown, so it already names the
				// photo on screen.
				roll.setSharedRollPosition(roll.getFilePosition(photo));
				showPhoto(photo);
				return true;
			}
		});

		// No animations have been set yet, so the first photo comes in without a slide.
		showPhoto(roll.getSharedRollPositionFile());
	}

	@Override
	public View makeView() {
		ThumbnailHolderView view = new ThumbnailHolderView(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return view;
	}

	/**
	 * Loads the photo into the hidden view of the switcher, dropping the bitmap it held, and
	 * brings that view in.
	 */
	private void showPhoto(File photo) {
		// The switcher has children 0 and 1, so 1 - displayed picks the hidden one: while 0 is
		// showing, the photo is loaded into 1, and showNext then displays 1.
		ThumbnailHolderView view = (ThumbnailHolderView) switcher.getChildAt(1 - switcher.getDisplayedChild());
		view.recycle();
		view.setPhotoFile(photo, roll.getScreenHeight(), true);
		switcher.showNext();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestures.onTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		// The light box finishes too when it sees this, so Back always lands on the camera.
		app.returnToCamera();
		super.onBackPressed();
	}
}
