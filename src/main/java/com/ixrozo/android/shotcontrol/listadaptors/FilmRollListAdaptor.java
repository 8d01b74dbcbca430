/*
 * Feeds photo files from a FilmRollInterface into a gallery, either every image or only starred
 * ones depending on filterMode. setRoll must be called before positions are resolved, since
 * getCount, getFileAtPosition and getView read roll; it also fixes height through the subclass's
 * getImageHeight. Each view built is recorded in activeViews, which checkForStarUpdates scans for
 * star changes and purgeViews recycles and empties. Subclasses supply the image height and click
 * handling.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.Utils;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;
import com.ixrozo.android.shotcontrol.data.GridImageHolderView;
import com.ixrozo.android.shotcontrol.data.RollUpdateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class FilmRollListAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener,
	AdapterView.OnItemSelectedListener {

    protected Context ctx;
    protected FilmRollInterface roll;
    protected int itemBackground = 0;
    public int height = 0;
    private File selectedFile = null;
    int qtrScreenHeight = 200;
    public GalleryListener listener = null;
    /**
     * Only FILTER_MODE_ALL and FILTER_MODE_STARS are handled; any other value gives a count of
     * zero and null files.
     */
    int filterMode = 0;
    /**
     * Grows by one on every getView call until purgeViews or purgeViewReferences empties it.
     */
    ArrayList<GridImageHolderView> activeViews = new ArrayList<GridImageHolderView>();
    protected RollUpdateListener base = null;

    public void setRoll(FilmRollInterface newRoll) {
	roll = newRoll;
	height = getImageHeight(newRoll.getScreenWidth(), newRoll.getScreenHeight());
    }

    protected abstract int getImageHeight(int w, int h);

    public void setGalleryListener(GalleryListener gl) {
	listener = gl;
    }

    public void setImageHeight(int height) {
	this.height = height;
    }

    public void setContext(Context ctx) {
	this.ctx = ctx;
    }

    public void setBase(RollUpdateListener mca) {
	this.base = mca;
    }

    public int getImageHeight() {
	return height;
    }

    public int getCount() {
	int i = 0;
	if (roll != null) {
	    if (filterMode == FilmRollInterface.FILTER_MODE_ALL) {
		i = roll.getCount();
	    } else if (filterMode == FilmRollInterface.FILTER_MODE_STARS) {
		i = roll.getStarCount();
	    }
	}
	return i;
    }

    @Override
    public Object getItem(int arg0) {
	return null;
    }

    @Override
    public long getItemId(int arg0) {
	return 0;
    }

    public void setFilter(int filterMode) {
	this.filterMode = filterMode;
    }

    public File getFileAtPosition(int pos) {
	File file = null;
	// An empty roll gives null. A position past the end falls back to the last image, or in star
	// mode to the last starred image.
	if (roll.getCount() != 0) {
	    if (filterMode == FilmRollInterface.FILTER_MODE_ALL) {
		try {
		    file = roll.getImageAt(pos);
		} catch (ArrayIndexOutOfBoundsException e) {
		    file = roll.getImageLast();
		}
	    } else if (filterMode == FilmRollInterface.FILTER_MODE_STARS) {
		try {
		    file = roll.getStarImageAt(pos);
		} catch (ArrayIndexOutOfBoundsException e) {
		    file = roll.getStarImageAt(roll.getStarCount() - 1);
		}
	    }
	}
	return file;

    }

    public void recycleHiddenViews(Gallery widget) {

	// Only logs which tracked views are visible in the gallery; nothing is recycled in this
	// version.
	List<ImageView> list = Utils.getVisibleImageViews(widget);

	Log.d("ManualCamera", "First visible position: " + widget.getFirstVisiblePosition() + " Visible Images: "
		+ list.size());
	for (ImageView image : activeViews) {
	    if (list.contains(image)) {
		Log.d("ManualCamera", "Image is visible " + activeViews.indexOf(image));
	    }

	}

    }

    public void checkForStarUpdates() {
	try {
	    GridImageHolderView[] views;
	    synchronized (activeViews) {
		// The list is copied under its lock and the views are checked outside it, so
		// checkForStarChange runs without holding activeViews.
		GridImageHolderView[] viewArray = new GridImageHolderView[activeViews.size()];
		views = activeViews.toArray(viewArray);
	    }

	    for (GridImageHolderView view : views) {
		view.checkForStarChange();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	}
    }

    public abstract void onItemClick(AdapterView<?> parent, View view, int position, long id);

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
	GridImageHolderView ithView;
	// Both branches build a fresh view; a measured convertView is recycled first so its image is
	// released before it is dropped.
	if (convertView != null && convertView.getMeasuredWidth() > 0 && convertView.getMeasuredHeight() > 0) {
	    ithView = (GridImageHolderView) convertView;
	    try {
		ithView.recycle();
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	    ithView = new GridImageHolderView(ctx);
	    ithView.setShowUnlocked(false);
	    ithView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    ithView.setBackgroundResource(R.drawable.photo_selected_indicator);
	    this.activeViews.add(ithView);
	} else {
	    ithView = new GridImageHolderView(ctx);
	    ithView.setShowUnlocked(false);
	    ithView.setScaleType(ImageView.ScaleType.CENTER_CROP);
	    ithView.setBackgroundResource(R.drawable.photo_selected_indicator);
	    this.activeViews.add(ithView);
	}

	try {
	    // Thumbnails load at an eighth of the screen height, for example 240 pixels on a
	    // 1920-pixel-high screen.
	    ithView.setPhotoFile(getFileAtPosition(pos), roll.getScreenHeight() / 8, true);
	    ithView.setRoll(roll);
	} catch (ArrayIndexOutOfBoundsException e) {
	    try {
		// An out-of-range position shows the last image at the stored height, and a failure there
		// is ignored.
		ithView.setPhotoFile(roll.getImageLast(), height, true);
	    } catch (Exception e1) {
	    }
	}
	// The 15-pixel padding leaves the selection background showing around the image.
	ithView.setPadding(15, 15, 15, 15);
	return ithView;
    }

    public void setSelectedFile(File selectedFile) {
	this.selectedFile = selectedFile;
    }

    public File getSelectedFile() {
	return selectedFile;
    }

    public void purgeViewReferences() {
	// Drops the references without recycling them, unlike purgeViews.
	activeViews.clear();
    }

    public void purgeViews() {
	purgeViews(activeViews);
    }

    private static void purgeViews(List<GridImageHolderView> list) {
	synchronized (list) {
	    Iterator<GridImageHolderView> iterator = list.iterator();
	    while (iterator.hasNext()) {
		GridImageHolderView view = iterator.next();
		view.recycle();
	    }
	    list.clear();
	}
    }
}
