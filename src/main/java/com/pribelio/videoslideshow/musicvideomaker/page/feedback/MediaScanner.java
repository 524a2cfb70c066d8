/*
 * Turns the image behind a content Uri into a PNG file kept in a "FromDrive" folder of the app's
 * external cache, and asks the system media scanner to index each new file. getPngPath names the
 * PNG after the Uri's file name and returns an existing copy without decoding again. Otherwise it
 * decodes the image through MediaStore, writes the PNG and starts the scan. clear empties the same
 * folder, and both go through getFromDriveDir, which creates that folder on demand.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.util.FileUtils;
import com.torletro.util.IoUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class MediaScanner {
    private static final String TAG = MediaScanner.class.getSimpleName();

    private MediaScanner() {
    }

    /**
     * Called on every use, so the folder exists before getPngPath writes into it.
     */
    private static File getFromDriveDir(Context context) {
        File desFile = new File(context.getExternalCacheDir(), "FromDrive");
        if (!desFile.exists()) {
            desFile.mkdirs();
        }
        return desFile;
    }

    static void clear(Context context) {
        FileUtils.clearDirectory(getFromDriveDir(context));
    }

    /**
     * Returns the PNG path for the Uri's file name with its extension swapped, e.g. "photo.jpg"
     * becomes "photo.png". A name with no dot gives just "png". An existing copy is reused.
     * Returns null when the bitmap cannot be read or the PNG cannot be written.
     */
    static String getPngPath(Context context, Uri uri) {
        String pngPath = null;
        String filePath = FileUtils.getFileName(context, uri);
        String pngFileName = filePath.substring(0, filePath.lastIndexOf('.') + 1).concat("png");
        File pngFile = new File(getFromDriveDir(context), pngFileName);
        // The cache is keyed only by file name, so two Uris with the same file name share one PNG.
        if (pngFile.exists()) {
            pngPath = pngFile.getAbsolutePath();
        } else {
            // Does not exist. create from MediaStore and broadcast to scanner
            Bitmap bitmap = null;
            try {
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
            } catch (IOException e) {
                Log.e(TAG, "Cannot getBitmap from uri: " + uri, e);
                return pngPath;
            }

            // A null bitmap creates no file, and the method returns null.
            if (bitmap == null) {
                Log.e(TAG, "Null returned when getBitmap from uri: " + uri);
            } else {
                try {
                    pngFile.createNewFile();
                    FileOutputStream fileOutputStream = new FileOutputStream(pngFile);
                    // PNG is lossless, so compress ignores the quality argument 0.
                    boolean compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 0, fileOutputStream);
                    // The stream is closed before the result check, so it is released on the
                    // failure path too.
                    IoUtil.closeQuietly(fileOutputStream);
                    if (!compressed) {
                        throw new IOException("Cannot compress bitmap to PNG");
                    }
                    // The scan runs asynchronously with no callback, and the path is returned
                    // without waiting for it.
                    MediaScannerConnection.scanFile(
                            context,
                            new String[]{pngFile.getAbsolutePath()},
                            new String[]{"image/png"},
                            null
                    );
                } catch (IOException e) {
                    Log.e(TAG, "Cannot create new file: " + pngFile.getAbsolutePath() + " from uri: " + uri, e);
                    // Removes a partial file; otherwise the exists check above would hand it out
                    // on the next call.
                    pngFile.delete();
                    return pngPath;
                }
                pngPath = pngFile.getAbsolutePath();
            }
        }
        return pngPath;
    }
}
