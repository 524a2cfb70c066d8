package com.torletro.media.opengl;

/**
 * Runs work on a render thread.
 */
public interface RenderExecutor {
    /**
     * Sent by the owner of the render thread; GlRenderThread answers it by preparing EGL and
     * setting up its surface.
     */
    void requestRelease();

    void post(Runnable runnable);
}
