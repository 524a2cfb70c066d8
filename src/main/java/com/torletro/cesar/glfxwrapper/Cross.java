/*
 * Runs a two-layer zoom transition using two planes over the same crop rectangle, one growing and
 * one shrinking as progress advances, with the second drawn on top using progress as its alpha.
 * prepare turns the frame time into a progress value and rescales both planes. drawRenderObj then
 * binds the target, program, handler uniforms and textures, and draws plane 0 from texture index 0
 * followed by plane 1 from index 1. prepare must run before each draw so that mfProgress and the
 * plane matrices match the current frame.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.ProgramHandler;

import java.util.Iterator;
import java.util.Map;

public class Cross extends EffectBase
{
    /**
     * Transition progress for the current frame, set in prepare and reused in drawRenderObj as the
     * second plane's alpha.
     */
    protected float mfProgress;
    protected float[] mTransformMatrix = new float[16];

    public Cross(Map<String, Object> param)
    {
        super(param);

        // Plane 0 is drawn first and sampled from texture index 0; both planes start with
        // identical crop bounds and differ only by the scale that prepare applies.
        mGLShapeList.add(new RotatedPlane.Builder().setBounds(
                mGLFX.getParam("cropLeft")
                , mGLFX.getParam("cropTop")
                , mGLFX.getParam("cropWidth")
                , mGLFX.getParam("cropHeight")).build());

        mGLShapeList.add(new RotatedPlane.Builder().setBounds(
                mGLFX.getParam("cropLeft")
                , mGLFX.getParam("cropTop")
                , mGLFX.getParam("cropWidth")
                , mGLFX.getParam("cropHeight")).build());
    }

    @Override
    public void prepare(Map<String, Object> param)
    {
        super.prepare(param);

        // The map must hold these values as boxed Long and Float; any other boxed type fails the
        // cast.
        long startTimeUS = (long)param.get("startTime");
        long endTimeUS = (long)param.get("endTime");
        long timeUS = (long)param.get("timeUs");

        float progressStart = (float)param.get("progressStart");
        float progressEnd = (float)param.get("progressEnd");

        // Progress
        mfProgress = ((float)(timeUS - startTimeUS)) / ((float)(endTimeUS - startTimeUS));
        // Maps the time fraction into the range from progressStart to progressEnd; for example,
        // timeUs halfway between startTime and endTime with a range of 0 to 1 gives 0.5. Equal
        // start and end times make the divisor zero, which gives NaN or infinity.
        mfProgress = (progressEnd - progressStart) * mfProgress + progressStart;

        FloatParam percentage = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
        // Scaling runs only when the percentage parameter exists; otherwise the planes keep
        // whatever matrices they last received.
        if(percentage != null)
        {
            mfProgress *= percentage.scale;
            mfProgress += percentage.offset;

            Matrix.setIdentityM(mTransformMatrix, 0);
            // Plane 0 grows from 1x to 4x as progress goes from 0 to 1, while plane 1 shrinks from
            // 4x to 1x; at 0.5 both are 2.5x. Only x and y are scaled, and z stays at 1.
            Matrix.scaleM(mTransformMatrix, 0, (1.0f + 3.0f * mfProgress), (1.0f + 3.0f * mfProgress), 1.0f);
            mGLShapeList.get(0).applyMatrix(mTransformMatrix);

            Matrix.setIdentityM(mTransformMatrix, 0);
            Matrix.scaleM(mTransformMatrix, 0, (4.0f - 3.0f * mfProgress), (4.0f - 3.0f * mfProgress), 1.0f);
            mGLShapeList.get(1).applyMatrix(mTransformMatrix);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> param)
    {
        boolean renderTarget = (boolean)param.get("renderToFBO");

        String[] samplerName = (String[])param.get("oesNameList");
        int[] samplerID = (int[])param.get("oesTexIDList");
        String[] fboSamplerName = (String[])param.get("fboNameList");
        int[] fboSamplerID = (int[])param.get("fboTexIDList");

        float[] projectionMatrix = (float[])param.get("projectionMatrix");
        float[] viewMatrix = (float[])param.get("viewMatrix");

        // Render obj
        String renderMode = (String) param.get("renderMode");

        if( mProgramObject  != -1 )
        {
            // FBO output is cleared to opaque black first; any other render mode string binds
            // nothing and draws into whatever framebuffer is current.
            if( renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())){
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0, 0, 0, 1);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }else if( renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString()) ){
                bindPrimaryFramebuffer();
                GLLog.checkGlError("glBindFramebuffer:" + 0);

            }

            int err = 0;
            GLLog.resetActiveTexture(err);

            GLES20.glUseProgram(mProgramObject);
            GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);

            // Each registered handler pushes its uniform values into the program before the draws
            // below.
            Iterator iter = mHandlerMap.keySet().iterator();
            while (iter.hasNext())
            {
                ProgramHandler handler = (ProgramHandler) iter.next();
                handler.bindUniform(mProgramObject);
                GLLog.checkGlError("Handler doWork");
            }

            // Stops at the shorter of the name and ID arrays, so a length mismatch never indexes
            // past either one.
            for(int i=0;i<samplerName.length && i<samplerID.length;i++)
            {
                attachOESTex(mProgramObject, samplerName[i], samplerID[i]);
            }

            for(int i=0;i<fboSamplerName.length && i<fboSamplerID.length;i++)
            {
                attach2DTex(mProgramObject, fboSamplerName[i], fboSamplerID[i]);
            }

            // Set uniform
            int tPMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(tPMatrix, 1, false, projectionMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");

            int tVMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(tVMatrix, 1, false, viewMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");

            // If the shader lacks either uniform, the location is -1, and GL ignores uniform calls
            // made on -1.
            int uAlpha = GLES20.glGetUniformLocation(mProgramObject, "u_Alpha");
            int uTxIdx = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
            GLES20.glUniform1f(uAlpha, 1.0f);   // Render normally
            GLES20.glUniform1i(uTxIdx, 0);      // Render from tex index 0
            mGLShapeList.get(0).draw(mProgramObject, renderTarget);

            // Drawn after plane 0 so that it lands over it, with its alpha equal to the current
            // progress.
            GLES20.glUniform1f(uAlpha, mfProgress); // Render with progress as alpha
            GLES20.glUniform1i(uTxIdx, 1);          // Render from tex index 1
            mGLShapeList.get(1).draw(mProgramObject, renderTarget);
        }
    }
}
