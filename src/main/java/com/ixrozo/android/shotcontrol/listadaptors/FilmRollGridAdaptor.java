/*
 * Lays the film roll out as a grid, sizing each cell from the parent's width and the display
 * orientation and loading the file at its position. Newly built cells are added to the inherited
 * activeViews list; already measured cells are recycled and refilled. recycleHiddenViews drains
 * recycleBin into readyPool, clearing each bitmap and resetting its layout, then requests garbage
 * collection. Subclasses handle clicks.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ixrozo.android.shotcontrol.data.GridImageHolderView;

import java.io.File;
import java.util.Stack;

public abstract class FilmRollGridAdaptor extends SmallFilmRollListAdaptor implements AdapterView.OnItemClickListener,
	AdapterView.OnItemSelectedListener {
    Stack<GridImageHolderView> recycleBin = new Stack<GridImageHolderView>();
    Stack<GridImageHolderView> readyPool = new Stack<GridImageHolderView>();
    /**
     * Set to a quarter of the roll's screen height whenever a new cell is built, and used as the
     * load height for every cell, reused ones included.
     */
    int lastMeasuredHeight = -1;

    public View getView(int pos, View convertView, ViewGroup parent) {

	GridImageHolderView ithView;
	WindowManager wm = (WindowManager) parent.getContext().getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();

	// Only a convertView with a non-zero measured size is reused; an unmeasured one is treated
	// like none.
	if (convertView != null && convertView.getMeasuredWidth() != 0 && convertView.getMeasuredHeight() != 0) {
	    ithView = (GridImageHolderView) convertView;
	    try {
		ithView.recycle();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	} else {
	    ithView = new GridImageHolderView(ctx);
	    lastMeasuredHeight = roll.getScreenHeight() / 4;
	    if (display.getWidth() > display.getHeight()) {
		// Cell height is three quarters of one column's width, with five columns in landscape and
		// three in portrait. The width is divided as an int first: a 1080-pixel parent in portrait
		// gives 360, then 270.
		ithView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.round(parent
			.getMeasuredWidth() / 5 * .75)));
	    } else {
		ithView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.round(parent
			.getMeasuredWidth() / 3 * .75)));
	    }
	    ithView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    activeViews.add(ithView);
	}

	try {
	    ithView.setTag(getFileAtPosition(pos));
	    ithView.setPhotoFile((File) ithView.getTag(), lastMeasuredHeight, false);
	} catch (ArrayIndexOutOfBoundsException e) {
	    try {
		ithView.setPhotoFile(roll.getImageLast(), this.height, false);
	    } catch (Exception e1) {
	    }
	}

	return ithView;
    }

    @Override
    public void recycleHiddenViews(Gallery widget) {
	while (recycleBin.size() > 0) {
	    GridImageHolderView d = recycleBin.pop();
	    d.recycle();
	    d.setImageBitmap(null);
	    WindowManager wm = (WindowManager) d.getContext().getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();
	    if (display.getWidth() > display.getHeight()) {
		d.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.round(d
			.getMeasuredWidth() / 5 * .75)));
	    } else {
		d.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) Math.round(d
			.getMeasuredWidth() / 3 * .75)));
	    }
	    readyPool.add(d);
	}
	System.gc();
	Log.d("ManualCamera", "Ready to recycle bitmaps");
    }

    @Override
    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

}
