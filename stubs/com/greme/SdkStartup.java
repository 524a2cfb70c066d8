package com.greme;

import android.app.Activity;

/**
 * Stand-in for the com.greme vendor SDK's start-up (not available here): the home page prepares
 * and starts it before showing its views. It does nothing.
 */
public final class SdkStartup {
    private SdkStartup() {
    }

    public static void prepare(Activity activity) {
    }

    public static void start(Activity activity) {
    }
}
