package com.greme;

import android.app.Activity;

/**
 * Stand-in for the com.greme vendor SDK (not available here): the home page starts it and hands
 * on the permission grants of its request codes 3001 and 3002. It does nothing.
 */
public final class ZAndroidSDK {
    private ZAndroidSDK() {
    }

    public static void init(Activity activity) {
    }

    public static void onPermissionGranted(Activity activity) {
    }
}
