package com.torletro.media.video;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Texture filled from decoded frame buffers. A buffer handed in on any thread is uploaded on the
 * GL thread when the texture is next asked for: RGBA when it holds four bytes a pixel, else its
 * first plane (the luma of YUV formats) as a grey picture.
 */
public final class FrameBufferRenderer {
    private final int width;
    private final int height;
    private final int[] texture = { 0 };
    private ByteBuffer pending;

    public static final class Builder {
        private final int width;
        private final int height;
        public int colorFormat;
        public boolean renderToTexture;
        public boolean useFrameBuffer;

        Builder(int width, int height, int colorFormat) {
            this.width = width;
            this.height = height;
            this.colorFormat = colorFormat;
        }

        public FrameBufferRenderer build() {
            return new FrameBufferRenderer(width, height);
        }
    }

    public static Builder builder(int width, int height, int colorFormat) {
        return new Builder(width, height, colorFormat);
    }

    private FrameBufferRenderer(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public synchronized void setBuffer(ByteBuffer buffer) {
        pending = buffer;
    }

    /**
     * The texture, with the last buffer uploaded; call on the GL thread.
     */
    public synchronized int getTextureId() {
        if (texture[0] == 0) {
            GLES20.glGenTextures(1, texture, 0);
        }
        if (pending != null) {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            pending.position(0);
            boolean rgba = pending.remaining() >= width * height * 4;
            int format = rgba ? GLES20.GL_RGBA : GLES20.GL_LUMINANCE;
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, pending);
            pending = null;
        }
        return texture[0];
    }

    /**
     * Deletes the texture; keepBuffer keeps a buffer not yet uploaded.
     */
    public synchronized void release(boolean keepBuffer) {
        if (texture[0] != 0) {
            GLES20.glDeleteTextures(1, texture, 0);
            texture[0] = 0;
        }
        if (!keepBuffer) {
            pending = null;
        }
    }
}
