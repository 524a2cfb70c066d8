package com.torletro.cesar.glrender;

import com.torletro.cesar.media.particle.LayerData;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FrameTexture;
import com.torletro.cesar.renderengine.RenderObjListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link GLRenderObj} object maps several <code>FrameTexture</code>s
 * through its filter. If a <code>GLRenderObj</code>'s inputs
 * are some other <code>GLRenderObj</code>'s outputs, the <code>GLRenderObj</code> 
 * is called a parent of these <code>GLRenderObj</code>s.
 * A <code>GLRenderObj</code> has at most one parent and can have multiple children.
 */
public class GLRenderObj {

    /**
     * <p><code>RENDER_TO_FBO</code>: The <code>GLRenderObj</code> will render to a FrameBufferObject.</p>
     * <p><code>RENDER_TO_SCREEN</code>: The <code>GLRenderObj</code> will render to screen,
     *                                  This renderTarget is default setting.</p>
     * <p><code>RENDER_TO_PARENT</code>: The <code>GLRenderObj</code> will render to parent,
     *                                  if parent is <code>RENDER_TO_PARENT</code>, renderer will consider parent of parent, and so on..</p>
     */
    public static enum RenderTarget {
        RENDER_TO_FBO,
        RENDER_TO_SCREEN,
        RENDER_TO_PARENT;
    }
    
    public final EffectDefinition source;
    public final GLFilter filter;
    public RenderTarget renderTarget = RenderTarget.RENDER_TO_SCREEN;
    public long startTime = 0, endTime = Long.MAX_VALUE;
    /**
     * Only a disabled object is skipped when drawing, and its parent binds its first enabled
     * descendant instead. drawn is reset after every frame.
     */
    boolean enabled = true, drawn = false;
    private float progressStart = 0, progressEnd = 1;
    final ArrayList<GLRenderObj> children = new ArrayList<GLRenderObj>();
    final ArrayList<GLRenderObj> postChildren = new ArrayList<GLRenderObj>();
    public final ArrayList<FrameTexture> inputs = new ArrayList<FrameTexture>();
    GLRenderObj parent = null;
    protected RenderObjListener renderListener = null;

    public GLRenderObj(EffectDefinition source) {
        this.source = source;
        GLFilter newobj = null;
        
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("mGLFX", this.source);

        // A case-insensitive "ParticleGLFX" name requires source to be a LayerData. Otherwise the
        // cast throws.
        if (source.resourceName.equalsIgnoreCase("ParticleGLFX")) {
            LayerData pdata = (LayerData) source;
            ParticleFilter particle = new ParticleFilter(map, pdata.particleEngine);
            newobj = particle;
        } else {
            if (source.effectClass != null) {
                if (this.source.enabled) {
                    try {
                        Class<?>[] paramClass = new Class<?>[] { Map.class };
                        // effectClass needs a public constructor taking a Map. If construction
                        // throws, the stack trace is printed and a MapFilter is used instead.
                        newobj = (GLFilter) this.source.effectClass.getConstructor(paramClass).newInstance(map);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        newobj = new MapFilter(map);
                    }
                } else {
                    // A disabled source with an effect class gets a MapFilter instead of its own
                    // filter.
                    newobj = new MapFilter(map);
                }
            } else {
                newobj = new EffectBase(map);
            }
        }
        filter = newobj;
    }

    /**
     * @param source Effect
     * @param filter Filter to be operated.
     */
    public GLRenderObj(EffectDefinition source, GLFilter filter) {
        this.source = source;
        this.filter = filter;
    }

    /** Collect inputs from oes and/or frameBuffer.
     * 
     * @param needoes Collect oes input.
     * @param needBuffer Collect frameBufffer input.
     * @return List of inputs.
     */
    final ArrayList<FrameTexture> collectInputs(boolean needoes, boolean needBuffer) {

        ArrayList<FrameTexture> list = new ArrayList<FrameTexture>();
        // The two conditions are exclusive, so each input is added at most once. Passing both
        // flags returns all inputs in their original order.
        for (FrameTexture input : inputs) {

            if (needoes == true) {
                if (!input.isUseFrameBufferTexture()) {
                    list.add(input);
                }
            }

            if (needBuffer == true) {
                if (input.isUseFrameBufferTexture()) {
                    list.add(input);
                }
            }
        }

        return list;
    }

    public final void addChild(GLRenderObj child) {
        if (child != null) {
            // The parent link is overwritten, not checked, and adding the same child twice leaves
            // two entries.
            child.parent = this;
            children.add(child);
        }
    }
    
    public final void addPostChild(GLRenderObj child) {
        if (child != null) {
            child.parent = this;
            // Post children share the parent link but are drawn after the parent's filter, not
            // bound as its inputs.
            postChildren.add(child);
        }
    }

    /**
     * @param progressStart Float start progress between 0-1.
     * @param progressEnd Float end progress between 0-1.
     */
    public final void setProgress(float progressStart, float progressEnd) {
        this.progressStart = progressStart;
        this.progressEnd = progressEnd;
        // Propagates to children only, not to post children.
        for (GLRenderObj child : children) {
            child.setProgress(progressStart, progressEnd);
        }
    }
    
    /**
     * Enable OES input.
     * @param enable boolean
     */
    public final void setOesInput(boolean enable) {
        filter.setIsOESInput(enable);
    }

    /**
     * Passes the render parameters for the given time to the filter.
     */
    public final void prepare(long startTime, long endTime, long timeUs, int viewWidth, int viewHeight, boolean isFirst, boolean isToParent) {
        
        Map<String, Object> renderParam = new HashMap<String, Object>(11);

        renderParam.put("startTime", startTime); renderParam.put("endTime", endTime);
        renderParam.put("timeUs", timeUs);
        renderParam.put("viewWidth", viewWidth); renderParam.put("viewHeight", viewHeight);
        renderParam.put("isFirst", isFirst);    renderParam.put("isToParent", isToParent);
        renderParam.put("progressStart", progressStart); renderParam.put("progressEnd", progressEnd);
        
        if (!inputs.isEmpty()) {
            // Media size comes from the first input only and is omitted when there are no inputs.
            FrameTexture param = inputs.get(0);
            int mediaWidth = param.getVideoWidth(), mediaHeight = param.getVideoHeight();
            
            renderParam.put("mediaWidth", mediaWidth);
            renderParam.put("mediaHeight", mediaHeight);
        }
        
        if (renderListener != null) {
            // Float division. For example, start 0, end 2,000,000 and time 500,000 give 0.25.
            // Equal start and end give NaN or Infinity, not an exception.
            float progress = (float) (timeUs - startTime) / (endTime - startTime);
            renderListener.onPrepare(viewWidth, viewHeight, this, progress);
        }
        
        filter.prepare(renderParam);
    }

    public final void setRenderListener(RenderObjListener aListener) {
        renderListener = aListener;
    }

    private static final String TAG = GLRenderObj.class.getSimpleName();
    
    @Override
    public String toString() {
        return "[GLRenderObj "+hashCode()+", "+source.resourceName+"]";
    }
    
    /**
     * Name under which this object's output is bound in its parent's fboNameList. Siblings sharing
     * a name collapse into one entry holding the last one's texture.
     */
    public String textureName = "u_texture0";
}
