package com.torletro.cesar.media.particle;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * An image of a particle template (a particle image or an emitter mask), decoded from its file
 * when first needed and scaled down to at most textureSize on its longer side.
 */
public final class ImageResource {
    final String name;
    /**
     * Resolved by the engine when the image is registered; null when there is no such file.
     */
    String path;
    private final int textureSize;
    private Bitmap bitmap;
    private boolean decoded;

    public ImageResource(String path, int textureSize) {
        this.name = path;
        this.path = path;
        this.textureSize = textureSize;
    }

    /**
     * Decodes the image on the first call; null when it cannot be read.
     */
    public synchronized Bitmap awaitBitmap() {
        if (!decoded && path != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > textureSize) {
                options.inSampleSize *= 2;
            }
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        decoded = true;
        return bitmap;
    }

    public synchronized void recycle() {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        decoded = false;
    }
}
