package com.pribelio.videoslideshow.musicvideomaker.page.videolister;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * Test shadow of MediaScannerConnection: records the paths as Robolectric's shadow does, and then
 * reports each scan complete, as the platform's scanner does, on the main looper. The host keeps no
 * media store, so the scan adds no row and the Uri it reports is null.
 */
@Implements(MediaScannerConnection.class)
public class CompletingMediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        if (callback == null || paths == null) {
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        for (final String path : paths) {
            main.post(() -> callback.onScanCompleted(path, null));
        }
    }
}
