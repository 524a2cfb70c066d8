package com.torletro.cesar.glrender;

import com.torletro.cesar.param.EffectDefinition;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates render objects and runs their filters' life on the GL thread: setup (init), the
 * per-frame prepare, and release. Each call walks the trees of the given roots, children and post
 * children included.
 */
public final class RenderObjManager {
    /**
     * Objects whose filter was set up and not yet released.
     */
    private final Set<GLRenderObj> setupObjs = new LinkedHashSet<GLRenderObj>();

    public GLRenderObj getRenderObj(EffectDefinition source) {
        return new GLRenderObj(source);
    }

    public void setupRenderObjs(List<GLRenderObj> list, int viewWidth, int viewHeight, boolean async) {
        for (GLRenderObj obj : list) {
            setup(obj, viewWidth, viewHeight, async);
        }
    }

    private void setup(GLRenderObj obj, int viewWidth, int viewHeight, boolean async) {
        if (obj.filter != null && setupObjs.add(obj)) {
            Map<String, Object> args = new HashMap<String, Object>(3);
            args.put("viewWidth", viewWidth);
            args.put("viewHeight", viewHeight);
            args.put("async", async);
            obj.filter.init(args);
        }
        for (GLRenderObj child : obj.children) {
            setup(child, viewWidth, viewHeight, async);
        }
        for (GLRenderObj child : obj.postChildren) {
            setup(child, viewWidth, viewHeight, async);
        }
    }

    /**
     * An object is enabled, and prepared, while timeUs lies in its startTime..endTime; children
     * are prepared as drawing to their parent.
     */
    public void prepareRenderObjs(List<GLRenderObj> list, long timeUs, boolean isFirst, boolean isToParent, int viewWidth, int viewHeight) {
        for (GLRenderObj obj : list) {
            prepare(obj, timeUs, isFirst, isToParent, viewWidth, viewHeight);
        }
    }

    private void prepare(GLRenderObj obj, long timeUs, boolean isFirst, boolean isToParent, int viewWidth, int viewHeight) {
        obj.enabled = obj.filter != null && timeUs >= obj.startTime && timeUs <= obj.endTime;
        if (obj.enabled) {
            obj.prepare(obj.startTime, obj.endTime, timeUs, viewWidth, viewHeight, isFirst, isToParent);
        }
        for (GLRenderObj child : obj.children) {
            prepare(child, timeUs, isFirst, true, viewWidth, viewHeight);
        }
        for (GLRenderObj child : obj.postChildren) {
            prepare(child, timeUs, isFirst, isToParent, viewWidth, viewHeight);
        }
    }

    public void releaseRenderObjs(List<GLRenderObj> list) {
        for (GLRenderObj obj : list) {
            releaseTree(obj);
        }
    }

    private void releaseTree(GLRenderObj obj) {
        if (setupObjs.remove(obj)) {
            obj.filter.release();
        }
        for (GLRenderObj child : obj.children) {
            releaseTree(child);
        }
        for (GLRenderObj child : obj.postChildren) {
            releaseTree(child);
        }
    }

    /**
     * Releases every filter still set up.
     */
    public void release() {
        for (GLRenderObj obj : setupObjs) {
            obj.filter.release();
        }
        setupObjs.clear();
    }
}
