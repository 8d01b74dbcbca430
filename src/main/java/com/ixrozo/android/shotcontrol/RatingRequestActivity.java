package com.ixrozo.android.shotcontrol;

import android.app.Activity;

public class RatingRequestActivity extends Activity {
}
