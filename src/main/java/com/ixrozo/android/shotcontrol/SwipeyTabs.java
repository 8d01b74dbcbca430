package com.ixrozo.android.shotcontrol;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class SwipeyTabs extends ViewGroup {
	public SwipeyTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
