/*
 * Activity that inflates the touch layout as its content view when it is created.
 */
package com.ixrozo.android.shotcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ViewSwitcher;

public class FullScreenFlingerActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewSwitcher toSwitch = (ViewSwitcher) findViewById(R.id.fullImageTouch);
		// This cast throws ClassCastException unless the application object is a
		// ShotControlApplication.
		ShotControlApplication parent = (ShotControlApplication) this.getApplication();
		setContentView(R.layout.touch);
	}
}
