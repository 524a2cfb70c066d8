/*
 * blurImage records a new BlurTask as the latest for the target view and runs the blur on a shared
 * cached thread pool. It then posts the result to the main thread, which shows it only if that
 * task is still the latest for the target. The worker takes the source view's BitmapDrawable,
 * scales it by the task's scale and copies it into a mutable bitmap. A two-pass stack blur
 * follows: a horizontal pass into separate red, green and blue arrays, then a vertical pass that
 * writes back into the pixel array and keeps each pixel's alpha. Views are held only weakly.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Blurs the image shown by one view on a worker thread and shows the result in another view.
 */
public final class ImageBlurHelper
{
    // The most recent task started for each target; only that task may update the target.
    private static final Map<ImageView, BlurTask> latestTasks =
            Collections.synchronizedMap(new WeakHashMap<ImageView, BlurTask>());
    /**
     * Does nothing when either view is null. A second call for the same target before an earlier
     * blur finishes causes the earlier result to be dropped.
     */
    public static void blurImage(ImageView sourceView, ImageView targetView) {
        if (sourceView != null) {
            if (targetView == null) {
                return;
            }

            // Scale and radius come from the BlurTask constructor: 0.2 and 4.
            final BlurTask blurTask = new BlurTask(sourceView, targetView);
            // Registered before the work is queued, so a newer call replaces this entry and the
            // posted check sees the replacement.
            latestTasks.put(targetView, blurTask);

            BlurTask.executor.execute(new Runnable() {
                @Override
                public final void run() {
                    // A source view collected since the call gives a null result, which is still
                    // posted and clears the target's image.
                    final ImageView imageView = blurTask.source.get();
                    float scale = blurTask.scale;
                    int radius = blurTask.radius;
                    Bitmap bitmap;
                    if (imageView == null) {
                        bitmap = null;
                    } else {
                        final Drawable drawable = imageView.getDrawable();
                        // Only a BitmapDrawable can be blurred; any other drawable, or none, leads
                        // to a null result.
                        if (drawable instanceof BitmapDrawable) {
                            final Bitmap original = ((BitmapDrawable) drawable).getBitmap();
                            if (original == null) {
                                bitmap = null;
                            } else {
                                System.currentTimeMillis();
                                // Example: a 500x300 bitmap at scale 0.2 becomes 100x60. A side of
                                // 2 px rounds to 0 and yields null, while 3 px rounds to 1.
                                final int scaledWidth = Math.round(original.getWidth() * scale);
                                final int scaledHeight = Math.round(scale * original.getHeight());
                                if (scaledWidth > 0 && scaledHeight > 0) {
                                    Bitmap scaled = Bitmap.createScaledBitmap(original, scaledWidth, scaledHeight, false);
                                    // setPixels needs a mutable bitmap, and createScaledBitmap can
                                    // return its input when the size is unchanged, so blurring the
                                    // copy leaves the source view's bitmap untouched.
                                    bitmap = scaled.copy(scaled.getConfig(), true);
                                    // A radius of 0 or less gives null rather than the unblurred
                                    // copy.
                                    if (radius <= 0) {
                                        bitmap = null;
                                    } else {
                                        // Stack blur over the downscaled copy
                                        int width = bitmap.getWidth();
                                        int height = bitmap.getHeight();
                                        // ARGB ints stored row by row; pixel (x, y) is at
                                        // y*width+x.
                                        int[] pixels = new int[width * height];
                                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                                        int widthMax = width - 1;
                                        int heightMax = height - 1;
                                        int pixelCount = width * height;
                                        // Window length; with radius 4 the window spans 9 pixels.
                                        final int divisor = radius + radius + 1;
                                        int[] red = new int[pixelCount];
                                        int[] green = new int[pixelCount];
                                        int[] blue = new int[pixelCount];
                                        int[] offsets = new int[Math.max(width, height)];
                                        // This equals radius+1. With triangular weights
                                        // 1..radius+1..1 the weights add up to its square, e.g.
                                        // 1+2+3+4+5+4+3+2+1 = 25 for radius 4.
                                        int divSum = divisor + 1 >> 1;
                                        int divSumSquared = divSum * divSum;
                                        // Lookup table used instead of division. The index is a
                                        // weighted channel sum, at most 255*25 = 6375 for radius
                                        // 4, which fits in 25*256 = 6400 entries; each entry holds
                                        // that sum divided by 25.
                                        int[] divideTable = new int[divSumSquared * 256];
                                        for (int j = 0; j < divSumSquared * 256; ++j) {
                                            divideTable[j] = j / divSumSquared;
                                        }
                                        // Ring buffer of the window's pixels, one {r, g, b} row
                                        // per slot.
                                        int[][] stack = (int[][]) Array.newInstance(Integer.TYPE, new int[] { divisor, 3 });
                                        final int radiusPlusOne = radius + 1;
                                        int rowStart = 0;
                                        // index advances through every pixel in row order for the
                                        // whole horizontal pass; rowStart is the first index of
                                        // the current row.
                                        int index = 0;

                                        // Horizontal pass
                                        for (int y = 0; y < height; ++y) {
                                            int rInSum = 0;
                                            int gInSum = 0;
                                            int bInSum = 0;
                                            int rOutSum = 0;
                                            int gOutSum = 0;
                                            int bOutSum = 0;
                                            int rSum = 0;
                                            int gSum = 0;
                                            int bSum = 0;
                                            // Fills the window centred on x = 0. Positions left of
                                            // the row clamp to its first pixel and positions past
                                            // the end clamp to its last, so edge pixels repeat.
                                            // Weights fall from radius+1 at the centre to 1 at the
                                            // ends. The centre and left half go into the out-sums
                                            // and the right half into the in-sums.
                                            for (int i = -radius; i <= radius; ++i) {
                                                final int pixel = pixels[Math.min(widthMax, Math.max(i, 0)) + index];
                                                final int[] entry = stack[i + radius];
                                                entry[0] = ((0xFF0000 & pixel) >> 16);
                                                entry[1] = ((0xFF00 & pixel) >> 8);
                                                entry[2] = (pixel & 0xFF);
                                                final int weight = radiusPlusOne - Math.abs(i);
                                                rSum += entry[0] * weight;
                                                gSum += entry[1] * weight;
                                                bSum += entry[2] * weight;
                                                if (i > 0) {
                                                    rInSum += entry[0];
                                                    gInSum += entry[1];
                                                    bInSum += entry[2];
                                                }
                                                else {
                                                    rOutSum += entry[0];
                                                    gOutSum += entry[1];
                                                    bOutSum += entry[2];
                                                }
                                            }
                                            // The window's centre pixel sits in ring slot radius.
                                            int stackPointer = radius;
                                            for (int x = 0; x < width; ++x) {
                                                // Stores the blurred channels for pixel x before the
                                                // window slides one step right.
                                                red[index] = divideTable[rSum];
                                                green[index] = divideTable[gSum];
                                                blue[index] = divideTable[bSum];
                                                // Subtracting the out-sum lowers the weight of the
                                                // centre and every left-half pixel by one; the
                                                // leftmost pixel then leaves the out-sum and its
                                                // slot is reused for the incoming pixel.
                                                rSum -= rOutSum;
                                                gSum -= gOutSum;
                                                bSum -= bOutSum;
                                                // This slot holds the leftmost pixel of the window;
                                                // adding divisor keeps the left side of %
                                                // non-negative.
                                                final int[] entry = stack[(stackPointer - radius + divisor) % divisor];
                                                rOutSum -= entry[0];
                                                gOutSum -= entry[1];
                                                bOutSum -= entry[2];
                                                if (y == 0) {
                                                    // The incoming column x+radius+1, clamped to the
                                                    // last column, is the same in every row, so it is
                                                    // computed once on the first row and reused.
                                                    offsets[x] = Math.min(x + radius + 1, widthMax);
                                                }
                                                // The incoming pixel is found by its column within
                                                // the current row, hence rowStart rather than index.
                                                final int pixel = pixels[offsets[x] + rowStart];
                                                entry[0] = ((0xFF0000 & pixel) >> 16);
                                                entry[1] = ((0xFF00 & pixel) >> 8);
                                                entry[2] = (pixel & 0xFF);
                                                rInSum += entry[0];
                                                gInSum += entry[1];
                                                bInSum += entry[2];
                                                // Adding the in-sum raises the weight of every
                                                // right-half pixel by one, including the one just
                                                // added.
                                                rSum += rInSum;
                                                gSum += gInSum;
                                                bSum += bInSum;
                                                // The pixel in the next slot becomes the centre, so
                                                // it moves from the in-sums to the out-sums.
                                                stackPointer = (stackPointer + 1) % divisor;
                                                final int[] next = stack[stackPointer];
                                                rOutSum += next[0];
                                                gOutSum += next[1];
                                                bOutSum += next[2];
                                                rInSum -= next[0];
                                                gInSum -= next[1];
                                                bInSum -= next[2];
                                                ++index;
                                            }
                                            rowStart += width;
                                        }

                                        // Vertical pass
                                        for (int x = 0; x < width; ++x) {
                                            int rInSum = 0;
                                            int gInSum = 0;
                                            int bInSum = 0;
                                            int rOutSum = 0;
                                            int gOutSum = 0;
                                            int bOutSum = 0;
                                            int rSum = 0;
                                            int gSum = 0;
                                            int bSum = 0;
                                            // Starts radius rows above the top; negative offsets
                                            // clamp to row 0 below, so the top row repeats.
                                            int rowOffset = -radius * width;
                                            for (int i = -radius; i <= radius; ++i) {
                                                final int source = Math.max(0, rowOffset) + x;
                                                final int[] entry = stack[i + radius];
                                                entry[0] = red[source];
                                                entry[1] = green[source];
                                                entry[2] = blue[source];
                                                final int weight = radiusPlusOne - Math.abs(i);
                                                rSum += red[source] * weight;
                                                gSum += green[source] * weight;
                                                bSum += blue[source] * weight;
                                                if (i > 0) {
                                                    rInSum += entry[0];
                                                    gInSum += entry[1];
                                                    bInSum += entry[2];
                                                }
                                                else {
                                                    rOutSum += entry[0];
                                                    gOutSum += entry[1];
                                                    bOutSum += entry[2];
                                                }
                                                // Stops advancing at the last row so short images
                                                // repeat their bottom row. With height 3, for
                                                // example, the offset reaches row 2 at i = 2 and
                                                // stays there for i = 3 and 4.
                                                if (i < heightMax) {
                                                    rowOffset += width;
                                                }
                                            }
                                            int position = x;
                                            int stackPointer = radius;
                                            for (int y = 0; y < height; ++y) {
                                                // Keeps the original alpha byte and writes the
                                                // blurred red, green and blue, so transparency
                                                // itself is not blurred.
                                                pixels[position] = ((pixels[position] & 0xFF000000) | divideTable[rSum] << 16 | divideTable[gSum] << 8 | divideTable[bSum]);
                                                rSum -= rOutSum;
                                                gSum -= gOutSum;
                                                bSum -= bOutSum;
                                                final int[] entry = stack[(stackPointer - radius + divisor) % divisor];
                                                rOutSum -= entry[0];
                                                gOutSum -= entry[1];
                                                bOutSum -= entry[2];
                                                if (x == 0) {
                                                    // Incoming row y+radius+1, clamped to the last row
                                                    // and stored already multiplied by width; computed
                                                    // on the first column and reused by the rest.
                                                    offsets[y] = Math.min(y + radiusPlusOne, heightMax) * width;
                                                }
                                                final int source = offsets[y] + x;
                                                entry[0] = red[source];
                                                entry[1] = green[source];
                                                entry[2] = blue[source];
                                                rInSum += entry[0];
                                                gInSum += entry[1];
                                                bInSum += entry[2];
                                                rSum += rInSum;
                                                gSum += gInSum;
                                                bSum += bInSum;
                                                stackPointer = (stackPointer + 1) % divisor;
                                                final int[] next = stack[stackPointer];
                                                rOutSum += next[0];
                                                gOutSum += next[1];
                                                bOutSum += next[2];
                                                rInSum -= next[0];
                                                gInSum -= next[1];
                                                bInSum -= next[2];
                                                position += width;
                                            }
                                        }
                                        // The mutable copy now holds the blurred pixels and is the
                                        // result that gets posted.
                                        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
                                        System.currentTimeMillis();
                                    }
                                } else {
                                    bitmap = null;
                                }
                            }
                        } else {
                            bitmap = null;
                        }
                    }
                    final Bitmap result = bitmap;
                    // Views may only be changed on the UI thread, so the update is posted to the
                    // main looper; a null result clears the target's image.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public final void run() {
                            // A target collected before the post runs is skipped.
                            final ImageView view = blurTask.target.get();
                            if (view == null) {
                                return;
                            }
                            // A newer blur was started for this target; its result wins.
                            if (latestTasks.get(view) != blurTask) {
                                return;
                            }
                            view.setImageBitmap(result);
                        }
                    });
                }
            });
        }
    }

    public static final class BlurTask {
        /**
         * Cached pool: idle threads are reused and new ones are started as needed, so concurrent
         * calls blur in parallel with no fixed limit.
         */
        static ExecutorService executor;
        float scale;
        int radius;
        /**
         * Weak so that a pending blur doesn't keep either view alive.
         */
        WeakReference<ImageView> source;
        WeakReference<ImageView> target;

        static {
            executor = Executors.newCachedThreadPool();
        }

        /**
         * The 1.0 scale and zero radius set first are overwritten below, so every task blurs at
         * scale 0.2 with radius 4.
         */
        public BlurTask(final ImageView sourceView, final ImageView targetView) {
            super();
            this.scale = 1.0f;
            this.radius = 0;
            this.source = new WeakReference<ImageView>(sourceView);
            this.target = new WeakReference<ImageView>(targetView);
            this.scale = 0.2f;
            this.radius = 4;
        }
    }
}
