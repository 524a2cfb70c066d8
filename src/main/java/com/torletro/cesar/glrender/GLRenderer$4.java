package com.torletro.cesar.glrender;

import java.util.List;

public final class GLRenderer$4 implements Runnable {
    final GLRenderer val$renderer;
    final List val$list;

    public GLRenderer$4(GLRenderer p1, List p2) {
        val$renderer = p1;
        val$list = p2;
    }

    @Override
    public final void run() {
        GLRenderer.trace();
        // Both steps happen under renderLock, so no frame draws an object between its release and
        // its removal from the list.
        synchronized (((GLRenderer)val$renderer).renderLock) {
            ((GLRenderer)val$renderer).renderObjManager.releaseRenderObjs(val$list);
            for (GLRenderObj listRender : (List<GLRenderObj>) val$list) {
                ((GLRenderer)val$renderer).renderObjs.remove(listRender);
            }
        }
    }
}
