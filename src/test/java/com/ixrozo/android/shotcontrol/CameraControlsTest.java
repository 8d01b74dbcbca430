/*
 * Each test opens the camera activity through ShotControlStart and works it with the helpers at
 * the end: clicks, keys and touches dispatched as a user would, each followed by
 * ShotControlStart.settle. A setting must then reach three places: the camera's parameters, the
 * ShotControlCameraPrefs store and the text on the settings strip. The landscape 800×480 dp
 * qualifier fixes the layout that the touch coordinates depend on.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixrozo.android.shotcontrol.data.Histogram;
import com.ixrozo.android.shotcontrol.data.TouchRegion;
import com.ixrozo.android.shotcontrol.host.ShotControlStart;
import com.ixrozo.android.shotcontrol.host.StandInCamera;
import com.ixrozo.android.shotcontrol.viewfinder.ExposureControl;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen's controls, each driven as a user does, with the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CameraControlsTest {

	@Test
	public void settingsStripSelectsListsAppliesAndSteps() throws Exception {
		ManualCameraActivity a = ShotControlStart.open();
		// The first tap on a control only selects it and lists its values below the strip; the
		// value itself is unchanged.
		tap(a, a.findViewById(R.id.whiteBalanceButton));
		assertEquals("[Auto]*, Incandescent, Fluorescent, Daylight, Cloudy-daylight", selector(a));
		// A tap on the selected control steps to its next value.
		tap(a, a.findViewById(R.id.whiteBalanceButton));
		assertSetting(a, 0, "WB_MODE0", "incandescent", params(a).getWhiteBalance());
		assertEquals("Auto, [Incandescent]*, Fluorescent, Daylight, Cloudy-daylight", selector(a));

		// In these tests, controls on the strip are found by an id equal to their index: 0 white
		// balance, 1 focus, 2 flash, 3 scene, 4 ISO, 5 filter, 6 size and 7 touch region.
		tap(a, a.horzSettingsLayout.findViewById(2));
		tap(a, entry(a, "On"));
		assertSetting(a, 2, "FLASH_MODE0", "on", params(a).getFlashMode());
		tap(a, a.horzSettingsLayout.findViewById(4));
		tap(a, entry(a, "400"));
		// Camera.Parameters has no typed getter for ISO, so it is read under its raw key "iso".
		assertSetting(a, 4, "ISO_MODE0", "400", params(a).get("iso"));
		tap(a, a.findViewById(R.id.filterButton));
		tap(a, entry(a, "Mono"));
		assertSetting(a, 5, "FILTER_MODE0", "mono", params(a).getColorEffect());
		tap(a, a.findViewById(R.id.focusButton));
		tap(a, entry(a, "Macro"));
		assertSetting(a, 1, "FOCUS_MODE0", "macro", params(a).getFocusMode());

		// Scene warns once; a long press on the selected control steps back, wrapping.
		tap(a, a.findViewById(R.id.sceneButton));
		assertEquals("ALERT:\nScene Modes May Override Manual Settings", ShadowToast.getTextOfLatestToast());
		// Stepping back from the first value wraps to the last, which here is sunset.
		a.findViewById(R.id.sceneButton).performLongClick();
		ShotControlStart.settle(a);
		assertSetting(a, 3, "SCENE_MODE0", "sunset", params(a).getSceneMode());
		// Clears the toast record so that the count below sees only what the second visit to Scene
		// shows.
		ShadowToast.reset();
		tap(a, a.findViewById(R.id.whiteBalanceButton));
		// Leaving Scene and selecting it again shows no toast, because the warning is given once.
		tap(a, a.findViewById(R.id.sceneButton));
		assertEquals(0, ShadowToast.shownToastCount());

		tap(a, a.findViewById(R.id.sizeButton));
		tap(a, entry(a, "1440x960"));
		assertSetting(a, 6, "SIZE_MODE0", "1440x960", size(params(a).getPictureSize()));
		// 1440 × 960 is 1,382,400 pixels, which is labelled 1.3MP.
		assertEquals("1.3MP", ((TextView) a.findViewById(R.id.sizeButton)).getText().toString());
		View frame = a.findViewById(R.id.largeDisplayFrame);
		// The preview frame takes the picture's 3:2 shape: a frame 480 px tall is 720 px wide.
		assertEquals(frame.getHeight() * 3 / 2, frame.getWidth());
	}

	@Test
	public void longPressesOnWhiteBalanceAndFlashSelectThenStepBack() throws Exception {
		ManualCameraActivity a = ShotControlStart.open();
		View wb = a.findViewById(R.id.whiteBalanceButton);
		// A long press on a control that is not yet selected only selects it, as a tap does.
		longPress(a, wb);
		assertEquals("[Auto]*, Incandescent, Fluorescent, Daylight, Cloudy-daylight", selector(a));
		// The second long press steps back from Auto, the first value, to the last one.
		longPress(a, wb);
		assertSetting(a, 0, "WB_MODE0", "cloudy-daylight", params(a).getWhiteBalance());
		View flash = a.findViewById(R.id.controlsFlashButton);
		longPress(a, flash);
		assertEquals("Off, [Auto]*, On, Torch", selector(a));
		// Flash steps back from Auto to the entry before it, Off.
		longPress(a, flash);
		assertSetting(a, 2, "FLASH_MODE0", "off", params(a).getFlashMode());
	}

	@Test
	public void exposureFollowsTheBarTheButtonsAndTheKeys() throws Exception {
		// The key binding is written and committed before the activity is opened.
		prefs().putString("btnVolumeDownFunction", "4").commit();
		ManualCameraActivity a = ShotControlStart.open();
		// One step up: steps are 0.5 EV, so compensation 1 is stored as 1 and shown as EV0.5.
		a.exposureClickUp(null);
		ShotControlStart.settle(a);
		assertEquals(1, params(a).getExposureCompensation());
		assertEquals(1, cameraPrefs(a).getInt("EV_MODE0", 0));
		assertEquals("EV0.5", a.exposureControl.getMarkerText());
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		key(a, KeyEvent.KEYCODE_VOLUME_DOWN);
		// The two key presses take the value from step 1 to step -1, one step each.
		assertEquals(-1, params(a).getExposureCompensation());
		assertEquals("EV-0.5", a.exposureControl.getMarkerText());
		// A touch near the top of the bar asks for the most exposure.
		View bar = a.exposureControl;
		touch(a, bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 10, 30);
		touch(a, bar, MotionEvent.ACTION_UP, bar.getWidth() - 10, 30);
		// The most exposure is step 4, which is 4 × 0.5 = EV2.0 and is stored under EV_MODE0 too.
		assertEquals(4, params(a).getExposureCompensation());
		assertEquals(4, cameraPrefs(a).getInt("EV_MODE0", 0));
		assertEquals("EV2.0", a.exposureControl.getMarkerText());
	}

	@Test
	public void exposureBarFollowsAnAsymmetricRangeAndEndsWithItsWindow() throws Exception {
		ManualCameraActivity a = ShotControlStart.open();
		assertEquals(0f, a.viewFinder.getCurrentDeviceRoll(), 0f);
		// This camera goes 1 EV down and 2 EV up: steps -2..4 of 0.5.
		Camera.Parameters p = params(a);
		// Only the lower limit changes; the upper limit stays at step 4.
		p.set("min-exposure-compensation", -2);
		a.preview.rawCamera.setParameters(p);
		// The activity re-reads the parameters, and the viewfinder is told the camera has started,
		// so the bar is rebuilt for the new range.
		ReflectionHelpers.callInstanceMethod(a.preview, "extractCameraParameters");
		a.viewFinder.onCameraStarted(a.preview);
		ExposureControl bar = a.exposureControl;
		// These are the marks for steps 3 and 4, and one pixel above the mark for step -2, the
		// lowest; y grows downward, so y4 < y3.
		float x = bar.getWidth() - 10, y3 = bar.getYforStep(3), y4 = bar.getYforStep(4), bottom = bar.getYforStep(-2) - 1;
		// A press above the bar's top end is not the bar's: its marker keeps the camera's step.
		draw(a);
		// y4 / 2 lies halfway between the view's top and the step-4 mark, which is above the bar's
		// top end.
		touch(a, bar, MotionEvent.ACTION_DOWN, x, y4 / 2);
		touch(a, bar, MotionEvent.ACTION_UP, x, y4 / 2);
		assertEquals("EV0.0", bar.getMarkerText());
		// The bar's lower end sets the lowest step.
		touch(a, bar, MotionEvent.ACTION_DOWN, x, bottom);
		touch(a, bar, MotionEvent.ACTION_UP, x, bottom);
		assertEquals(-2, params(a).getExposureCompensation());
		assertEquals("EV-1.0", bar.getMarkerText());
		// Just above the step-3 mark, nearer it than the step-4 mark, is step 3.
		touch(a, bar, MotionEvent.ACTION_DOWN, x, y3 - 0.4f * (y3 - y4));
		touch(a, bar, MotionEvent.ACTION_UP, x, y3 - 0.4f * (y3 - y4));
		assertEquals(3, params(a).getExposureCompensation());
		// Step 3 × 0.5 gives EV1.5; with marks 20 px apart, the touch was 8 px above the step-3
		// mark.
		assertEquals("EV1.5", bar.getMarkerText());
		// When the window goes, so do the bar's threads.
		Thread animation = ReflectionHelpers.getField(bar, "animationThread"), controller = ReflectionHelpers.getField(bar, "controller");
		// Removing the decor view detaches the bar; each thread then gets up to 2 s to end.
		a.getWindowManager().removeViewImmediate(a.getWindow().getDecorView());
		animation.join(2000);
		controller.join(2000);
		assertFalse(animation.isAlive() || controller.isAlive());
	}

	@Test
	public void zoomFollowsTheMeterAndTheKeys() throws Exception {
		// Both key bindings are committed before the activity is opened.
		prefs().putString("btnVolumeUpFunction", "1").putString("btnSearchFunction", "2").commit();
		ManualCameraActivity a = ShotControlStart.open();
		draw(a);
		int middle = a.viewFinder.getHeight() / 2;
		// A tap halfway down the left meter, at x = 30, sets zoom 5, which is also stored under
		// ZOOM_MODE0.
		touch(a, a.viewFinder, MotionEvent.ACTION_DOWN, 30, middle);
		touch(a, a.viewFinder, MotionEvent.ACTION_UP, 30, middle);
		assertEquals(5, params(a).getZoom());
		assertEquals(5, cameraPrefs(a).getInt("ZOOM_MODE0", 0));
		// true means the activity consumed each key.
		assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(key(a, KeyEvent.KEYCODE_VOLUME_UP));
		assertTrue(key(a, KeyEvent.KEYCODE_SEARCH));
		// Together the three presses leave zoom one step above where the meter set it.
		assertEquals(6, params(a).getZoom());
		draw(a);
		assertEquals("60%", ReflectionHelpers.getField(ReflectionHelpers.getField(a.viewFinder, "leftMeter"), "label"));
	}

	@Test
	public void locksShowTheirStateAndRefuseFocus() throws Exception {
		ManualCameraActivity a = ShotControlStart.open();
		StandInCamera camera = ShotControlStart.camera(a);
		ImageView evLock = (ImageView) a.findViewById(R.id.exposureLockControl);
		// The lock shows a toast, swaps its icon and hides the exposure bar; focus requests are
		// then refused with a message naming the locks held.
		tap(a, evLock);
		assertEquals("Auto Exposure Locked", ShadowToast.getTextOfLatestToast());
		assertTrue(params(a).getAutoExposureLock());
		assertEquals(R.drawable.evlocked, shadowOf(evLock.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, a.exposureControl.getVisibility());
		tap(a, a.findViewById(R.id.focusButton));
		assertEquals("Focus blocked by EV Lock.\nRelease lock to allow focus.", ShadowToast.getTextOfLatestToast());
		ImageView wbLock = (ImageView) a.findViewById(R.id.whiteBalanceLockControl);
		tap(a, wbLock);
		assertEquals("White Balance Locked", ShadowToast.getTextOfLatestToast());
		assertTrue(params(a).getAutoWhiteBalanceLock());
		assertEquals(R.drawable.wblocked, shadowOf(wbLock.getDrawable()).getCreatedFromResId());
		// The focus key meets the same refusal as the focus button, now naming both locks.
		key(a, KeyEvent.KEYCODE_FOCUS);
		assertEquals("Focus blocked by WB and EV Locks.\nRelease lock to allow focus.", ShadowToast.getTextOfLatestToast());
		tap(a, evLock);
		key(a, KeyEvent.KEYCODE_FOCUS);
		assertEquals("Focus blocked by WB Lock.\nRelease lock to allow focus.", ShadowToast.getTextOfLatestToast());
		assertFalse(params(a).getAutoExposureLock());
		assertEquals(View.VISIBLE, a.exposureControl.getVisibility());
		// Every attempt was refused, so the camera was never asked to focus.
		assertEquals(0, camera.focusCount);
	}

	@Test
	public void touchRegionsSetTheFocusAndMeteringAreas() throws Exception {
		ManualCameraActivity a = ShotControlStart.open();
		StandInCamera camera = ShotControlStart.camera(a);
		View vf = a.viewFinder;
		// The centre of the viewfinder, in the view's own coordinates.
		int x = vf.getWidth() / 2, y = vf.getHeight() / 2;
		// A tap on an empty spot makes a 100 px region there, selects it and focuses.
		touch(a, vf, MotionEvent.ACTION_DOWN, x, y);
		touch(a, vf, MotionEvent.ACTION_UP, x, y);
		// Advances 200 ms of main-looper time so that work posted for later, such as the focus
		// request, runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(1, camera.focusCount);
		TouchRegion region = a.viewFinder.getTouchList().get(0);
		// A fresh region both focuses and meters, so both areas are its 100 px square.
		assertAreas(a, areaOf(vf, x - 50, y - 50, x + 50, y + 50), areaOf(vf, x - 50, y - 50, x + 50, y + 50));
		assertEquals("[Focus/Meter]*, Focus, Meter", selector(a));
		assertEquals("Focus/Meter", settingValue(a, 7));
		// Settings pushed whole, as the exposure lock does, keep the region's areas.
		tap(a, a.findViewById(R.id.exposureLockControl));
		tap(a, a.findViewById(R.id.exposureLockControl));
		assertAreas(a, areaOf(vf, x - 50, y - 50, x + 50, y + 50), areaOf(vf, x - 50, y - 50, x + 50, y + 50));
		// Drag it, then pull its resize handle.
		touch(a, vf, MotionEvent.ACTION_DOWN, x, y);
		// Dragging by (-40, +20) moves the square from x-50..x+50, y-50..y+50 to x-90..x+10,
		// y-30..y+70.
		touch(a, vf, MotionEvent.ACTION_MOVE, x - 40, y + 20);
		touch(a, vf, MotionEvent.ACTION_UP, x - 40, y + 20);
		assertAreas(a, areaOf(vf, x - 90, y - 30, x + 10, y + 70), areaOf(vf, x - 90, y - 30, x + 10, y + 70));
		// The press lands on the square's bottom-right corner, (x+10, y+70), where the resize
		// handle is.
		touch(a, vf, MotionEvent.ACTION_DOWN, x + 10, y + 70);
		touch(a, vf, MotionEvent.ACTION_MOVE, x + 50, y + 120);
		touch(a, vf, MotionEvent.ACTION_UP, x + 50, y + 120);
		// Only the right and bottom edges follow the handle; left and top stay at x-90 and y-30.
		Rect grown = areaOf(vf, x - 90, y - 30, x + 50, y + 120);
		assertAreas(a, grown, grown);
		// Meter only: the next touch on the region leaves focus to the whole frame.
		tap(a, entry(a, "Meter"));
		assertEquals("Meter", settingValue(a, 7));
		touch(a, vf, MotionEvent.ACTION_DOWN, x - 20, y);
		touch(a, vf, MotionEvent.ACTION_UP, x - 20, y);
		// Focus falls back to the whole frame, -1000..1000 on both axes, while metering keeps the
		// grown square.
		assertAreas(a, new Rect(-1000, -1000, 1000, 1000), grown);
		// The trash handle sits above the region's top right corner, clear of the exposure bar.
		RectF trash = region.deleteRect;
		touch(a, vf, MotionEvent.ACTION_DOWN, trash.centerX(), trash.centerY());
		touch(a, vf, MotionEvent.ACTION_UP, trash.centerX(), trash.centerY());
		assertTrue(a.viewFinder.getTouchList().isEmpty());
		// With no region left, both areas return to the whole frame.
		assertAreas(a, new Rect(-1000, -1000, 1000, 1000), new Rect(-1000, -1000, 1000, 1000));
	}

	@Test
	public void areasMapTheViewOntoMinus1000To1000AndAreClamped() {
		RectF view = new RectF(0, 0, 400, 200);
		// Worked example: x 100 of 400 maps to -1000 + 100/400 × 2000 = -500, and x 200 maps to 0;
		// y 50 and 150 of 200 map to -500 and 500.
		assertEquals(new Rect(-500, -500, 0, 500), TouchRegion.getCameraAreaStatic(new RectF(100, 50, 200, 150), view));
		// Left -20 maps to -1100 and top -20 to -1200, and both are clamped to -1000; right 80
		// maps to -600 and bottom 80 to -200.
		assertEquals(new Rect(-1000, -1000, -600, -200), TouchRegion.getCameraAreaStatic(new RectF(-20, -20, 80, 80), view));
		// Right 480 maps to 1400 and bottom 280 to 1800, and both clamp to 1000; left 380 maps to
		// 900 and top 180 to 800.
		assertEquals(new Rect(900, 800, 1000, 1000), TouchRegion.getCameraAreaStatic(new RectF(380, 180, 480, 280), view));
	}

	@Test
	public void liveHistogramAndOverExposureFollowThePreview() throws Exception {
		// The histogram preference is committed before the activity is opened.
		prefs().putBoolean("prefHistogram", true).commit();
		ManualCameraActivity a = ShotControlStart.open();
		// Upper half blown out (luma 250), lower half dark.
		byte[] frame = new byte[640 * 480 * 3 / 2];
		// This is a 640×480 YUV 4:2:0 frame: 307,200 luma bytes followed by half as many chroma
		// bytes. The first 640×240 bytes, rows 0-239, are 250, the rest of the luma is 60, and the
		// chroma is 128, which is neutral.
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (i < 640 * 240 ? 250 : i < 640 * 480 ? 60 : 128);
		}
		Thread.sleep(250);
		// The frame goes through the camera's preview callback, as a live frame would.
		ShotControlStart.camera(a).invokePreviewCallback(frame);
		ShotControlStart.settle(a);
		// The two halves are the same size, so their two bins are equal and both read 1.0.
		assertEquals(1.0, a.preview.histogram.histogram[44], 0);
		assertEquals(1.0, a.preview.histogram.histogram[234], 0.001);
		HistogramView hist = (HistogramView) a.findViewById(R.id.histogramView);
		assertEquals(View.VISIBLE, hist.getVisibility());
		assertTrue(hist.currentView[234] > 0.9 && hist.currentView[44] > 0.9);
		assertFalse(SuperExposedHighlightView.overExposedProcessed.isEmpty());
		for (RectF strip : SuperExposedHighlightView.overExposedProcessed) {
			// Strips are measured in fractions of the frame height, and all of them start in the
			// upper half, where the 250s are.
			assertTrue(strip.top <= 0.5f);
		}

		// A saturated red is not bright: no over-exposure in a picture of it.
		Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.rgb(250, 0, 0));
		Histogram colour = new Histogram();
		colour.setBitmap(red);
		// Waits at most 100 × 20 ms = 2 s for the bitmap's histogram and any pending highlight
		// work to finish.
		for (int i = 0; i < 100 && (colour.isCalculating || SuperExposedHighlightView.processing); i++) {
			Thread.sleep(20);
		}
		Thread.sleep(400);
		// The colour histogram is handed to the activity as a finished update.
		a.onHistogramUpdated(colour);
		for (int i = 0; i < 100 && SuperExposedHighlightView.processing; i++) {
			Thread.sleep(20);
		}
		assertTrue(SuperExposedHighlightView.overExposedProcessed.isEmpty());

		// Detached from its window, the histogram stops animating.
		((ViewGroup) hist.getParent()).removeView(hist);
		// Removing the view from its parent detaches it; after 300 ms its update thread is
		// expected to be gone.
		Thread.sleep(300);
		assertNull(hist.updateThread);
	}

	@Test
	public void controlsPopupListsTheSettingsThatDoNotFit() throws Exception {
		ManualCameraActivity a = ShotControlStart.open();
		View column = a.findViewById(R.id.viewFinderControlFrame);
		// A 130 px column is too narrow for every setting, so the ones that are left out move into
		// the popup.
		column.getLayoutParams().width = 130;
		column.requestLayout();
		for (int i = 0; i < 2; i++) {
			ShotControlStart.settle(a);
			a.controlsFragment.updateLayout();
		}
		a.showControlsPopup(a.findViewById(R.id.controlsMenuButton));
		ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
		// Three settings did not fit, and entry 1 among them is White Balance.
		assertEquals(3, list.getAdapter().getCount());
		View wb = list.getAdapter().getView(1, null, list);
		assertEquals("White Balance", ((TextView) wb.findViewById(R.id.control_twoline_line1_textview)).getText());
		// Choosing it selects white balance on the strip, controlMode 0, and lists its values.
		list.performItemClick(wb, 1, 1);
		ShotControlStart.settle(a);
		assertEquals(0, a.controlMode);
		assertEquals("[Auto]*, Incandescent, Fluorescent, Daylight, Cloudy-daylight", selector(a));
	}

	@Test
	public void menusOpenSettingsReportAndListTheirEntries() throws Exception {
		ManualCameraActivity a = ShotControlStart.open();
		// Options menu item 0 opens Preferences, and item 1 sends a report whose text carries the
		// camera details.
		shadowOf(a).clickMenuItem(0);
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		shadowOf(a).clickMenuItem(1);
		Intent report = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, report.getAction());
		assertTrue(report.getStringExtra(Intent.EXTRA_TEXT).contains("Camera Details: "));
		// The menu of the Prefs button lists four entries, and its entry 1 also opens Preferences.
		a.showMenu(a.findViewById(R.id.buttonPrefs));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("[Switch Camera, Preferences, Report Issue, Apply Promo Code]", java.util.Arrays.toString(menu.getItems()));
		menu.clickOnItem(1);
		assertEquals(Preferences.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- helpers ----

	static android.content.SharedPreferences.Editor prefs() {
		// Returns an editor, so callers must commit; every test here does so before opening the
		// activity.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	static android.content.SharedPreferences cameraPrefs(ManualCameraActivity a) {
		// The activity's own store for camera settings, with keys such as WB_MODE0, opened in
		// private mode (0).
		return a.getSharedPreferences("ShotControlCameraPrefs", 0);
	}

	static Camera.Parameters params(ManualCameraActivity a) {
		// Reads back from the camera object, so assertions see what was last set on it.
		return a.preview.rawCamera.getParameters();
	}

	static void tap(ManualCameraActivity a, View v) throws InterruptedException {
		v.performClick();
		// Every action ends in settle, so its effects are in place before the next assertion.
		ShotControlStart.settle(a);
	}

	static boolean key(ManualCameraActivity a, int code) throws InterruptedException {
		// The key-down result is returned, and a matching key-up follows, as a real press has one.
		boolean handled = a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		a.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
		ShotControlStart.settle(a);
		return handled;
	}

	/** A touch at a place of the view, dispatched through the window's root view as a finger's. */
	static void touch(ManualCameraActivity a, View v, int action, float x, float y) throws InterruptedException {
		int[] at = new int[2];
		// Adds the view's offset in the window, since the root view expects window coordinates and
		// hit-tests down to the view; for example, x 10 on a view at 600 becomes 610.
		v.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		// The down time and the event time are the same moment, and the final 0 is the meta state,
		// meaning no modifier keys.
		MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
		a.getWindow().getDecorView().dispatchTouchEvent(e);
		// MotionEvents are pooled, so each one is recycled after dispatch.
		e.recycle();
		ShotControlStart.settle(a);
	}

	/** A finger held on the view's middle past the long-press timeout, through the window's root view. */
	static void longPress(ManualCameraActivity a, View v) throws InterruptedException {
		touch(a, v, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f);
		// Advances the main looper's clock 100 ms past the long-press timeout, so the pending
		// long-press fires before the finger lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		touch(a, v, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f);
	}

	/** One frame of the display, as the meters lay out their touch strips when drawn. */
	static void draw(ManualCameraActivity a) {
		View root = a.getWindow().getDecorView();
		// A bitmap the size of the root serves as the canvas; nothing reads its pixels.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** The value entries below the strip, the selected one in brackets with a star. */
	static String selector(ManualCameraActivity a) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < a.horzControlSelectorLinearLayout.getChildCount(); i++) {
			View v = a.horzControlSelectorLinearLayout.getChildAt(i);
			String text = ((TextView) v.findViewById(R.id.control_twoline_line1_textview)).getText().toString();
			// Example output: "Auto, [Incandescent]*, Fluorescent".
			s.append(i > 0 ? ", " : "").append(v.isSelected() ? "[" + text + "]*" : text);
		}
		return s.toString();
	}

	static View entry(ManualCameraActivity a, String value) {
		for (int i = 0; i < a.horzControlSelectorLinearLayout.getChildCount(); i++) {
			View v = a.horzControlSelectorLinearLayout.getChildAt(i);
			if (value.equals(((TextView) v.findViewById(R.id.control_twoline_line1_textview)).getText().toString())) {
				return v;
			}
		}
		// A value that is not listed fails the test and names every value that was listed.
		throw new AssertionError(value + " not listed in " + selector(a));
	}

	static String settingValue(ManualCameraActivity a, int control) {
		// The second text line of a strip control holds its current value.
		return ((TextView) a.horzSettingsLayout.findViewById(control)
				.findViewById(R.id.control_twoline_line2_textview)).getText().toString();
	}

	/** The camera holds the value, the camera preferences store it and the strip shows it. */
	static void assertSetting(ManualCameraActivity a, int control, String key, String value, String onCamera) {
		// The caller reads onCamera in each setting's own form, such as size(...) for the picture
		// size.
		assertEquals(value, onCamera);
		assertEquals(value, cameraPrefs(a).getString(key, null));
		assertEquals(value, settingValue(a, control));
	}

	static String size(Camera.Size s) {
		return s.width + "x" + s.height;
	}

	static Rect areaOf(View v, float l, float t, float r, float b) {
		// Uses the viewfinder's own width and height as the span mapped onto -1000..1000.
		return TouchRegion.getCameraAreaStatic(new RectF(l, t, r, b), new RectF(0, 0, v.getWidth(), v.getHeight()));
	}

	static void assertAreas(ManualCameraActivity a, Rect focus, Rect meter) {
		List<Camera.Area> f = params(a).getFocusAreas(), m = params(a).getMeteringAreas();
		// Exactly one focus area and one metering area must be set.
		assertEquals(1, f.size());
		assertEquals(focus, f.get(0).rect);
		assertEquals(1, m.size());
		assertEquals(meter, m.get(0).rect);
	}
}
