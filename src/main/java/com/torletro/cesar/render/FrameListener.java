package com.torletro.cesar.render;

import android.graphics.Bitmap;

/**
 * Receives the frames of a FrameSource, with the size to show them at.
 */
public interface FrameListener {
    void onFrame(Bitmap bitmap, int width, int height);
}
