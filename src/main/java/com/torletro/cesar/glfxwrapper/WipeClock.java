/*
 * Draws the shape list with a RotatedPlane bounded by the crop parameters. drawRenderObj binds the
 * output target and activates the program, then has each handler in mHandlerMap upload its
 * uniforms. It attaches the OES and 2D textures, uploads the caller's projection and view matrices
 * plus the aspect ratio u_Ratio, and draws each shape.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.GLShape;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.ProgramHandler;

import java.util.Map;
import java.util.Set;

public class WipeClock extends EffectBase {

    public WipeClock(Map<String, Object> fxMap) {
        super(fxMap);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
    }

    @Override
    public void drawRenderObj(Map<String, Object> fxMap) {
        boolean renderToFBO = (boolean) fxMap.get("renderToFBO");
        String[] oesNameList = (String[]) fxMap.get("oesNameList");
        int[] oesTexIDList = (int[]) fxMap.get("oesTexIDList");
        String[] fboNameList = (String[]) fxMap.get("fboNameList");
        int[] fboTexIDList = (int[]) fxMap.get("fboTexIDList");
        float[] projectionMatrix = (float[]) fxMap.get("projectionMatrix");
        float[] viewMatrix = (float[]) fxMap.get("viewMatrix");
        String renderMode = (String) fxMap.get("renderMode");

        // Skips all drawing while mProgramObject is -1.
        if (this.mProgramObject != -1) {
            // Bind FBO
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                // Only the FBO path clears to opaque black; screen rendering binds the primary
                // framebuffer without clearing it.
                bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLLog.checkGlError("glBindFramebuffer:0");
            }
            GLLog.resetActiveTexture(0);
            GLES20.glUseProgram(this.mProgramObject);
            GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + this.mProgramObject);

            // Set handlers to shader
            Set<ProgramHandler> handlers = mHandlerMap.keySet();
            for (ProgramHandler handler : handlers) {
                handler.bindUniform(this.mProgramObject);
                GLLog.checkGlError("Handler doWork");
            }

            // Attach OES Texture
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                // Names and IDs pair by index; the loop stops at the shorter list.
                attachOESTex(this.mProgramObject, oesNameList[i], oesTexIDList[i]);
            }

            // Attach 2D Texture
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(this.mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
            int mProjectMatrixID = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            // Projection and view come from fxMap rather than from matrices kept in this class.
            GLES20.glUniformMatrix4fv(mProjectMatrixID, 1, false, projectionMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");
            // Attach View Matrix
            int mViewMatrixID = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(mViewMatrixID, 1, false, viewMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");

            // Width over height as a float, for example 1920/1080 ≈ 1.778.
            float ratio = (float) mViewWidth / mViewHeight;
            GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "u_Ratio"), ratio);

            // Render shape list
            for (GLShape shape : mGLShapeList) {
                // Each shape draws with the program bound and the uniforms set above, and it is
                // passed renderToFBO.
                shape.draw(mProgramObject, renderToFBO);
                GLLog.checkGlError("draw shape:");
            }
        }
    }
}
