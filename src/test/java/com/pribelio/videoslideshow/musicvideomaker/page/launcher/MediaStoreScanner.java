package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.net.URLConnection;

/**
 * Test shadow of the media scan: on top of Robolectric's, which only records the paths, it adds
 * the row of each scanned picture or video that exists (path, name, type, size; a video's
 * duration) to the media store that the test has (MediaStoreProvider, or Robolectric's own) and
 * reports the row's Uri, none for another file, from a background thread, as the platform's scan
 * does. The type is the given one, else the file name's. The picture's size comes from the file, a video's
 * from the metadata registered with MediaMetadataRetriever's shadow.
 */
@Implements(MediaScannerConnection.class)
public class MediaStoreScanner extends ShadowMediaScannerConnection {
    @Implementation
    protected static void scanFile(final Context context, final String[] paths, final String[] mimeTypes,
                                   final MediaScannerConnection.OnScanCompletedListener callback) {
        ShadowMediaScannerConnection.scanFile(context, paths, mimeTypes, callback);
        new Thread(() -> {
            for (int i = 0; i < paths.length; i++) {
                File file = new File(paths[i]);
                String mime = mimeTypes != null && mimeTypes[i] != null ? mimeTypes[i]
                        : paths[i].endsWith(".mp4") ? "video/mp4" : URLConnection.guessContentTypeFromName(file.getName());
                Uri uri = null;
                if (file.isFile() && mime != null && (mime.startsWith("video/") || mime.startsWith("image/"))) {
                    ContentValues row = new ContentValues();
                    row.put(MediaStore.MediaColumns.DATA, paths[i]);
                    row.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
                    row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    Uri table;
                    if (mime.startsWith("video/")) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(paths[i]);
                            row.put(MediaStore.MediaColumns.WIDTH, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                            row.put(MediaStore.MediaColumns.HEIGHT, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                            row.put(MediaStore.MediaColumns.DURATION, retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                        } catch (RuntimeException e) {
                            // no metadata registered for it
                        }
                        table = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                    } else {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(paths[i], bounds);
                        row.put(MediaStore.MediaColumns.WIDTH, bounds.outWidth);
                        row.put(MediaStore.MediaColumns.HEIGHT, bounds.outHeight);
                        table = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    }
                    try {
                        uri = context.getContentResolver().insert(table, row);
                    } catch (IllegalArgumentException e) {
                        // Robolectric's own media store takes no path, as Android's from 10 on.
                        row.remove(MediaStore.MediaColumns.DATA);
                        uri = context.getContentResolver().insert(table, row);
                    }
                }
                if (callback != null) {
                    callback.onScanCompleted(paths[i], uri);
                }
            }
        }).start();
    }
}
