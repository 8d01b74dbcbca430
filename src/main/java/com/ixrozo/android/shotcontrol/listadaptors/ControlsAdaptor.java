/*
 * Supplies the choices for one camera setting at a time to a gallery or a row of selector entries,
 * and writes the chosen entry back to the camera. Each setMode method reads the available values
 * and the current value from the CameraController, keeps that controller, and hands both to
 * setNewMode, which switches controlMode and replaces the list. onItemSelected maps a selected
 * position to the setter for the current mode, and update re-reads the list for whichever mode is
 * active. setContext must be called before views are built, since every label is made from ctx.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.ixrozo.android.shotcontrol.NoFlingGallery;
import com.ixrozo.android.shotcontrol.ProManager;
import com.ixrozo.android.shotcontrol.ShotControlApplication;
import com.ixrozo.android.shotcontrol.data.RollUpdateListener;
import com.ixrozo.android.shotcontrol.data.TouchRegion;
import com.ixrozo.android.shotcontrol.viewfinder.CameraController;
import com.ixrozo.android.ui.CustomTextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ControlsAdaptor extends BaseAdapter implements AdapterView.OnItemClickListener,
	AdapterView.OnItemSelectedListener {

    protected Context ctx;
    List<String> values = null;
    CameraController camera = null;
    /**
     * Which setting the list currently holds; update, onItemSelected and isModeSelected compare it
     * against the ShotControlApplication mode constants.
     */
    private int controlMode = 0;
    /**
     * Advanced by the size of the outgoing list each time setNewMode replaces it.
     */
    private long idBase = Long.MIN_VALUE;
    private NoFlingGallery gallery = null;
    public TouchRegion touchRegion = null;
    /**
     * The row of value entries the activity builds from this list, one selected. Without a
     * gallery, stepping clicks the neighbour of the selected entry, which applies its value.
     */
    public ViewGroup selector = null;
    /**
     * True between onMouseDown and onMouseUp, so picture-size selections made while dragging are
     * held back and applied once on release.
     */
    public boolean fingerDown = false;
    protected RollUpdateListener base = null;
    AlertDialog.Builder builder = null;
    AlertDialog alert = null;

    public boolean hasStableIds() {
	return false;
    }

    /**
     * Keeps the previous gallery when widget is null, as from setModeWatermark. A null list
     * becomes the single entry "auto". The value argument is only logged, and observers are not
     * notified here.
     */
    private void setNewMode(int newMode, List<String> newValues, String value, NoFlingGallery widget) {
	if (widget != null) {
	    this.gallery = widget;
	}
	controlMode = newMode;
	Log.d("ManualCamera", "Control mode is now " + this.controlMode + " at value " + value);
	idBase += values == null ? 0 : values.size();
	if (newValues != null) {
	    values = newValues;
	} else {
	    List<String> empty = new ArrayList<String>();
	    empty.add("auto");
	    values = empty;
	}
    }

    public void onMouseDown(MotionEvent event, NoFlingGallery widget) {
	fingerDown = true;
    }

    public void onMouseUp(MotionEvent event, NoFlingGallery widget) {
	// In size mode the size under the finger at release is applied here, because onItemSelected
	// skips size changes while fingerDown is still true.
	if (controlMode == ShotControlApplication.CONTOL_MODE_SIZE) {
	    camera.setPictureSize(values.get(widget.getSelectedItemPosition()));
	    widget.forceLayoutNow();
	}
	fingerDown = false;
    }

    public void setModeSize(CameraController camera, NoFlingGallery widget) {

	// Re-entering size mode while already in it does nothing, so update in size mode leaves the
	// list as it is.
	if (camera != null && controlMode != ShotControlApplication.CONTOL_MODE_SIZE) {

	    this.camera = camera;

	    List<Camera.Size> sizes = camera.getPictureSizes();
	    List<String> newValues = new ArrayList<String>();

	    if (sizes == null) {
		Toast t = Toast.makeText(ctx, "Unable to get resolutions from camera", Toast.LENGTH_LONG);
		t.show();
	    } else {
		if (camera.getPictureSize() != null) {
		    for (Iterator<Camera.Size> i = sizes.iterator(); i.hasNext();) {
			Camera.Size thisSize = i.next();
			// Each entry is width and height joined by "x", so 1920 and 1080 give "1920x1080".
			newValues.add(thisSize.width + "x" + thisSize.height);
		    }
		    String size = camera.getPictureSize().width + "x" + camera.getPictureSize().height;
		    setNewMode(ShotControlApplication.CONTOL_MODE_SIZE, newValues, size, widget);
		} else {
		    // When the camera has no current size, the mode and list stay unchanged and only a
		    // toast is shown.
		    Log.d("ManualCamera", "Unable to get resolutions from camera: getPictureSize is null.");

		    Toast t = Toast.makeText(ctx, "Unable to get resolutions from camera: getPictureSize is null.",
			    Toast.LENGTH_LONG);
		    t.show();
		}

	    }
	}

    }

    public void setModeWhiteBalance(CameraController camera, NoFlingGallery widget) {
	this.camera = camera;
	setNewMode(ShotControlApplication.CONTOL_MODE_WHITE_BALANCE, camera.getWhiteBalanceValues(),
		camera.getWhiteBalanceValue(), widget);
    }

    /**
     * Unlike setNewMode, this fills a one-entry title list and notifies observers itself.
     */
    public void setModeNone() {
	controlMode = ShotControlApplication.CONTOL_MODE_NONE;
	List<String> list = new ArrayList<String>();
	list.add("Shot Control");
	values = list;
	notifyDataSetChanged();
    }

    public void setModeFocus(CameraController camera, NoFlingGallery widget) {
	this.camera = camera;
	setNewMode(ShotControlApplication.CONTOL_MODE_FOCUS, camera.getFocusModes(), camera.getFocusMode(), widget);
    }

    public void setModeFlash(CameraController camera, NoFlingGallery widget) {

	this.camera = camera;
	controlMode = ShotControlApplication.CONTOL_MODE_FLASH;

	values = camera.getFlashModes();
	// A camera with no flash modes gets one placeholder entry, so the list is never empty.
	if (values == null || values.size() == 0) {
	    values = new ArrayList<String>();
	    values.add("No Flash Available");
	}
	setNewMode(ShotControlApplication.CONTOL_MODE_FLASH, values, camera.getFlashMode(), widget);
    }

    public void setModeScene(CameraController camera, NoFlingGallery widget) {
	this.camera = camera;
	setNewMode(ShotControlApplication.CONTOL_MODE_SCENE, camera.getSceneModeValues(), camera.getSceneMode(), widget);
    }

    public void setModeISO(CameraController camera, NoFlingGallery widget) {
	this.camera = camera;
	setNewMode(ShotControlApplication.CONTOL_MODE_ISO, camera.getIsoValues(), camera.getIsoValue(), widget);
    }

    public void setModeExposure(CameraController camera, NoFlingGallery widget) {
	this.camera = camera;
	setNewMode(ShotControlApplication.CONTOL_MODE_EXPOSURE, camera.getExposureList(), camera.getExposureValueString(),
		widget);
    }

    public void setModeFilter(CameraController camera, NoFlingGallery widget) {
	this.camera = camera;
	// No filter list means a single "auto" entry with "auto" as the current value.
	if (camera.getFilterValues() == null) {
	    List<String> newValues = new ArrayList<String>();
	    newValues.add("auto");
	    setNewMode(ShotControlApplication.CONTOL_MODE_FILTER, newValues, "auto", widget);
	} else {
	    setNewMode(ShotControlApplication.CONTOL_MODE_FILTER, camera.getFilterValues(), camera.getFilterValue(), widget);
	}
    }

    public void setContext(Context ctx) {
	this.ctx = ctx;
    }

    public void setValues(List<String> values, CameraController camera) {
	this.values = values;
	this.camera = camera;
	notifyDataSetChanged();
    }

    public int getControlMode() {
	return this.controlMode;
    }

    /**
     * Rebuilds the list for the mode already active, reading fresh values from camera; the none
     * mode and unknown modes are left unchanged. Touch-region mode reuses the stored touchRegion.
     */
    public void update(CameraController camera, NoFlingGallery widget, ShotControlApplication app) {
	switch (this.getControlMode()) {
	case ShotControlApplication.CONTOL_MODE_EXPOSURE:
	    this.setModeExposure(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_FLASH:
	    this.setModeFlash(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_FILTER:
	    this.setModeFilter(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_FOCUS:
	    this.setModeFocus(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_ISO:
	    this.setModeISO(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_SCENE:
	    this.setModeScene(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_SIZE:
	    this.setModeSize(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_TOUCH_REGION:
	    this.setTouchControls(touchRegion, camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_WHITE_BALANCE:
	    this.setModeWhiteBalance(camera, widget);
	    break;
	case ShotControlApplication.CONTOL_MODE_WATERMARK:
	    this.setModeWatermark(app.proManager);
	    break;
	default:
	    break;
	}
    }

    public void setBase(RollUpdateListener mca) {
	this.base = mca;
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * A null list counts as empty.
     */
    public int getCount() {
	return values == null ? 0 : values.size();
    }

    @Override
    public Object getItem(int position) {
	return null;
    }

    public String getValue(int pos) {
	return capitalize(values.get(pos));
    }

    /**
     * Labels show the entry with its first letter raised by capitalize. A new label is built on
     * every call; only when convertView is null is a failing lookup, such as a position past the
     * end of the list, caught and shown as fallback text.
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
	View view = null;
	if (convertView != null) {
	    CustomTextView label = new CustomTextView(ctx);
	    label.setText(getValue(pos));
	    view = label;
	} else {
	    CustomTextView label = new CustomTextView(ctx);
	    try {
		label.setText(getValue(pos));
	    } catch (Exception e) {
		label.setText("TEMPORARY ERROR");
	    }
	    view = label;
	}
	return view;
    }

    // OnItemSelectedListener
    public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
	// Nothing is applied until a setMode method has stored a controller. Exposure positions are
	// offsets from the minimum step: with a minimum of -4, position 0 sets -4 and position 4 sets
	// 0. Touch-region mode reads the shown, capitalized text of the view rather than the list
	// entry. Watermark and none modes change nothing.
	if (camera != null) {
	    switch (this.getControlMode()) {
	    case ShotControlApplication.CONTOL_MODE_EXPOSURE:
		camera.setExposureStep(camera.getExposureMin() + position);
		break;
	    case ShotControlApplication.CONTOL_MODE_FLASH:
		camera.setFlashMode(values.get(position));
		break;
	    case ShotControlApplication.CONTOL_MODE_FILTER:
		camera.setFilterValue(values.get(position));
		break;
	    case ShotControlApplication.CONTOL_MODE_FOCUS:
		camera.setFocusMode(values.get(position));
		break;
	    case ShotControlApplication.CONTOL_MODE_ISO:
		camera.setISO(values.get(position));
		break;
	    case ShotControlApplication.CONTOL_MODE_SCENE:
		camera.setSceneMode(values.get(position));
		break;
	    case ShotControlApplication.CONTOL_MODE_SIZE:
		if (!fingerDown) {
		    camera.setPictureSize(values.get(position));
		}
		break;
	    case ShotControlApplication.CONTOL_MODE_TOUCH_REGION:
		CustomTextView view = (CustomTextView) selectedView;
		touchRegion.setRegionMode(view.getText());
		camera.invalidateRoot();
		break;
	    case ShotControlApplication.CONTOL_MODE_WHITE_BALANCE:
		camera.setWhiteBalance(values.get(position));
		break;
	    default:
		break;
	    }

	}
    }

    public static String capitalize(String string) {
	String capString = null;
	// Only the first character changes: "fluorescent" becomes "Fluorescent", "" stays "", and null
	// stays null.
	if (string == null) {
	    capString = null;
	} else if (string.equals("")) {
	    capString = string;
	} else {
	    capString = "" + Character.toUpperCase(string.charAt(0)) + string.substring(1);
	}
	return capString;
    }

    @Override
    public long getItemId(int position) {
	// Ids are plain positions, matching hasStableIds returning false.
	return position;
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }

    public void setTouchControls(TouchRegion region, CameraController preview, NoFlingGallery widget) {
	this.touchRegion = region;
	this.camera = preview;
	// region is dereferenced here and below, so it must be non-null.
	Log.d("ManualCamera", "Touch Mode: " + region.getControlModeString());
	this.setNewMode(ShotControlApplication.CONTOL_MODE_TOUCH_REGION, region.getControlModes(this.camera),
		region.getControlModeString(), widget);
    }

    public void selectNext() {
	if (gallery != null) {
	    // Past the last entry the selection wraps to 0; with 5 entries, position 4 goes to 0.
	    if (gallery.getSelectedItemPosition() + 1 < this.getCount()) {
		gallery.setSelection(gallery.getSelectedItemPosition() + 1, true);
		gallery.requestFocus();
	    } else {
		gallery.setSelection(0, true);
	    }
	} else {
	    stepSelector(1);
	}
    }

    public void selectPrevious() {
	if (gallery != null) {
	    // Before the first entry the selection wraps to the last; with 5 entries, position 0 goes
	    // to 4.
	    if (gallery.getSelectedItemPosition() > 0) {
		gallery.setSelection(gallery.getSelectedItemPosition() - 1, true);
		gallery.requestFocus();
	    } else {
		gallery.setSelection(this.getCount() - 1, true);
	    }
	} else {
	    stepSelector(-1);
	}
    }

    /**
     * Wraps at both ends, as the gallery does.
     */
    private void stepSelector(int step) {
	// Adding count before the modulo keeps a backward step non-negative: with 4 entries and entry
	// 0 selected, (0 - 1 + 4) % 4 gives 3. With no children, or no selected child, nothing is
	// clicked.
	int count = selector.getChildCount();
	for (int i = 0; i < count; i++) {
	    if (selector.getChildAt(i).isSelected()) {
		selector.getChildAt((i + step + count) % count).performClick();
		break;
	    }
	}
    }

    public boolean isModeSelected(int mode) {
	return (controlMode == mode);
    }

    public void setModeWatermark(ProManager proManager) {
	ArrayList<String> values = new ArrayList<String>();
	// A known price goes into the single banner entry; otherwise a waiting message is shown.
	if (proManager.getPrice() != null) {
	    values.add("DEMO MODE - Tap Here For Full Version - " + proManager.getPrice());
	} else {
	    values.add("DEMO MODE - Waiting For Google Play");
	}
	// The null widget keeps whatever gallery was set before.
	setNewMode(ShotControlApplication.CONTOL_MODE_WATERMARK, values, values.get(0), null);

    }

}
