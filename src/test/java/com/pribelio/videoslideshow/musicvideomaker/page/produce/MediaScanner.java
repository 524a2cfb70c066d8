package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

/**
 * Test media scanner: on top of Robolectric's, which only records the paths, adds each scanned
 * video's MediaStore row (its name and type; Robolectric's media provider takes no path) and tells
 * the listener of it, as the platform's scanner does.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (int i = 0; i < paths.length; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, new File(paths[i]).getName());
            values.put(MediaStore.Video.Media.MIME_TYPE, mimeTypes[i]);
            Uri uri = context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }
}
