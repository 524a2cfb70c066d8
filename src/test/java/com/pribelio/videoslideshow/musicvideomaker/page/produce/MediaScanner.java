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
import java.net.URLConnection;

/**
 * Test media scanner: on top of Robolectric's, which only records the paths, adds the MediaStore
 * row of each scanned file that exists and is a video, a picture or a sound (its name and type,
 * the type guessed from the name where none is given; Robolectric's media provider takes no path)
 * and tells the listener of it, with no Uri for another file, as the platform's scanner does.
 */
@Implements(MediaScannerConnection.class)
public class MediaScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        for (int i = 0; i < paths.length; i++) {
            File file = new File(paths[i]);
            String mime = mimeTypes != null ? mimeTypes[i] : URLConnection.guessContentTypeFromName(file.getName());
            Uri collection = !file.isFile() || mime == null ? null
                    : mime.startsWith("video/") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : mime.startsWith("image/") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    : mime.startsWith("audio/") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
            Uri uri = null;
            if (collection != null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                uri = context.getContentResolver().insert(collection, values);
            }
            if (callback != null) {
                callback.onScanCompleted(paths[i], uri);
            }
        }
    }
}
