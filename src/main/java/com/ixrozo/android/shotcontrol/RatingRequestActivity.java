/*
 * Shows a prompt with two choices; only accepting leaves a trace, the flag file, before the
 * activity finishes.
 */
package com.ixrozo.android.shotcontrol;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import java.io.IOException;

/**
 * Opened from the rating request notification. Accepting records the acceptance in
 * ManualCameraActivity.ratingRequestAcceptedFlagFile and opens the app's market page; declining
 * just closes.
 */
public class RatingRequestActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rating_request);
	}

	public void onRateClick(View view) {
		try {
			// The file's existence is the record, so if it already exists nothing changes; an
			// IOException is only logged, and the market page opens either way.
			ManualCameraActivity.ratingRequestAcceptedFlagFile.createNewFile();
		} catch (IOException e) {
			e.printStackTrace();
		}
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
		finish();
	}

	public void onDeclineClick(View view) {
		finish();
	}
}
