/*
 * Receives positions of selections and clicks from film-roll adaptors, separately for a large and
 * a small roll.
 */
package com.ixrozo.android.shotcontrol.listadaptors;

public abstract interface GalleryListener {

	public abstract void largeRollSelection(int primarySelection);
	public abstract void smallRollSelection(int position, boolean selfUpdate);
	public abstract void largeRollClick(int primarySelection);
	public abstract void smallRollClick(int primarySelection);
}
