/*
 * Lets the user choose the roll directory, starting at the app's current roll path. A choice is
 * rejected if Utils.isDirInDir places it inside the stars directory. An accepted path is saved in
 * the default shared preferences under the custom roll path key.
 */
package com.ixrozo.android.shotcontrol.storageconfiguration;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.ixrozo.android.shotcontrol.ShotControlApplication;
import com.ixrozo.android.shotcontrol.Utils;

import java.io.File;

public class StorageRollConfigurationActivity extends StorageConfigurationActivity implements AdapterView.OnItemClickListener {

	@TargetApi(9)
	@Override
	public boolean onDirectorySelected(File path) {
		// This keeps the roll directory out of the stars tree; after a refusal the browser stays
		// open.
		if(Utils.isDirInDir(path, ShotControlApplication.starredPath)) {
			Toast t = Toast.makeText(this, "Roll Directory Not Allowed In Stars Directory", Toast.LENGTH_SHORT);
			t.show();
			return false;
		}
		else {
			// Save the custom path as the default roll path
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// apply() writes the preference asynchronously, and the base class then updates the
			// film roll's storage locations.
			prefs.edit().putString(ShotControlApplication.CUSTOM_ROLL_PATH_KEY, path.getPath()).apply();
			
			Toast t = Toast.makeText(this, "Selected:\n" + path.getName(), Toast.LENGTH_SHORT);
			t.show();
			return true;
		}
	}

	@Override
	public File getInitialPath() {
		return ShotControlApplication.rollPath;
	}

	@Override
	public String getSelectionHeading() {
		return "Select Roll Directory...";
	}
}
