package com.ixrozo.android.shotcontrol;

import android.app.IntentService;
import android.content.Intent;

public class WatermarkService extends IntentService {
	public WatermarkService() {
		super("WatermarkService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
