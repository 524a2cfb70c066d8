package com.torletro.cesar.param;

import com.torletro.cesar.glrender.GLRenderTag;

/**
 * What a GLRenderer draws from: the source of the frames of its input textures. The renderer
 * drains update() before its first frame and, when it renders on demand, draws each time update()
 * reports a new frame.
 */
public abstract class FrameSource implements GLRenderTag {
    /**
     * True once the source needs no draining before the first frame.
     */
    public boolean ready;

    /**
     * Takes in what arrived since the last call.
     *
     * @return true when there is a new frame to draw
     */
    public abstract boolean update();

    public abstract void release();

    /**
     * Creates a decoder texture's Surface; runs on the GL thread, where its SurfaceTexture attaches
     * to the texture. Pixel textures are filled from buffers and have no Surface.
     */
    public static void setupTexture(FrameTexture texture) {
        if (!(texture instanceof PixelFrameTexture)) {
            texture.getSurface();
        }
    }
}
