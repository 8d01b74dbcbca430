package com.ixrozo.android.shotcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;

import com.ixrozo.android.shotcontrol.host.PlayStore;
import com.ixrozo.android.shotcontrol.host.ShotControlStart;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The camera screen of a new, unpaid user: Play answers unpaid and the licence server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class TrialModeTest {

	private static List<AlertDialog> trialDialogs() {
		List<AlertDialog> found = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Every shown dialog is cast to AlertDialog, so a shown dialog of another class would
			// throw here.
			CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
			if (message != null && message.toString().startsWith("Trial Mode:")) {
				found.add((AlertDialog) dialog);
			}
		}
		return found;
	}

	@Test
	public void thePriceBringsTheTrialDialogThePromoEntryAndTheWatermark() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();

		assertFalse(((ShotControlApplication) activity.getApplication()).proManager.isPro());
		AlertDialog trial = trialDialogs().get(0);
		assertEquals("Trial Mode:\n0 of 36 watermark free photos taken.", shadowOf(trial).getMessage().toString());
		// PRO_PRICE is what PlayStore answers in getSkuDetails, so this checks that the price
		// reached the button from billing.
		assertEquals("Go Pro - " + PlayStore.PRO_PRICE, trial.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertNotNull(activity.horzSettingsLayout.findViewById(ShotControlApplication.CONTOL_MODE_WATERMARK));

		Bitmap viewFinder = Bitmap.createBitmap(activity.viewFinder.getWidth(), activity.viewFinder.getHeight(), Bitmap.Config.ARGB_8888);
		// The bitmap starts fully transparent, so an alpha above 150 at the checked pixel means
		// the watermark drew there; at a height of 400 that pixel is at y 360.
		activity.viewFinder.draw(new Canvas(viewFinder));
		// the watermark's band: 85% to 95% of the height, at the right edge
		assertTrue(Color.alpha(viewFinder.getPixel(viewFinder.getWidth() - 3, viewFinder.getHeight() * 9 / 10)) > 150);
	}

	@Test
	public void goProWithoutABuyIntentGivesTheLicenceToast() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();

		trialDialogs().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the click posted to the main looper, so the toast has been shown before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Unable to verify license."));
		assertFalse(((ShotControlApplication) activity.getApplication()).proManager.isPro());
	}

	@Test
	public void unknownAndExpiredPromoCodesAreRefusedAndTheTrialGoesOn() throws Exception {
		ManualCameraActivity activity = ShotControlStart.open();
		int trialDialogs = trialDialogs().size();

		for (String code : new String[] { "NOSUCHCODE", "appoftheday" }) {
			activity.findViewById(R.id.buttonPrefs).performClick();
			ShadowAlertDialog menu = shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog());
			// Guards the index: item 3 of the settings menu must be the promo entry before it is
			// clicked.
			assertEquals("Apply Promo Code", menu.getItems()[3].toString());
			menu.clickOnItem(3);
			AlertDialog promo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(promo).getView()).setText(code);
			promo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();

			assertEquals("Sorry.  Promo code is invalid or expired.", ShadowToast.getTextOfLatestToast());
			// Each refused code brings one more trial dialog: from n before the loop, the first
			// code leaves n + 1 and the second n + 2.
			assertEquals(++trialDialogs, trialDialogs().size());
			assertFalse(((ShotControlApplication) activity.getApplication()).proManager.isPro());
		}
	}
}
