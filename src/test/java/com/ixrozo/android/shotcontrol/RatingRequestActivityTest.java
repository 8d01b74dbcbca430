/*
 * Exercises the request to rate the app: RatingRequestActivity's two buttons, and
 * ManualCameraActivity's photo-count check and notification that lead to it. Acceptance is
 * recorded only as the existence of ManualCameraActivity.ratingRequestAcceptedFlagFile, so every
 * test starts with that file's folder made and the file itself deleted.
 */
package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RatingRequestActivityTest {

	@Before
	public void shotControlFolder() {
		// the camera screen's roll has made it before any notification can be shown
		ManualCameraActivity.ratingRequestAcceptedFlagFile.getParentFile().mkdirs();
		// With the flag deleted, each test starts from a user who has not accepted.
		ManualCameraActivity.ratingRequestAcceptedFlagFile.delete();
	}

	/**
	 * Collects every view in the activity's window whose text contains the label and requires
	 * exactly one, so a renamed or duplicated label fails here rather than clicking the wrong
	 * view.
	 */
	private static void click(RatingRequestActivity activity, String label) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		assertEquals(1, found.size());
		found.get(0).performClick();
	}

	@Test
	public void acceptingRecordsItAndOpensTheMarketPage() {
		RatingRequestActivity activity = Robolectric.buildActivity(RatingRequestActivity.class).setup().get();
		click(activity, "Rate Now");

		assertTrue(ManualCameraActivity.ratingRequestAcceptedFlagFile.exists());
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market page is opened for the app's own package id, and the rating screen closes
		// itself.
		assertEquals("market://details?id=com.ixrozo.android.shotcontrol", market.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void decliningJustCloses() {
		RatingRequestActivity activity = Robolectric.buildActivity(RatingRequestActivity.class).setup().get();
		click(activity, "No Thanks");

		// Declining leaves no flag file and opens nothing, but still finishes the activity.
		assertFalse(ManualCameraActivity.ratingRequestAcceptedFlagFile.exists());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fiveHundredPhotosBringOneRequestThatOpensTheRatingScreen() {
		assertFalse(ManualCameraActivity.isRatingRequestRequired(499));
		assertTrue(ManualCameraActivity.isRatingRequestRequired(500));

		// The activity is only built, not created, so ratingRequestNotification runs without the
		// camera screen's lifecycle.
		Robolectric.buildActivity(ManualCameraActivity.class).get().ratingRequestNotification();

		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is read back by id 0, and its content intent must target
		// RatingRequestActivity.
		Notification notification = shadowOf(notifications).getNotification(0);
		Intent target = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(RatingRequestActivity.class.getName(), target.getComponent().getClassName());
		// After the notification, 500 photos no longer call for a request, so it is shown once.
		assertFalse(ManualCameraActivity.isRatingRequestRequired(500));
	}
}
