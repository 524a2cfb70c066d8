package com.torletro.cesar.util;

import android.graphics.BitmapFactory;

import com.torletro.cesar.model.RoiData;

import java.util.Random;

/**
 * Ken Burns regions for photos, in coordinates relative to the image (0..1 on both axes).
 */
public final class RoiUtils {
    private static final Random random = new Random();

    private RoiUtils() {
    }

    /**
     * A random pan and zoom over the photo at effectStr (its file path): one region is the largest
     * one of the movie's aspect (flatRatio = width / height) centred on the photo, the other is
     * that region zoomed to 80% at a random place inside it. The zoom goes in or out at random.
     * Returns null when the photo cannot be read.
     */
    public static RoiData.Region parseRoi(String effectStr, float flatRatio) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(effectStr, options);
        if (options.outWidth <= 0 || options.outHeight <= 0 || flatRatio <= 0f) {
            return null;
        }
        float imageRatio = (float) options.outWidth / options.outHeight;
        float width = Math.min(1f, flatRatio / imageRatio);
        float height = Math.min(1f, imageRatio / flatRatio);
        RoiData.Region.Rect full = new RoiData.Region.Rect((1f - width) / 2f, (1f - height) / 2f,
                (1f + width) / 2f, (1f + height) / 2f);
        float zoomWidth = width * 0.8f;
        float zoomHeight = height * 0.8f;
        float left = full.left + random.nextFloat() * (width - zoomWidth);
        float top = full.top + random.nextFloat() * (height - zoomHeight);
        RoiData.Region.Rect zoom = new RoiData.Region.Rect(left, top, left + zoomWidth, top + zoomHeight);
        return random.nextBoolean() ? new RoiData.Region(full, zoom) : new RoiData.Region(zoom, full);
    }
}
