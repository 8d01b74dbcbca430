/*
 * Declares what a tab adapter supplies: tab count, tab views, view purging, rotation handling.
 */
package com.ixrozo.android.shotcontrol;

import android.widget.TextView;

public interface SwipeyTabsAdapter {
    public int getCount();
    
    public TextView getTab(final int position, SwipeyTabs root);
    
    public void purgeViews();
    
    public void onRotate();
}
