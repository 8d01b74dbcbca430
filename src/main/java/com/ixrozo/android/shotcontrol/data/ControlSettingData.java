/*
 * Plain holder pairing a control mode number with a display label and a value string; every field
 * is public and writable.
 */
package com.ixrozo.android.shotcontrol.data;

public class ControlSettingData {
	public int controlMode = -1;
	public String label;
	public String value;
	
	public ControlSettingData(int controlMode, String label, String value) {
		super();
		this.controlMode = controlMode;
		this.label = label;
		this.value = value;
	}
}
