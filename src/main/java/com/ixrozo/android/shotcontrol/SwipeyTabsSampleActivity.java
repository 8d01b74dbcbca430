package com.ixrozo.android.shotcontrol;

import android.support.v4.app.FragmentActivity;

public class SwipeyTabsSampleActivity extends FragmentActivity {
}
