package com.ixrozo.android.shotcontrol.touch;

import android.app.Activity;

public class Touch extends Activity {
}
