package com.torletro.cesar.glrender;

import com.torletro.cesar.param.FrameSource;
import com.torletro.cesar.param.FrameTexture;

/**
 * Task that calls FrameSource.setupTexture for one texture when it runs.
 */
public final class GLRenderer$1 implements Runnable {
    final GLRenderer val$renderer;
    final FrameTexture val$texture;

    public GLRenderer$1(GLRenderer p1, FrameTexture p2) {
        val$renderer = p1;
        val$texture = p2;
    }

    @Override
    public final void run() {
        GLRenderer.trace();
        FrameSource.setupTexture(val$texture);
    }
}
