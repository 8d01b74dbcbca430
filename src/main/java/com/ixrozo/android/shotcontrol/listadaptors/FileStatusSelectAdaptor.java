/*
 * Builds a two-item menu of status icons for one photo file, offering the two statuses the file
 * does not have. setFile must run first: it reads the star and lock markers through PhotoFileData,
 * with a star taking precedence over a lock, and getView then picks the icons from that status.
 * Each icon's view id is the status that choosing it would give the file.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.data.FilmRoll;
import com.ixrozo.android.shotcontrol.data.PhotoFileData;

import java.io.File;

public class FileStatusSelectAdaptor extends BaseAdapter {

	File f = null;
	int fileStatus = -1;
	/**
	 * Recomputed from touchTargetDip on every getView call, so the initial 48 only holds until the
	 * first view is built.
	 */
	int touchTargetPX = 48;
	float touchTargetDip = 48;

	public void setFile(File f) {
		this.f = f;
		if (PhotoFileData.hasStar(this.f)) {
			fileStatus = FilmRoll.FILE_MODE_STARRED;
		} else {
			if (!PhotoFileData.hasLock(this.f)) {
				fileStatus = FilmRoll.FILE_MODE_UNLOCKED;
			} else {
				fileStatus = FilmRoll.FILE_MODE_LOCKED;
			}

		}
	}

	public int getCount() {
		return 2;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView iv = null;
		// The 48 dip target is converted with the display density; at a density of 2.0 it becomes
		// 96 pixels square.
		touchTargetPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchTargetDip, parent
				.getResources().getDisplayMetrics());
		iv = new ImageView(parent.getContext());
		iv.setLayoutParams(new AbsListView.LayoutParams(touchTargetPX, touchTargetPX));
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setBackgroundColor(Color.BLACK);

		// Positions other than 0 and 1 fall through to the next case and end up null
		switch (fileStatus) {
		// Unlocked file: star at 0, lock at 1. Locked file: star at 0, unlock at 1. Starred file:
		// unlock at 0, lock at 1.
		case FilmRoll.FILE_MODE_UNLOCKED:
			Log.d("ManualCamera", "Menu for an unlocked image");
			if (position == 1) {
				iv.setImageResource(R.drawable.locked);
				iv.setId(FilmRoll.FILE_MODE_LOCKED);
				break;
			} else if (position == 0) {
				iv.setImageResource(R.drawable.btnstarbigonpressed);
				iv.setId(FilmRoll.FILE_MODE_STARRED);
				break;
			}
		case FilmRoll.FILE_MODE_LOCKED:
			Log.d("ManualCamera", "Menu for an locked image");
			if (position == 1) {
				iv.setImageResource(R.drawable.unlocked);
				iv.setId(FilmRoll.FILE_MODE_UNLOCKED);
				break;
			} else if (position == 0) {
				iv.setImageResource(R.drawable.btnstarbigonpressed);
				iv.setId(FilmRoll.FILE_MODE_STARRED);
				break;
			}
		case FilmRoll.FILE_MODE_STARRED:
			Log.d("ManualCamera", "Menu for an starred image");
			if (position == 0) {
				iv.setImageResource(R.drawable.unlocked);
				iv.setId(FilmRoll.FILE_MODE_UNLOCKED);
				break;
			} else if (position == 1) {
				iv.setImageResource(R.drawable.locked);
				iv.setId(FilmRoll.FILE_MODE_LOCKED);
				break;
			}
		default:
			iv = null;
			break;
		}

		return iv;
	}

}
