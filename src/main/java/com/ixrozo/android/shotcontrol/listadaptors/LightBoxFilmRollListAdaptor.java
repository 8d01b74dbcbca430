/*
 * Reports the lightbox grid's selections and clicks to the GalleryListener as small-roll events. A
 * click is handled only when a RollUpdateListener base is set: the view's own click runs, the
 * shared roll position is stored, then the listener is told. getImageHeight returns the height
 * already stored in FilmRollListAdaptor, so setRoll leaves it as set by setImageHeight.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.ixrozo.android.shotcontrol.data.ThumbnailHolderView;

public class LightBoxFilmRollListAdaptor extends FilmRollGridAdaptor implements AdapterView.OnItemSelectedListener,
	AdapterView.OnItemClickListener {

    int height = 0;

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	if (base != null) {
	    ThumbnailHolderView thv = (ThumbnailHolderView) view;
	    thv.onClick(view);
	    base.setSharedRollPosition(position);
	    if (listener != null) {
		Log.d("ManualCamera", "Small roll click, passing to listener");
		listener.smallRollClick(position);
	    } else {
		Log.d("ManualCamera", "Small roll click but listener is null");
	    }
	}
    }

    @Override
    protected int getImageHeight(int w, int h) {
	return this.getImageHeight();
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	Log.d("ManualCamera", "smallRollSelection " + position);
	if (listener != null) {
	    listener.smallRollSelection(position, true);
	}
	System.gc();
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

}
