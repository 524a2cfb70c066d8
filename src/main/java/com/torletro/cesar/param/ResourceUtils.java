package com.torletro.cesar.param;

import android.content.res.Resources;

/**
 * Resolves a file named in an effect definition. Effects live in the APK assets, so the path
 * stays asset-relative.
 */
public final class ResourceUtils {
    private ResourceUtils() {
    }

    public static String resolvePath(Resources resources, String path) {
        return path;
    }
}
