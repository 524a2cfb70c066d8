package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.ProgramHandler;
import com.torletro.cesar.param.SelectionParam;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

/**
 * Eleven vertical strips, each a thin box, flip half a turn about the Y axis one after another so
 * the back of the strips replaces the front.
 */
public class Dominotes extends EffectBase {
    private static final float   SPIN_DURATION = 0.65f;
    private static final float   SPIN_HALF_THINESS = 0.05f;
    private static final int     SPIN_COUNT = 11;
    /**
     * Gap between strip start times: (1 - 0.65) / 10 = 0.035. The last strip starts at 10 * 0.035
     * = 0.35 and ends at 0.35 + 0.65 = 1.0, so every strip has finished when progress reaches 1.
     */
    private static final float   mSpinInterval = (1 - SPIN_DURATION) / (SPIN_COUNT - 1);
    private int                  mDirection;

    // Half world width and half width of one spin
    private float                mRatio;
    private float                mHalfWidth;

    private FloatBuffer          mPositionBufferFace;
    private FloatBuffer          mPositionBufferBack;
    private FloatBuffer          mPositionBufferSide;
    private FloatBuffer          mTxCoordBuffer;
    private ShortBuffer          mIndicesBuffer;

    private SpinInfo[]           mSpinInfo = new SpinInfo[SPIN_COUNT];

    private float[]              mLocalProjectionMatrix = new float[16];
    protected float[]            localViewMatrix = new float[16];

    class SpinInfo {
        float rotate = 0f;
        float offsetX = 0f;
        float offsetZ = 0f;
    }

    public Dominotes(Map<String,Object> params){
        super(params);
    }

    @Override
    public void init(Map<String,Object> params) {
        super.init(params);

        // With near plane 3, half extents 0.6 * mRatio and 0.6, and the camera at z 5, the plane z
        // = 0 spans x ±mRatio and y ±1 (0.6 * 5 / 3 = 1). Quads at z = 0 therefore fill the view
        // exactly.
        mRatio = (float)mViewWidth / mViewHeight;

        // this projection matrix is applied to object coordinates
        // in the drawRenderObj() method
        Matrix.frustumM(
                mLocalProjectionMatrix,
                0,
                -mRatio*0.6f,
                mRatio*0.6f,
                -0.6f,
                0.6f,
                3f,
                7f);

        // Set the camera position (View matrix)
        Matrix.setLookAtM(
                localViewMatrix,
                0,       // offset
                0.0f,    // X of the camera position
                0.0f,    // Y of the camera position
                5.0f,    // Z of the camera position
                0.0f,    // X of the reference point
                0.0f,    // Y of the reference point
                0.0f,    // Z of the reference point
                0.0f,    // X of the up vector
                1.0f,    // Y of the up vector
                0.0f);   // Z of the up vector

        if (mPositionBufferFace != null) {
            mPositionBufferFace = null;
        }

        if (mPositionBufferBack != null) {
            mPositionBufferBack = null;
        }

        // The world width 2 * mRatio is split into 11 strips, so each half width is mRatio / 11.
        // The literal 11 must track SPIN_COUNT.
        mHalfWidth = (mRatio / 11);
        float[] vFace = {	// in counterclockwise order:
                -mHalfWidth, 1f, 0,    // top left
		        -mHalfWidth, -1f, 0,   // bottom left
                 mHalfWidth, -1f, 0,   // bottom right
                 mHalfWidth, 1f, 0,    // top right
        };

        // GLES20 client-side attribute pointers need direct buffers in native byte order.
        mPositionBufferFace = ByteBuffer.allocateDirect(vFace.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferFace.position(0);
        mPositionBufferFace.put(vFace, 0, vFace.length);

        float side = SPIN_HALF_THINESS * 2f;
        // The back face is wound counterclockwise when seen from -Z, so back-face culling hides it
        // until the strip has turned past 90 degrees.
        float[] vBack = {	// in counterclockwise order seen from the back:
                 mHalfWidth, 1f, -side,    // top right
                 mHalfWidth, -1f, -side,   // bottom right
                -mHalfWidth, -1f, -side,   // bottom left
                -mHalfWidth, 1f, -side,    // top left
        };

        mPositionBufferBack = ByteBuffer.allocateDirect(vBack.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferBack.position(0);
        mPositionBufferBack.put(vBack, 0, vBack.length);

        float[] vSide = {	// in counterclockwise order:
                // left
                -mHalfWidth, 1f, -side,       // top back
                -mHalfWidth, -1f, -side,      // bottom back
                -mHalfWidth, -1f, 0,          // bottom front
                -mHalfWidth, 1f, 0,           // top front
                 // right
                mHalfWidth, 1f, 0,            // top front
                mHalfWidth, -1f, 0,           // bottom front
                mHalfWidth, -1f, -side,       // bottom back
                mHalfWidth, 1f, -side,        // top back
        };

        mPositionBufferSide = ByteBuffer.allocateDirect(vSide.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBufferSide.position(0);
        mPositionBufferSide.put(vSide, 0, vSide.length);

        if (mTxCoordBuffer != null) {
            mTxCoordBuffer = null;
        }

        // Each strip gets 8 floats, one u,v pair per vertex in vFace order, with v = 0 at the top.
        // Strip 2 covers u from 2/11 to 3/11.
        float[] mTxCoord = new float[(SPIN_COUNT)*2*4];
        float txCoordUnitWidth = 1f / (float)SPIN_COUNT;
        for(int spin = 0, i = 0; spin < SPIN_COUNT; ++spin, i+=8) {
            mTxCoord[i+0] = txCoordUnitWidth * spin;       mTxCoord[i+1] = 0.0f;
            mTxCoord[i+2] = txCoordUnitWidth * spin;       mTxCoord[i+3] = 1.0f;
            mTxCoord[i+4] = txCoordUnitWidth * (spin + 1); mTxCoord[i+5] = 1.0f;
            mTxCoord[i+6] = txCoordUnitWidth * (spin + 1); mTxCoord[i+7] = 0.0f;
        }

        mTxCoordBuffer = ByteBuffer.allocateDirect(mTxCoord.length * 4)
                            .order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(mTxCoord, 0, mTxCoord.length);

        if (mIndicesBuffer != null) {
            mIndicesBuffer = null;
        }

        short[] iFace = {
                0, 1, 2, // quad 1 : triangle 1
                2, 3, 0, // quad 1 : triangle 2
                4, 5, 6, // quad 2 : triangle 1
                6, 7, 4  // quad 2 : triangle 2
        };

        mIndicesBuffer = ByteBuffer.allocateDirect(iFace.length * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(iFace, 0, iFace.length);

        // mDirection 0 starts the cascade at the rightmost strip. Any other value starts it at the
        // leftmost strip.
        mDirection = ((SelectionParam)mGLFX.getParam("IDS_Tr_Param_Direction_Name;Left;Right")).index[0];
        for(int i = 0; i < SPIN_COUNT; ++i) {
            mSpinInfo[i] = new SpinInfo();
            // These are strip centres. With mRatio = 1.78, strip 0 sits at -1.62 and strip 10 at
            // 1.62, so the outer edges meet ±mRatio.
            mSpinInfo[i].offsetX = -mRatio + mHalfWidth + mHalfWidth * 2 * i;
        }
    }

    @Override
    public void prepare(Map<String,Object> params) {
        super.prepare(params);

        long startTimeUs = (long)params.get("startTime");
        long endTimeUs = (long)params.get("endTime");
        long timeUs = (long)params.get("timeUs");
        float startProgress = (float)params.get("progressStart");
        float endProgress = (float)params.get("progressEnd");
        // The position within [startTime, endTime] is mapped linearly onto [progressStart,
        // progressEnd].
        float progress = startProgress + (endProgress-startProgress) * ((float)(timeUs-startTimeUs)/(endTimeUs-startTimeUs));
        FloatParam fParam = (FloatParam)(mGLFX.getParam("IDS_Tr_Param_Percentage_Name"));
        // Without the percentage parameter, rotate and offsetZ keep their previous values, which
        // are 0 right after init.
        if (fParam != null) {
            progress = progress * fParam.scale + fParam.offset;
            for(int spin = 0; spin < SPIN_COUNT; ++spin) {
                float effectProgress = 0f;
                // Progress 0.5, direction 0, strip 0 gives (0.5 - 10 * 0.035) / 0.65 ≈ 0.23. The
                // result is clamped, so strips that have not started stay at 0 and finished strips
                // stay at 1.
                if(mDirection == 0) effectProgress = Math.min(1f, Math.max(0f, (float)(progress - (float)(SPIN_COUNT-1-spin) * mSpinInterval) / SPIN_DURATION));
                else                effectProgress = Math.min(1f, Math.max(0f, (float)(progress - (float)(spin)               * mSpinInterval) / SPIN_DURATION));
                mSpinInfo[spin].rotate = -180f * effectProgress;
                // Over one flip the strip moves toward the camera (+1 at 0.25), back to 0 at 0.5,
                // away (-1 at 0.75), and returns to z = 0 at the end.
                mSpinInfo[spin].offsetZ = (float)Math.sin(2f * (float)Math.PI * effectProgress); // move in the Z-axis
            }
        }
    }

    @Override
    public void drawRenderObj(Map<String,Object> params) {
        boolean renderToFBO = (boolean)params.get("renderToFBO");
        String[] oesNameList = (String[])params.get("oesNameList");
        int[]    oesTexIDList = (int[])params.get("oesTexIDList");
        String[] fboNameList = (String[])params.get("fboNameList");
        int[]    fboTexIDList = (int[])params.get("fboTexIDList");
        String renderMode = (String) params.get("renderMode");

        // Without a linked program nothing is drawn or cleared.
        if(mProgramObject == -1) return;

        // Any other render mode draws into whatever framebuffer is bound, without clearing.
        if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
            bindPrimaryFramebuffer();
            GLLog.checkGlError("glBindFramebuffer:0");
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        GLLog.resetActiveTexture(0);
        GLES20.glUseProgram(mProgramObject);
        GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
        for (ProgramHandler i : mHandlerMap.keySet()) {
            i.bindUniform(mProgramObject);
            GLLog.checkGlError("Handler doWork");
        }

        // Pairing stops at the shorter of the name and ID lists.
        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
            attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
        }
        for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
            attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
        }

        // get handle to shape's transformation matrix
        int uPMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        // Apply the projection and view transformation
        GLES20.glUniformMatrix4fv(uPMatrixHandle, 1, false, mLocalProjectionMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");

        // get handle to shape's transformation matrix
        int uVMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        // Apply the view transformation
        GLES20.glUniformMatrix4fv(uVMatrixHandle, 1, false, localViewMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");

        // Retrieve uniform location for model matrix and texture sampler
        String u_TxIndex = "u_TxIndex";
        int u_TxIndexHandle = GLES20.glGetUniformLocation(mProgramObject, u_TxIndex);

        int aPositionHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
        int aTxCoordHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
        int uMMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");

        // enable face culling feature
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // specify which vertices to discard
        GLES20.glCullFace(GLES20.GL_BACK);
        // which vectors to keep (the front)
        GLES20.glFrontFace(GLES20.GL_CCW);

        float[] modelMatrix = new float[16];
        for(int spin = 0; spin < SPIN_COUNT; ++spin) {

            // Set up the model matrix
            Matrix.setIdentityM(modelMatrix, 0);
            // translateM and rotateM post-multiply, so vertices are first centred on z = 0 by the
            // +SPIN_HALF_THINESS shift, rotated about that centre, then placed. At rest the front
            // face lands back on z = 0.
            Matrix.translateM(modelMatrix, 0, mSpinInfo[spin].offsetX, 0f, mSpinInfo[spin].offsetZ-SPIN_HALF_THINESS);
            Matrix.rotateM(modelMatrix, 0, mSpinInfo[spin].rotate, 0f, 1f, 0f);
            Matrix.translateM(modelMatrix, 0, 0f, 0f, SPIN_HALF_THINESS);
            // Apply the model matrix
            GLES20.glUniformMatrix4fv(uMMatrixHandle, 1, false, modelMatrix, 0);

            // Selects this strip's 8 texture floats so the front and back quads show that strip's
            // slice.
            mTxCoordBuffer.position(spin*8);
            GLES20.glVertexAttribPointer(
                    aTxCoordHandle, 2, GLES20.GL_FLOAT, false,
                    0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(aTxCoordHandle);

            int u_Flip = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
            // The flip sign is -1 when rendering to an FBO and 1 otherwise.
            if (renderToFBO) {
                GLES20.glUniform1f(u_Flip, -1f);
            } else {
                GLES20.glUniform1f(u_Flip, 1f);
            }

            // Point the buffer to a_position
            // Tell OpenGL how to draw the vertex array.

            // front
            GLES20.glUniform1i(u_TxIndexHandle, 0);
            // Set the position of the coordinates
            mPositionBufferFace.position(0);
            GLES20.glVertexAttribPointer(
                    aPositionHandle, 3, GLES20.GL_FLOAT, false,
                    0, mPositionBufferFace);

            // Enable a handle to the triangle coordinates
            GLES20.glEnableVertexAttribArray(aPositionHandle);

            // Draw the triangle
            mIndicesBuffer.position(0);
            // The first 6 indices cover vertices 0 to 3, the single quad of the face and back
            // buffers.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

            // back
            GLES20.glUniform1i(u_TxIndexHandle, 1);
            // Set the position of the coordinates
            mPositionBufferBack.position(0);
            GLES20.glVertexAttribPointer(
                    aPositionHandle, 3, GLES20.GL_FLOAT, false,
                    0, mPositionBufferBack);

            // Enable a handle to the triangle coordinates
            GLES20.glEnableVertexAttribArray(aPositionHandle);

            // Draw the triangle
            mIndicesBuffer.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * 2, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

            // side
            GLES20.glUniform1i(u_TxIndexHandle, 2);
            mPositionBufferSide.position(0);
            GLES20.glVertexAttribPointer(
                    aPositionHandle, 3, GLES20.GL_FLOAT, false,
                    0, mPositionBufferSide);

            // Enable a handle to the triangle coordinates
            GLES20.glEnableVertexAttribArray(aPositionHandle);

            // Draw the triangle
            mIndicesBuffer.position(0);
            // Each side quad is drawn with the first 6 indices, so both use this strip's 4 texture
            // coordinates: vertices 0 to 3 first, then vertices 4 to 7.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * 2, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            mPositionBufferSide.position(12);
            GLES20.glVertexAttribPointer(
                    aPositionHandle, 3, GLES20.GL_FLOAT, false,
                    0, mPositionBufferSide);
            mIndicesBuffer.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 3 * 2, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }

        // disable face culling feature
        GLES20.glDisable(GLES20.GL_CULL_FACE);
    }


}
