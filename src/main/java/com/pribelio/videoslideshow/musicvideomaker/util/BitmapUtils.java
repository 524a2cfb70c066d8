package com.pribelio.videoslideshow.musicvideomaker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.torletro.util.Size;

/**
 * Reads, scales and rotates images.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** Width and height of the image file; 0 x 0 when it cannot be read. */
    public static Size getImageSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return Size.empty();
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /** Width and height of the drawable image as it is decoded; 0 x 0 when there is none. */
    public static Size getImageSize(int drawableResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(App.getAppResources(), drawableResId, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return Size.empty();
        }
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Decodes the image turned by rotation degrees (clockwise) and scaled to the given height,
     * keeping its ratio. Returns null when the file cannot be decoded.
     */
    public static Bitmap loadImage(String path, int rotation, int height, Bitmap.Config config) {
        Size size = getImageSize(path);
        if (size.width <= 0) {
            return null;
        }
        boolean turned = rotation % 180 != 0;
        int shownHeight = turned ? size.width : size.height;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = config;
        options.inSampleSize = 1;
        while (height > 0 && shownHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        float scale = height > 0 ? (float) height / (turned ? bitmap.getWidth() : bitmap.getHeight()) : 1f;
        matrix.postScale(scale, scale);
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Stretches the width of a video frame to the display aspect ratio (when known, i.e. not
     * 0 x 0) and turns it by orientation degrees clockwise.
     */
    public static Bitmap scaleAndRotate(Bitmap bitmap, Size displaySize, int orientation) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (displaySize.width > 0 && displaySize.height > 0) {
            float ratio = (float) displaySize.width / displaySize.height;
            float scaleX = ratio * bitmap.getHeight() / bitmap.getWidth();
            if (Math.abs(scaleX - 1f) > 0.01f) {
                matrix.postScale(scaleX, 1f);
            }
        }
        matrix.postRotate(orientation);
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    /**
     * Turns the bitmap by degrees clockwise, mirrored left to right first when flip is set.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, int degrees, boolean flip) {
        Matrix matrix = new Matrix();
        if (flip) {
            matrix.postScale(-1f, 1f);
        }
        matrix.postRotate(degrees);
        if (matrix.isIdentity()) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap to width x height; a width or height of 0 follows the other, keeping the
     * ratio.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        if (width <= 0) {
            width = Math.max(1, Math.round((float) height * bitmap.getWidth() / bitmap.getHeight()));
        }
        if (height <= 0) {
            height = Math.max(1, Math.round((float) width * bitmap.getHeight() / bitmap.getWidth()));
        }
        if (width == bitmap.getWidth() && height == bitmap.getHeight()) {
            return bitmap;
        }
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The part of the bitmap inside region, which is first clipped to the bitmap.
     */
    public static Bitmap cropBitmap(Bitmap bitmap, Rect region) {
        Rect clipped = new Rect(region);
        if (!clipped.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight())) {
            return bitmap;
        }
        return Bitmap.createBitmap(bitmap, clipped.left, clipped.top, clipped.width(), clipped.height());
    }
}
