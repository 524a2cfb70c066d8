package com.torletro.media.opengl;

/**
 * Render surface used in a render session.
 */
public abstract class BaseRenderSurface implements RenderSurface {
    /**
     * Settings for creating the EGL context and surface. Width and height are fixed at
     * construction.
     */
    public static final class ConfigSpec {
        public String tag = "";

        int clientVersion = 2;
        int[] attribs = defaultAttribs;

        final Object sharedContext = null;

        final int width, height;

        public ConfigSpec(final int width, final int height) {
            this.width = width;
            this.height = height;
        }

        /**
         * Key/value pairs for EGL config selection, closed by the EGL_NONE terminator. Any new
         * pair must go before it.
         */
        final static int defaultAttribs[] = {
                12320, 32, // EGL_BUFFER_SIZE

                12321, 8, // EGL_ALPHA_SIZE
                12322, 8, // EGL_BLUE_SIZE
                12323, 8, // EGL_GREEN_SIZE
                12324, 8, // EGL_RED_SIZE

                12352, 4, // EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT
                12610, 1, // EGL_RECORDABLE_ANDROID, EGL_TRUE

                12339, 4, // EGL_SURFACE_TYPE, EGL_WINDOW_BIT
                12344, // EGL_NONE
        };
    }
}
