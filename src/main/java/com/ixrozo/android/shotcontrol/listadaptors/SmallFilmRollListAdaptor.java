/*
 * Handles clicks and selections on a small film-roll strip. A click passes to the tapped
 * thumbnail, stores the position as the shared roll position on base, then tells the listener. A
 * selection notifies the listener on a new thread.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;

public class SmallFilmRollListAdaptor extends FilmRollListAdaptor implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {		
	
	int height = 0;

	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// With no base the click is ignored, including the thumbnail's own click handling.
		if(base == null)
			return;
		
		((ThumbnailHolderView )view).onClick(view);
		
		base.setSharedRollPosition(position);

		if (listener != null) {
			Log.d("ManualCamera", "Small roll click, passing to listener");
			listener.smallRollClick(position);
		}
		else {
			Log.d("ManualCamera", "Small roll click but listener is null");
		}

	}
	
	/**
	 * Every call gets the same height, whatever width and height are passed in.
	 */
	@Override
	protected int getImageHeight(int viewWidth, int viewHeight) {
		// Ignores the requested size and uses the default image height
		return getImageHeight();
	}

	
	@Override
	public void onItemSelected(
			AdapterView<?> parent, 
			View view,
			final int position, 
			long id) {

		// The listener is called off the UI thread, so its smallRollSelection must not touch views
		// directly.
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (listener != null) {
					listener.smallRollSelection(position, true);
				}
			}}).start();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		return;
	}
}
