/*
 * Lets the user pick a directory by browsing the file system, and subclasses supply the heading,
 * the start directory and the check that accepts and saves a choice. onResume finds the views and
 * lists the start directory. Tapping a row moves into that directory, and the select action hands
 * the current directory to the subclass. Once the choice is accepted, the app's film roll updates
 * its old roll names and storage locations, and roll and star files are then moved on a background
 * thread while the activity closes.
 */
package com.ixrozo.android.shotcontrol.storageconfiguration;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixrozo.android.shotcontrol.R;
import com.ixrozo.android.shotcontrol.ShotControlApplication;
import com.ixrozo.android.shotcontrol.Utils;
import com.ixrozo.android.shotcontrol.data.FilmRollInterface;

import java.io.File;
import java.util.ArrayList;

public abstract class StorageConfigurationActivity extends Activity implements AdapterView.OnItemClickListener {
	
	public abstract String getSelectionHeading();
	/**
	 * Returning true accepts the directory and closes the screen, while false keeps the browser
	 * open.
	 */
	public abstract boolean onDirectorySelected(File path);
	public abstract File getInitialPath();
	
	TextView headingTextView = null; 
	TextView pathTextView = null;
	ListView fileListView = null;
	/**
	 * nameList and fileList run in parallel: row i shows nameList entry i and opens fileList entry
	 * i, which onItemClick relies on.
	 */
	File currentDirectory = null;
	ArrayList<String> nameList = new ArrayList<String>();
	ArrayList<File> fileList = new ArrayList<File>();

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.storageconfiguration);
	}


	@Override
	public void onResume() {
		super.onResume();
		
		// The views must be found before setCurrentDirectory runs, because it writes to
		// pathTextView and fileListView.
		headingTextView = (TextView) findViewById(R.id.storageConfigurationHeadingTextView);
		pathTextView = (TextView) findViewById(R.id.storageConfigurationPathTextView);
		fileListView = (ListView) findViewById(R.id.storageConfigurationSelectList);

		
		headingTextView.setText(getSelectionHeading());
		
		// Each resume starts again at the initial path, so any earlier browsing is dropped.
		currentDirectory = getInitialPath();
		pathTextView.setText(currentDirectory.getPath());
		
		setCurrentDirectory(currentDirectory);
	}
	
	
	public void setCurrentDirectory(File base) {
		currentDirectory = base;
		pathTextView.setText(base.getPath());
		
		nameList.clear();
		fileList.clear();
		
		// Directory browser...
		if(base.isDirectory()) {
			// When base is not a directory, both lists stay empty and no rows are shown.
			String[] path = base.list();
			// list() returns null for unreadable directories
			if(path != null) {
				for(String f : path) {
					File file = new File(base, f);
					boolean isDir = file.isDirectory();
					// Only visible subdirectories are listed; a name that starts with a dot, such
					// as ".thumbnails", is skipped.
					boolean isHidden = file.getName().substring(0,1).equals(".");
					if(isDir & !isHidden)
						fileList.add(file);
				}
			}
			// The list is sorted before the parent is put in, so ".." stays the first row.
			Utils.sortFilesAsc(fileList);
			
			// getParentFile is null at the file-system root, so the root has no ".." row.
			File parent = base.getParentFile();
			if(parent != null)
				fileList.add(0, parent);

			for(File f : fileList) {
				// The parent row is labelled ".."; for /sdcard/DCIM the rows are "..", then DCIM's
				// subfolders in sorted order.
				if(f.equals(parent))
					nameList.add("..");
				else
					nameList.add(f.getName());
			}

		}
		
		// A new adapter is built over nameList on each directory change.
		ArrayAdapter<String> list = new ArrayAdapter<String>(this, R.layout.filelistrow, nameList);
		fileListView.setOnItemClickListener(this);
		fileListView.setAdapter(list);
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		// The toast shows the real folder name, even when the ".." row was tapped.
		Toast t = Toast.makeText(getBaseContext(), "Loading " + fileList.get(position).getName(), Toast.LENGTH_SHORT);
		t.show();
		setCurrentDirectory(fileList.get(position));

	}


	public void selectCurrentDirectory(View v) {
		if(onDirectorySelected(currentDirectory)) {
			ShotControlApplication app = ((ShotControlApplication) getApplication());
			// These two updates run on the UI thread and finish before the file migration starts.
			app.getFilmRoll().updateOldRollNames();
			app.getFilmRoll().updateStorageLocations();
			// The photos and stars move out of the replaced folder, as on a storage configuration change.
			final FilmRollInterface roll = app.getFilmRoll();
			// The migration runs in the background, and finish() does not wait for it.
			new Thread(new Runnable() {
				@Override
				public void run() {
					roll.migrateRollPath();
					roll.migrateStarPath();
				}
			}).start();
			finish();
		}
	}
	
	public void cancelButtonClick(View v) {
		finish();
	}
}
