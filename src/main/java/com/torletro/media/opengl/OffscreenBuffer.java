package com.torletro.media.opengl;

import android.opengl.GLES20;

import com.torletro.media.video.TextureDrawer;

/**
 * A frame drawn at a fixed size into a texture, then drawn to the output surface by its
 * textureDrawer. Create, use and release it on the GL thread.
 */
public final class OffscreenBuffer {
    /**
     * The framebuffer with its colour texture.
     */
    public static final class FrameBuffer {
        private final int[] framebuffer = { 0 };
        public final int textureId;

        FrameBuffer(int width, int height) {
            int[] texture = { 0 };
            GLES20.glGenTextures(1, texture, 0);
            textureId = texture[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glGenFramebuffers(1, framebuffer, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        /**
         * Draws into the texture from now on.
         */
        public void bind() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        }

        /**
         * Draws to the output surface again.
         */
        public void unbind() {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }

        void release() {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, new int[] { textureId }, 0);
        }
    }

    public final FrameBuffer frameBuffer;
    /**
     * Created by the renderer on its first frame.
     */
    public TextureDrawer textureDrawer;

    public OffscreenBuffer(int width, int height) {
        frameBuffer = new FrameBuffer(width, height);
    }

    public void release() {
        if (textureDrawer != null) {
            textureDrawer.release();
            textureDrawer = null;
        }
        frameBuffer.release();
    }
}
