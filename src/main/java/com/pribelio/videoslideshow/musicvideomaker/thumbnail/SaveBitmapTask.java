/*
 * Writes a bitmap to a file, creating any missing parent directories first. It runs as a Runnable
 * on an executor.
 */
package com.pribelio.videoslideshow.musicvideomaker.thumbnail;

import android.graphics.Bitmap;

import com.torletro.util.IoUtil;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Save bitmap to file
 */

final class SaveBitmapTask implements Runnable {

    final File file;
    final Bitmap bitmap;

    SaveBitmapTask(File file, Bitmap bitmap) {
        this.file = file;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        FileOutputStream fos = null;
        try {
            File parent = file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }

            fos = new FileOutputStream(file);
            // Bitmaps with alpha are saved as PNG to keep transparency; all others become JPEG at
            // quality 85. PNG ignores the quality value.
            Bitmap.CompressFormat cf = bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            bitmap.compress(cf, 85, fos);
        } catch (Exception ignored) {
        } finally {
            // Any failure is dropped silently, and the stream is closed either way.
            IoUtil.closeQuietly(fos);
        }
    }
}
