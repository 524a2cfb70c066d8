package com.torletro.cesar.renderengine;

import com.torletro.cesar.glrender.GLRenderObj;

/**
 * Told each time a render object is prepared for a frame.
 */
public interface RenderObjListener {
    void onPrepare(int viewWidth, int viewHeight, GLRenderObj obj, float progress);
}
