/*
 * Drives the camera controls bar: it inflates one layout, keeps references to its buttons and
 * reacts to camera callbacks. onCameraParametersUpdated stores the controller, shows or hides
 * buttons by what the camera supports, and sets hasFilterButton. onCameraSettingsApplied stores
 * the controller and calls updateLayout, which counts 48dp touch targets across the view width to
 * pick the row for focus and to flag the settings too narrow for the bar. wbLock and
 * switchCameraIcon are looked up only in setLeftLayout and setRightLayout, so one of those must
 * run before onCameraParametersUpdated.
 */
package com.ixrozo.android.ui;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.FloatMath;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrozo.android.shotcontrol.CameraSettingsListener;
import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.viewfinder.CameraController;

public class FragmentControls extends Fragment implements CameraSettingsListener {
	/**
	 * Recomputed from touchTargetDip by updateLayout; the starting value holds only until then.
	 */
	int touchTargetPX = 48;
	float touchTargetDip = 48;
	/**
	 * Number of whole touch targets across the view width, set by updateLayout.
	 */
	int touchTargetsX = 5;
	ImageView shutter = null;
	TextView focus =null;
	ImageView exposureLock = null;
	ImageView flashButton = null;
	ImageView switchCameraIcon = null;
	ImageView shutterButton = null;
	ImageView controlsMenuButton = null;
	TextView isoButton = null;
	TextView focusButton = null;
	TextView sceneButton = null;
	TextView filterButton = null;
	TextView sizeButton = null;
	TextView whiteBalanceButton = null;
	LinearLayout controlsRow1 = null;
	LinearLayout controlsRow2 = null;
	LinearLayout shutterRowLayout = null;

	CameraController camera = null;

	/**
	 * These flags are set by updateLayout, each true when that setting's button is narrower than
	 * one touch target.
	 */
	public boolean isoInPopup = false;
	public boolean filterInPopup = false;
	public boolean sceneInPopup = false;
	public boolean resolutionInPopup = false;
	public boolean whiteBalanceInPopup = false;

	boolean hasFilterButton = true;
	View wbLock = null;

	int flashImageResource = -1;
	int newFlashImageResource = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v;
		// Both branches inflate the same layout; the preference only adds a log line.
		if (PreferenceManager.getDefaultSharedPreferences(getActivity().getBaseContext()).getBoolean("prefLeftControls", false)) {
			v = inflater.inflate(R.layout.fragment_controls, container, false); // TODO Implement left-hand controls
			Log.d("ManualCamera", "Controls set to left-hand view");
		} else {
			v = inflater.inflate(R.layout.fragment_controls, container, false);
		}
		// flashButton keeps any earlier reference, while the other fields are looked up again in
		// every new view.
		if (flashButton == null) {flashButton = (ImageView) v.findViewById(R.id.controlsFlashButton);}
		sceneButton = (TextView) v.findViewById(R.id.sceneButton);
		filterButton = (TextView) v.findViewById(R.id.filterButton);
		sizeButton = (TextView) v.findViewById(R.id.sizeButton);
		controlsRow1 = (LinearLayout) v.findViewById(R.id.controlsRow1);
		controlsRow2 = (LinearLayout) v.findViewById(R.id.controlsRow2);
		controlsMenuButton = (ImageView) v.findViewById(R.id.controlsMenuButton);
		shutterRowLayout = (LinearLayout) v.findViewById(R.id.shutterRowLayout);
		whiteBalanceButton = (TextView) v.findViewById(R.id.whiteBalanceButton);
		isoButton = (TextView) v.findViewById(R.id.isoButton);

		return v;
	}
	
	/**
	 * Does nothing until onCreateView has set shutterRowLayout. It then looks up each row view
	 * from getView() once and caches it.
	 */
	public void setLeftLayout() {
		// TODO Add alternate layout: left-hand control mode
		if (shutterRowLayout != null) {
			if (shutter == null) {shutter = (ImageView) getView().findViewById(R.id.shutter);}
			if (focus == null) {focus = (TextView) getView().findViewById(R.id.focusButton);}
			if (switchCameraIcon == null) {switchCameraIcon = (ImageView) getView().findViewById(R.id.switchCameraIcon);}
			if (exposureLock == null) {exposureLock = (ImageView) getView().findViewById(R.id.exposureLockControl);}
			if (wbLock == null) {wbLock = getView().findViewById(R.id.whiteBalanceLockControl);}
			
			// The row is rebuilt whenever its first three children are not switchCameraIcon, focus
			// and shutter in that order, and then holds those three in that order.
			if (shutterRowLayout.getChildAt(2) != shutter || shutterRowLayout.getChildAt(1) != focus || shutterRowLayout.getChildAt(0) != switchCameraIcon) {
				shutterRowLayout.removeAllViews();
				shutterRowLayout.addView(switchCameraIcon);
				shutterRowLayout.addView(focus);
				shutterRowLayout.addView(shutter);
			}
		}
	}

	/**
	 * Runs updateLayout first, so filter visibility and the popup flags are refreshed, then checks
	 * and rebuilds the shutter row the same way as setLeftLayout.
	 */
	public void setRightLayout() {
		updateLayout();
		
		// Ensure shutter and switch_camera_icon are in correct order
		if (shutterRowLayout != null) {
			if (shutter == null) {shutter = (ImageView) getView().findViewById(R.id.shutter);}
			if (focus == null) {focus = (TextView) getView().findViewById(R.id.focusButton);}
			if (switchCameraIcon == null) {switchCameraIcon = (ImageView) getView().findViewById(R.id.switchCameraIcon);}
			if (exposureLock == null) {exposureLock = (ImageView) getView().findViewById(R.id.exposureLockControl);}
			if (wbLock == null) {wbLock = getView().findViewById(R.id.whiteBalanceLockControl);}

			if (shutterRowLayout.getChildAt(2) != shutter || shutterRowLayout.getChildAt(1) != focus || shutterRowLayout.getChildAt(0) != switchCameraIcon) {
				shutterRowLayout.removeAllViews();
				shutterRowLayout.addView(switchCameraIcon);
				shutterRowLayout.addView(focus);
				shutterRowLayout.addView(shutter);
			}
		}
	}

	/**
	 * Filter visibility is applied on every call and needs filterButton from onCreateView. The
	 * width checks run only once both the view and a camera controller exist.
	 */
	public void updateLayout() {
		if (!hasFilterButton) {
			filterButton.setVisibility(View.GONE);
		} else {
			filterButton.setVisibility(View.VISIBLE);
		}
		if (getView() != null && camera != null) {
			final int width = getView().getWidth();
			
			// Converts the dip size to pixels. At a density of 2.0, 48dp gives 96px.
			touchTargetPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, touchTargetDip, 
	                getResources().getDisplayMetrics());
	
			// For example, a width of 500px with 96px targets gives floor(5.2) = 5 targets.
			touchTargetsX = Math.round(FloatMath.floor((float) width/touchTargetPX));
			// A setting whose button is narrower than one touch target does not fit on the bar;
			// the controls popup lists it.
			isoInPopup = isoButton.getWidth() < touchTargetPX;
			whiteBalanceInPopup = whiteBalanceButton.getWidth() < touchTargetPX;
			// The hasFilterButton check keeps filter out of the popup on a camera without filter
			// support.
			filterInPopup = hasFilterButton && filterButton.getWidth() < touchTargetPX;
			sceneInPopup = sceneButton.getWidth() < touchTargetPX;
			resolutionInPopup = sizeButton.getWidth() < touchTargetPX;
			
			// With more than three targets, focus stays on the first row and its second-row copy
			// is hidden. Otherwise focus is hidden on the first row, the second-row copy is shown,
			// and the popup menu button is added to the second row.
			if (touchTargetsX > 3) {
				if (focus == null) {focus = (TextView) getView().findViewById(R.id.focusButton);}

				// Each visibility change is posted to the view's message queue rather than applied
				// right away; failures are only printed.
				focus.post(new Runnable() { 
					@Override
					public void run() {
						try {
							focus.setVisibility(View.VISIBLE);
						} catch (Exception e) {e.printStackTrace();}
						try {
							getView().findViewById(R.id.focusButtonRow2).setVisibility(View.GONE);
						} catch (Exception e) {e.printStackTrace();}}
				});
				
				hideControlsPopupButton();
			} else {
				if (focus == null) {focus = (TextView) getView().findViewById(R.id.focusButton);}
				if (focus != null) {
					// Display now on existing 2nd row
					focus.post(new Runnable() { 
						@Override
						public void run() { 
							focus.setVisibility(View.GONE);
							try {
								if (getView() != null && getView().findViewById(R.id.focusButtonRow2) != null)
									getView().findViewById(R.id.focusButtonRow2).setVisibility(View.VISIBLE);
							} catch (Exception e) {e.printStackTrace();}
						}});
				}
				showControlsPopupButton();
			}
		} else {
			Log.d("ManualCamera", "Controls getView() is null");
		}
	}

	private void showControlsPopupButton() {
		// The button is moved only when the second row does not already hold it. It is first
		// removed from its current parent because Android lets a view have only one parent. Errors
		// from either step are ignored.
		if (controlsRow2.indexOfChild(controlsMenuButton) == -1 && controlsMenuButton != null) {
			try {
				((LinearLayout) controlsMenuButton.getParent()).removeView(controlsMenuButton);
			} catch (Exception e) {}
			try {
				controlsRow2.addView(controlsMenuButton);
			} catch (Exception e) {}
		}
	}
	private void hideControlsPopupButton() {
	}

	@Override
	@SuppressLint("NewApi")
	public void onCameraParametersUpdated(CameraController camera) {
		this.camera = camera;

		// Hide White Balance Lock button if feature not support by camera
		if (camera.isWhiteBalanceLockSupported() && wbLock.getVisibility() == View.INVISIBLE) {
			// Only flips between VISIBLE and INVISIBLE, so the lock keeps its space in the row; a
			// lock that is GONE is left as it is.
			wbLock.setVisibility(View.VISIBLE);	
		} else if (!camera.isWhiteBalanceLockSupported() && wbLock.getVisibility() == View.VISIBLE) {
			wbLock.setVisibility(View.INVISIBLE);
		}

		// Hide Scene Button if no support
		if (camera.getSceneModeValues() == null) {
			// The scene button hides as INVISIBLE, so its space is kept, and the change is posted
			// to the button's queue.
			sceneButton.post(new Runnable() { 
				@Override
				public void run() {
					sceneButton.setVisibility(View.INVISIBLE);}});
		} else {
			sceneButton.post(new Runnable() { 
				@Override
				public void run() {
					sceneButton.setVisibility(View.VISIBLE);}
			});
		}

		// Hide Filter Button if no support
		if (camera.getFilterValues() == null) {
			// updateLayout reads this flag to hide or show the filter button.
			hasFilterButton = false;
		} else {
			hasFilterButton = true;
		}

		// Hide Camera Chooser if unavailable
		if (Build.VERSION.SDK_INT < 9 || Build.VERSION.SDK_INT >= 13) {
			switchCameraIcon.setVisibility(View.GONE);
		} else if (Build.VERSION.SDK_INT > 8 &&	Camera.getNumberOfCameras() > 1 && Build.VERSION.SDK_INT < 13) {
			try {
				switchCameraIcon.setVisibility(View.VISIBLE);
			} catch (Exception e) {e.printStackTrace();}
		} else {
			// Reached on API 9 through 12 with a single camera.
			switchCameraIcon.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCameraSettingsApplied(CameraController camera) {
		this.camera = camera;
		// Changed settings can change button widths, so the row and popup placement is
		// recalculated.
		updateLayout();
	}
}
