/*
 * Extends the thumbnail holder so that a tap on the star area opens a popup of file states instead
 * of the ordinary click. A press inside starRect sets starClickPending in onTouchEvent. onClick
 * reads and clears that flag, builds a ListPopupWindow over a FileStatusSelectAdaptor for
 * baseFile, and applies the chosen star or lock state through FilmRoll and PhotoFileData.
 */
package com.ixrozo.android.shotcontrol.data;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListPopupWindow;

import com.ixrozo.android.shotcontrol.listadaptors.FileStatusSelectAdaptor;

public class GridImageHolderView extends ThumbnailHolderView {
	
	/**
	 * Set by a press inside the star area and read by onClick; it carries where the touch landed
	 * from one event to the other.
	 */
	boolean starClickPending = false;
    public GridImageHolderView(Context context) {
        super(context);
    }
    public GridImageHolderView(Context context, AttributeSet as) {
        super(context, as);
    }
    


	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// A press inside the star only records the flag and returns false, leaving the press
		// unconsumed; when starRect is null every press goes to the superclass instead.
		if (event.getAction() == MotionEvent.ACTION_DOWN && starRect != null && starRect.contains(event.getX(), event.getY())) {
			starClickPending = true;
			return false;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			// Any release clears the flag and returns false without passing the release on to the
			// superclass.
			starClickPending = false;
			return false;
		}
		return super.onTouchEvent(event);
	}



	@Override
	public boolean onClick(View v) {
		boolean handled = false;
		if (starClickPending) {
			// -1 marks the size as not yet computed, so the dip value is converted to pixels for
			// this view's display once and then reused.
			if (this.touchTargetPX == -1) {
				this.touchTargetPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchTargetDip, getResources().getDisplayMetrics());
			}
			
			starClickPending = false;
			handled = true;
			final ListPopupWindow popup = new ListPopupWindow(this.getContext());
			FileStatusSelectAdaptor list = new FileStatusSelectAdaptor();
			list.setFile(this.baseFile);
			popup.setAdapter(list);
			popup.setWidth(touchTargetPX);
			popup.setAnchorView(this);
			popup.setModal(true);
			popup.setPromptPosition(ListPopupWindow.POSITION_PROMPT_BELOW);
			// A ListPopupWindow opens below its anchor. Moving it up by the view height and down
			// by the star height places it just under the star: a 200 px view with a 48 px star
			// gives -152.
			popup.setVerticalOffset(-this.getHeight()+this.starOn.getHeight());
			// Shifting by the view width minus the popup width lines the popup's right edge up
			// with the view's right edge.
			popup.setHorizontalOffset(this.getWidth()-touchTargetPX);
			popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					popup.dismiss();
					// item ids: 2 = star, 0 = unlocked, anything else = locked
					if (view.getId() == FilmRoll.FILE_MODE_STARRED) {
						// The star branch toggles only when the file is unstarred.
						if (!PhotoFileData.hasStar(baseFile)) {
							FilmRoll.toggleStar(baseFile,view.getContext());
						}
					} else if (view.getId() == FilmRoll.FILE_MODE_UNLOCKED) {
						Log.d("ManualCamera","Unlock requested");
						// Both unlock and lock remove any star first, so the file ends with the
						// chosen lock state and no star.
						if (PhotoFileData.hasStar(baseFile)) {
							FilmRoll.toggleStar(baseFile,view.getContext());
						}
						PhotoFileData.setPhotoLock(baseFile, false);
					} else {
						Log.d("ManualCamera","Lock requested "+view.getId());
						if (PhotoFileData.hasStar(baseFile)) {
							FilmRoll.toggleStar(baseFile,view.getContext());
						}
						PhotoFileData.setPhotoLock(baseFile, true);
					}
					// Runs after every choice, whichever branch was taken.
					checkForStarChange();
				}

				});
			popup.show();
		}
		return handled;
	}
        
}
