/*
 * Draws every shape in the effect's shape list with one shader program. For each draw it sets the
 * projection and view matrix uniforms, plus a per-shape color uniform taken from the params
 * "textColor0", "textColor1", and so on. initHandler must run before drawing: it builds bindings
 * once from DEFAULT-mode params and splits those keyed with "texture" from the rest.
 * releaseParameterHandler frees all bindings so setup can run again. drawRenderObj pairs the i-th
 * texture binding with the i-th shape. prepare does nothing.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.param.ColorParam;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.ProgramHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColorMultiply extends EffectBase {

    /**
     * Holds the texture-keyed bindings in the order getParamNames returned them, and drawRenderObj
     * uses them one per shape in that same order.
     */
    private final List<ProgramHandler> mGLSLHandlers = new ArrayList<>();
    /**
     * Holds the other DEFAULT-mode bindings, which are prepared and released but never bound in
     * drawRenderObj.
     */
    private final List<ProgramHandler> mOtherHandlers = new ArrayList<>();

    public ColorMultiply(Map<String, Object> obj) {
        super(obj);
    }

    public void prepare(Map<String, Object> obj){
    }

    /**
     * Runs once: a non-empty handler set means setup is already done. Only DEFAULT-mode params get
     * bindings, and those whose key contains "texture" are kept for drawing.
     */
    protected void initHandler(boolean useVBOFlag) {
        if (!mHandlerMap.isEmpty() || !mGLSLHandlers.isEmpty() || !mOtherHandlers.isEmpty()) {
            debugLog("initHandler: already init");
            return;
        }
        debugLog("initHandler:");
        for (String key : mGLFX.getParamNames()) {
            debugLog("initHandler: key=" + key);
            Param param = mGLFX.getParam(key);
            if (param.getMode() == Param.ParamMode.DEFAULT) {
                ProgramHandler handler = param.createBinding();
                if (handler != null) {
                    handler.prepare(useVBOFlag);
                    if (key.contains("texture")) { mGLSLHandlers.add(handler);}
                    else { mOtherHandlers.add(handler);}
                }
            }
        }
    }

    /**
     * Releases and empties all handler sets, so the next initHandler call builds them again.
     */
    protected void releaseParameterHandler(){
        for (ProgramHandler handler : mHandlerMap.keySet()) {
            handler.release();
        }
        mHandlerMap.clear();
        for (ProgramHandler handler : mGLSLHandlers){
            handler.release();
        }
        mGLSLHandlers.clear();
        for (ProgramHandler handler : mOtherHandlers){
            handler.release();
        }
        mOtherHandlers.clear();
    }
    /*
    * Update color to the specified shader paramter and draw shape using program shader
    * */
    public void drawRenderObj(Map<String, Object> obj){
        // All four map keys must be present. A missing renderToFBO fails the boolean unboxing, and
        // a missing renderMode fails at the equals calls below.
        boolean mAsyncPrepare = (boolean) obj.get("renderToFBO");
        float[] mPMatrix = (float[]) obj.get("projectionMatrix");
        float[] mVMatrix = (float[]) obj.get("viewMatrix");
        String mRenderMode = (String) obj.get("renderMode");
        int pHandle, vHandle, pColorHandle;
        // A program id of -1 makes the method return before any framebuffer or GL state is
        // changed.
        if (mProgramObject == -1) {
            return;
        }

        if (mRenderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString()))
        {
            bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
        else if (mRenderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString()))
        {
                bindPrimaryFramebuffer();
                GLLog.checkGlError("glBindFramebuffer:" + 0);
        }

        GLLog.resetActiveTexture(0);
        GLES20.glUseProgram(mProgramObject);
        GLLog.checkGlError("glUseProgram: obj.getProgramObject=%d", mProgramObject);

        pHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(pHandle, 1, false, mPMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");

        vHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(vHandle, 1, false, mVMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");

        // The location is looked up once and reused for every shape in the loop.
        pColorHandle = GLES20.glGetUniformLocation(mProgramObject, "u_textColor");
        Iterator<ProgramHandler> handlerSets = mGLSLHandlers.iterator();
        // Shape i takes the next texture handler and the param "textColor" + i. So there must be
        // at least as many texture handlers as shapes, and a ColorParam for each index; otherwise
        // next() or the cast throws.
        for (int i = 0; i < mGLShapeList.size(); i++) {
            ProgramHandler handler = handlerSets.next();
            handler.bindUniform(mProgramObject);
            ColorParam color = (ColorParam)mGLFX.getParam("textColor" + i);
            // Each channel is stored as 0 to 255 and scaled to 0 to 1, and only index 0 of each
            // array is read. For example, red 255, green 128, blue 0, alpha 255 gives (1.0, about
            // 0.502, 0.0, 1.0).
            GLES20.glUniform4f(pColorHandle,   color.red[0]/255.0f, color.green[0]/255.0f, color.blue[0]/255.0f, color.alpha[0]/255.0f);
            mGLShapeList.get(i).draw(mProgramObject, mAsyncPrepare);
            GLLog.resetActiveTexture(0);
            GLLog.checkGlError("draw shape:");
        }
        GLES20.glFlush();
    }
}
