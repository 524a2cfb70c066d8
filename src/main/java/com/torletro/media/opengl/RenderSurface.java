package com.torletro.media.opengl;

/**
 * Render surface used in a render session.
 */
interface RenderSurface {

    Object getSurface();

    int getWidth();

    int getHeight();

    /**
     * Called on the render thread right after the EGL helper is prepared.
     */
    void setup();

    /**
     * Called on the render thread after the EGL helper is released, during shutdown.
     */
    void release();
}
