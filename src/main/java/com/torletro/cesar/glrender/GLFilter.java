package com.torletro.cesar.glrender;

import java.util.Map;

/**
 * A filter that draws one effect on the GL thread: init once with the view size, prepare for each
 * frame's time, draw into its output texture or the screen, release at the end.
 */
public interface GLFilter {
    void setIsOESInput(boolean oesInput);

    /**
     * Keys: Integer viewWidth, viewHeight; Boolean async.
     */
    void init(Map<String, Object> args);

    /**
     * Keys: Long startTime, endTime, timeUs; Integer viewWidth, viewHeight, mediaWidth,
     * mediaHeight; Boolean isFirst, isToParent; Float progressStart, progressEnd.
     */
    void prepare(Map<String, Object> args);

    void predrawRenderObj(int viewWidth, int viewHeight);

    /**
     * Keys: Boolean renderToFBO; String[] oesNameList, fboNameList; int[] oesTexIDList,
     * fboTexIDList; float[] projectionMatrix, viewMatrix; String renderMode.
     */
    void drawRenderObj(Map<String, Object> args);

    int getOutFBTexID();

    void release();

    ShapeModifier asShapeModifier();
}
