/*
 * Callbacks that ProManager uses to report a Pro grant or a newly loaded price.
 */
package com.ixrozo.android.shotcontrol;

public interface ProManagerListener {
	public void onProPurchased(boolean payment);
	public void onProPriceUpdated();
}
