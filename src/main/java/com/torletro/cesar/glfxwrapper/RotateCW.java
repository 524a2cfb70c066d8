/*
 * Draws two planes over the same crop rectangle with one shader program: the first as it is, the
 * second rotated about the view axis and optionally scaled. init stores the view aspect ratio.
 * prepare turns the current time into a percentage and rebuilds the second plane's matrix from it.
 * drawRenderObj binds the target, uniforms and textures, then draws both planes and tells the
 * shader which plane is drawn through u_TxIndex. init must run before prepare, and prepare before
 * drawing, for the matrix to match the current frame.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.BooleanParam;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.ProgramHandler;

import java.util.Map;

public class RotateCW extends EffectBase {
    /**
     * Reused every frame rather than reallocated; prepare resets it to identity before building
     * the new transform.
     */
    protected float[] mTransformMatrix = new float[16];
    /**
     * View width over height, computed in float, so 1920x1080 gives about 1.78 rather than the
     * integer 1.
     */
    private float mRatio;

    public RotateCW(final Map<String, Object> args) {
        super(args);
        // Plane 0 stays in place, plane 1 is rotated in prepare()
        mGLShapeList.add(
            new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"),
                        mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());

        mGLShapeList.add(
            new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"),
                        mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
    }

    @Override
    public void init(final Map<String, Object> args) {
        super.init(args);
        mRatio = (float) mViewWidth / mViewHeight;
    }

    @Override
    public void prepare(final Map<String, Object> args) {
        super.prepare(args);
        boolean popOut = ((BooleanParam) mGLFX.getParam("IDS_Tr_Param_PopOut_Name")).value2[0];
        final long startTime = (Long) args.get("startTime");
        final long endTime = (Long) args.get("endTime");
        final long timeUs = (Long) args.get("timeUs");
        float startProgress = (Float) args.get("progressStart");
        float endProgress = (Float) args.get("progressEnd");
        // Fraction of the time window elapsed, mapped into the progress range. For example, start
        // 0, end 1000000 and timeUs 250000 give per 0.25, and a range of 0.2 to 0.6 then gives
        // progress 0.3.
        float per = (float) (timeUs - startTime) / (float) (endTime - startTime);
        final float progress = startProgress + per * (endProgress - startProgress);
        FloatParam p = (FloatParam) mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
        // Without the percentage parameter, no matrix is applied to the second plane this frame.
        if (p != null) {
            final float percent = progress * p.scale + p.offset;
            // At percent 0.5 with popOut set, scale is 0.75 and angle is 45. Scale grows from 0.5
            // to 1 while the angle falls from 90 to 0.
            float scale = popOut ? 0.5f * percent + 0.5f : 1.0f;
            final float angle = 90.0f * (1.0f - percent);
            // Starting from identity keeps one frame's transforms from piling onto the previous
            // frame's.
            Matrix.setIdentityM(mTransformMatrix, 0);

            // Undo the aspect ratio before rotating so the rotation is not skewed
            Matrix.scaleM(mTransformMatrix, 0, 1.0f / mRatio, 1.0f, 1.0f);
            Matrix.rotateM(mTransformMatrix, 0, angle, 0, 0, 1.0f);
            // Matrix calls post-multiply, so a vertex is first stretched by ratio*scale in x and
            // scale in y, then rotated, then has its x divided by the ratio.
            Matrix.scaleM(mTransformMatrix, 0, mRatio * scale, scale, 1.0f);
            mGLShapeList.get(1).applyMatrix(mTransformMatrix);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> objs) {
        final boolean renderToFBO = (Boolean) objs.get("renderToFBO");
        final String[] posOES = (String[]) objs.get("oesNameList");
        final int[] OES = (int[]) objs.get("oesTexIDList");
        final String[] pos2D = (String[]) objs.get("fboNameList");
        final int[] fbo = (int[]) objs.get("fboTexIDList");
        final float[] projectionMatrix = (float[]) objs.get("projectionMatrix");
        final float[] viewMatrix = (float[]) objs.get("viewMatrix");
        final String renderMode = (String) objs.get("renderMode");
        // Stops before any framebuffer or program is bound when no program exists.
        if (mProgramObject == -1) {
            return;
        }
        // Only the off-screen target is cleared, to opaque black. Screen rendering draws over the
        // existing contents, and any other mode keeps the current binding.
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0, 0, 0, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            GLLog.checkGlError("glBindFramebuffer:" + 0);
        }
        GLLog.resetActiveTexture(0);
        GLES20.glUseProgram(mProgramObject);
        GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);

        for (ProgramHandler handler : mHandlerMap.keySet()) {
            handler.bindUniform(mProgramObject);
            GLLog.checkGlError("Handler doWork");
        }
        // Names and texture IDs are paired by index, stopping at the shorter array.
        for (int i = 0; i < posOES.length && i < OES.length; i++) {
            attachOESTex(mProgramObject, posOES[i], OES[i]);
        }
        for (int i = 0; i < pos2D.length && i < fbo.length; i++) {
            attach2DTex(mProgramObject, pos2D[i], fbo[i]);
        }

        final int mPMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(mPMatrixHandle, 1, false, projectionMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");
        final int mVMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(mVMatrixHandle, 1, false, viewMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");

        // Plane 0 is drawn with index 0 and plane 1 with index 1, and plane 1 is drawn second.
        int idx = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
        GLES20.glUniform1i(idx, 0);
        mGLShapeList.get(0).draw(mProgramObject, renderToFBO);

        GLES20.glUniform1i(idx, 1);
        mGLShapeList.get(1).draw(mProgramObject, renderToFBO);
    }
}
