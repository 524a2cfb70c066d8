/*
 * Base class for objects that get memory-trim callbacks. Constructing an instance registers it
 * with the application context, and subclasses supply onTrimMemory. Before API 14, onLowMemory
 * forwards as TRIM_MEMORY_COMPLETE. Configuration changes are ignored.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.ComponentCallbacks;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Build;

import com.pribelio.videoslideshow.musicvideomaker.App;

@SuppressWarnings("Lint")
public abstract class MemoryTrimListener implements ComponentCallbacks, ComponentCallbacks2 {
    public MemoryTrimListener() {
        App.getContext().registerComponentCallbacks(this);
    }

    @Override
    public void onLowMemory() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            onTrimMemory(TRIM_MEMORY_COMPLETE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) { }
}
