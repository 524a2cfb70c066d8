package com.torletro.cesar.glrender;

import java.util.List;

public final class GLRenderer$2 implements Runnable {
    final GLRenderer val$renderer;
    final long val$timeUs;
    final List val$list;
    final boolean val$isFirst;
    final boolean val$isToParent;
            
    /**
     * This task always prepares with isFirst true and isToParent false. The render size is read
     * when it runs, not when it is built.
     */
    public GLRenderer$2(GLRenderer p1, List p2, long p3) {
        val$renderer = p1;
        val$list = p2;
        val$timeUs = p3;
        val$isFirst = true;
        val$isToParent = false;
    }

    @Override
    public final void run() {
        long start = System.nanoTime();
        GLRenderer.trace();
        ((GLRenderer)val$renderer).renderObjManager.prepareRenderObjs(val$list, val$timeUs, val$isFirst, val$isToParent, val$renderer.getRenderWidth(), val$renderer.getRenderHeight());
        Object[] arg = {System.nanoTime() - start};
        GLRenderer.trace();
    }
}
