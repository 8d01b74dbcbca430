/*
 * Callbacks for changes to a photo roll: the shared position, its contents, a photo's star, a
 * newly taken photo with its thumbnail, and finished loading.
 */
package com.ixrozo.android.shotcontrol.data;

import android.graphics.Bitmap;

import java.io.File;

public interface RollUpdateListener {
	public void onSharedPositionUpdated(int sharedRollPosition, File selFile);

	public void onRollUpdate();
	
	public void onStarModified(File starredFile);
	
	public void onNewPhotoTaken(Bitmap thumbnail, File initialPhoto);
	
	public void setSharedRollPosition(int sharedRollPosition);
	
	public void onRollLoaded();
}
