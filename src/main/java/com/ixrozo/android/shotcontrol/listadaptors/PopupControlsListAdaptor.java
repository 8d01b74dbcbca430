/*
 * Builds the rows of a popup that shows the camera controls chosen for it. update() empties the
 * list and fills it again from the fragment's per-control flags. Each entry takes its current
 * value from the preview, and entries are added in the order filter, scene, white balance, ISO and
 * photo size. getCount and getView then read that list, and each row is a two-row view built by
 * the application class from the entry's label, value and control mode.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixrozo.android.shotcontrol.Preview;
import com.ixrozo.android.shotcontrol.ShotControlApplication;
import com.ixrozo.android.shotcontrol.data.ControlSettingData;
import com.ixrozo.android.ui.FragmentControls;

import java.util.ArrayList;

public class PopupControlsListAdaptor extends BaseAdapter {
	
	ArrayList<ControlSettingData> array = new ArrayList<ControlSettingData>();

	public int getCount() {
		return array.size();
	}

	/**
	 * Returns null for every position, because getView reads the backing list directly.
	 */
	public Object getItem(int arg0) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * The recycled cView is ignored, so a new row view is built on each call.
	 */
	public View getView(int position, View cView, ViewGroup parent) {
		
		return ShotControlApplication.getControlSettingTwoRowView(parent, array.get(position).label, array.get(position).value, array.get(position).controlMode);
	}

	public void update(FragmentControls controlsFragment, Preview preview)  {
		
		synchronized(array) {
			
			// Clearing first drops the rows for controls whose flag was switched off since the
			// last update.
			array.clear();

			if(controlsFragment.filterInPopup)
				array.add(new ControlSettingData(ShotControlApplication.CONTOL_MODE_FILTER, "Filter", preview.getFilterValue()));
			if(controlsFragment.sceneInPopup)
				array.add(new ControlSettingData(ShotControlApplication.CONTOL_MODE_SCENE, "Scene", preview.getSceneMode()));
			if(controlsFragment.whiteBalanceInPopup)
				array.add(new ControlSettingData(ShotControlApplication.CONTOL_MODE_WHITE_BALANCE, "White Balance", preview.getWhiteBalanceValue()));
			if(controlsFragment.isoInPopup)
				array.add(new ControlSettingData(ShotControlApplication.CONTOL_MODE_ISO, "ISO", preview.getIsoValue()));
			if(controlsFragment.resolutionInPopup)
				array.add(new ControlSettingData(ShotControlApplication.CONTOL_MODE_SIZE, "Photo Size", preview.getSizeTarget()));
			}
	}
	
}
