package com.ixrozo.android.shotcontrol;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
