package com.torletro.cesar.renderengine;

import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.model.MediaTitle;
import com.torletro.cesar.param.ColorParam;

/**
 * Keeps a title's render object in step with the title each frame: texture i of the object is
 * drawn with its colour param textColor&lt;i&gt;, in the order the title renderer adds them (the
 * alpha-blend set and its shadow copy when alphaBlend is set, then the plain set and its shadow
 * copy).
 */
class TitleRenderListener implements RenderObjListener {
    private final MediaTitle title;
    private final boolean alphaBlend;

    TitleRenderListener(MediaTitle title, boolean alphaBlend) {
        this.title = title;
        this.alphaBlend = alphaBlend;
    }

    @Override
    public void onPrepare(int viewWidth, int viewHeight, GLRenderObj obj, float progress) {
        int count = title.getBitmapCount() * title.getGroupCount() * (alphaBlend ? 2 : 1);
        for (int i = 0; i < count; i++) {
            ColorParam color = (ColorParam) obj.source.getParam("textColor" + i);
            if (color != null) {
                // The title's bitmaps hold its own colours, so each is drawn as it is: opaque
                // white leaves the texture untinted.
                color.alpha[0] = 255;
                color.red[0] = 255;
                color.green[0] = 255;
                color.blue[0] = 255;
            }
        }
    }
}
