/*
 * Renders a transition in which two back-to-back textured quads spin about the vertical axis,
 * swapping the quad drawn with texture index 0 for the one drawn with index 1. init builds a
 * perspective camera and vertex buffers sized to the view's aspect ratio, and reads the spin
 * direction. prepare turns the current time into a rotation angle and a shading amount.
 * drawRenderObj binds the output target, textures and uniforms, then draws both quads with
 * back-face culling, so only the side facing the camera shows. init must run before drawRenderObj,
 * which uses the buffers it creates, and prepare refreshes the angle each frame.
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
import com.torletro.cesar.param.SelectionParam;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class SpinHorizontal extends EffectBase {
    private float[] mLocalProjectionMatrix = new float[16];
    protected float[] localViewMatrix = new float[16];
    private FloatBuffer mPositionBuffer;
    private FloatBuffer mPositionBuffer2;
    private FloatBuffer mTxCoordBuffer;
    private ShortBuffer mIndicesBuffer;

    /**
     * Selected index of the direction parameter; 0 spins the angle from 180 down to 0 and any
     * other value spins it from 0 up to 180.
     */
    private int mDirection;
    private float mRatio;
    /**
     * Rotation about the y axis in degrees, set by prepare and applied by drawRenderObj as the
     * model matrix.
     */
    private float mSpinRotate;
    /**
     * Shading offset in the range 0 to 0.47, added to one quad's lighten uniform and subtracted
     * from the other's.
     */
    private float mSpinLight;

    public SpinHorizontal(Map<String, Object> args) {
        super(args);
        // Both planes get the same crop bounds read from the effect parameters.
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
    }

    @Override
    public void init(Map<String, Object> args) {
        super.init(args);
        // The cast keeps the division in floating point; a 1920x1080 view gives 1.778.
        mRatio = (float) mViewWidth / mViewHeight;
        final float orthoRatio = 0.8f;
        // The camera sits 5 units from the quad plane and the near plane is at 4, so the
        // half-height visible at z=0 is 0.8*5/4 = 1 and the half-width is mRatio, which is exactly
        // the quad's extent.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio * orthoRatio, mRatio * orthoRatio, -orthoRatio, orthoRatio, 4f, 6f);
        Matrix.setLookAtM(localViewMatrix, 0, 0f, 0f, 5.0f, 0f, 0f, 0f, 0f, 1.0f, 0f);
        if (mPositionBuffer != null) {
            mPositionBuffer = null;
        }
        if (mPositionBuffer2 != null) {
            mPositionBuffer2 = null;
        }

        // Vertices run top-left, bottom-left, bottom-right, top-right; with the index order 0,1,2
        // and 2,3,0 both triangles wind counter-clockwise as seen from the camera, so this quad is
        // front-facing at 0 degrees.
        float[] FULL_POSITION_LEFT = {-mRatio, 1, 0, -mRatio, -1, 0, mRatio, -1, 0, mRatio, 1, 0};
        mPositionBuffer = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPositionBuffer.position(0);
        mPositionBuffer.put(FULL_POSITION_LEFT, 0, 12);

        // The same quad mirrored in x winds clockwise, so it is culled at 0 degrees and becomes
        // front-facing only after a 180-degree turn. Sharing the texture coordinates mirrors its
        // image, which the turn undoes.
        float[] FULL_POSITION_RIGHT = {mRatio, 1, 0, mRatio, -1, 0, -mRatio, -1, 0, -mRatio, 1, 0};
        mPositionBuffer2 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mPositionBuffer2.position(0);
        mPositionBuffer2.put(FULL_POSITION_RIGHT, 0, 12);

        if (mTxCoordBuffer != null) {
            mTxCoordBuffer = null;
        }

        // t is 0 on the top vertices and 1 on the bottom ones.
        float[] FULL_TXCOORDS = {0, 0, 0, 1, 1, 1, 1, 0};

        mTxCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(FULL_TXCOORDS, 0, 8);

        if (mIndicesBuffer != null) {
            mIndicesBuffer = null;
        }

        short[] FULL_INDICE = {0, 1, 2, 2, 3, 0};

        mIndicesBuffer = ByteBuffer.allocateDirect(2 * 6).order(ByteOrder.nativeOrder())
                .asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(FULL_INDICE, 0, 6);

        final String paramDirectionName = "IDS_Tr_Param_Direction_Name;Left;Right";
        // Only the first selected index is used.
        mDirection = ((SelectionParam)mGLFX.getParam(paramDirectionName)).index[0];
    }

    @Override
    public void prepare(Map<String, Object> args) {
        super.prepare(args);
        long startTime = (Long)args.get("startTime");
        long endTime = (Long)args.get("endTime");
        long timeUS = (Long)args.get("timeUs");
        float progressStart = (Float)args.get("progressStart");
        float progressEnd = (Float)args.get("progressEnd");
        // Maps elapsed time linearly into the progress range; start 0, end 1000000, timeUs 250000
        // and progress range 0 to 1 give 0.25. The division is done in float, so equal start and
        // end times give a non-finite progress rather than an exception.
        float progress = progressStart + (progressEnd - progressStart)*((float)(timeUS-startTime)/(endTime-startTime));

        FloatParam fraction = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
        // Without the percentage parameter the angle and shading keep their previous values, which
        // are 0 before the first call.
        if (fraction != null) {
            float temp = progress * fraction.scale + fraction.offset;
            // With temp 0.25, direction 0 gives 135 degrees and direction 1 gives 45 degrees.
            mSpinRotate = 180.0f * ((mDirection == 0) ? (1.0f-temp) : temp);
            // degrees to radians
            mSpinLight = 0.47f* (float)Math.sin(mSpinRotate * 0.0174533f);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> args) {
        boolean toFbo = (Boolean)args.get("renderToFBO");
        String[] oesNameList = (String[])args.get("oesNameList");
        int[] oesTexIDList = (int[])args.get("oesTexIDList");
        String[] fboNameList = (String[])args.get("fboNameList");
        int[] fboTexIDList = (int[])args.get("fboTexIDList");
        String renderMode = (String)args.get("renderMode");

        // Nothing is drawn when no program object is set.
        if (mProgramObject != -1) {
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                // If renderMode matches neither target, the currently bound framebuffer is drawn
                // into without clearing.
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

            for (ProgramHandler handler : mHandlerMap.keySet()) {
                handler.bindUniform(mProgramObject);
                GLLog.checkGlError("Handler doWork");
            }
            // Names and texture ids are paired by position, and any extra entries in the longer
            // array are ignored.
            for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }

            // Uniform and attribute locations are looked up on every draw, not cached.
            int u_PMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(u_PMatrix, 1, false, mLocalProjectionMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");

            int u_VMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(u_VMatrix, 1, false, localViewMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");

            int u_TextureIndex = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");

            int a_position = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            int a_texcoords = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");

            int u_MMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");
            int u_Lighten = GLES20.glGetUniformLocation(mProgramObject, "u_Lighten");

            // Culling hides whichever quad faces away, so only one of the two overlapping quads is
            // visible at a time.
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glCullFace(GLES20.GL_BACK);
            GLES20.glFrontFace(GLES20.GL_CCW);

            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            Matrix.rotateM(modelMatrix, 0, mSpinRotate, 0, 1, 0);
            GLES20.glUniformMatrix4fv(u_MMatrix, 1, false, modelMatrix, 0);

            // The buffer position is reset because the attribute pointer starts reading at the
            // buffer's current position.
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(a_texcoords, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(a_texcoords);

            int u_flip = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
            // The flip sign follows the renderToFBO flag, which is read separately from
            // renderMode.
            if (toFbo) {
                GLES20.glUniform1f(u_flip, -1.0f);
            } else {
                GLES20.glUniform1f(u_flip, 1.0f);
            }

            // Direction 0 starts at 180 degrees, where the mirrored quad faces the camera, so that
            // quad carries texture index 0. It ends at 0 degrees on the plain quad with index 1.
            // The two quads receive opposite shading offsets.
            if (mDirection == 0) {
                GLES20.glUniform1f(u_Lighten, 1.0f-mSpinLight);
                GLES20.glUniform1i(u_TextureIndex, 0);
                mPositionBuffer2.position(0);
                GLES20.glVertexAttribPointer(a_position, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                GLES20.glEnableVertexAttribArray(a_position);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                GLES20.glUniform1f(u_Lighten, 1.0f+mSpinLight);
                GLES20.glUniform1i(u_TextureIndex, 1);
                mPositionBuffer.position(0);
                GLES20.glVertexAttribPointer(a_position, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                GLES20.glEnableVertexAttribArray(a_position);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            } else {
                // Direction 1 starts at 0 degrees, so the plain quad carries texture index 0 and
                // the mirrored quad, seen at 180 degrees, carries index 1.
                GLES20.glUniform1f(u_Lighten, 1.0f+mSpinLight);
                GLES20.glUniform1i(u_TextureIndex, 0);
                mPositionBuffer.position(0);
                GLES20.glVertexAttribPointer(a_position, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                GLES20.glEnableVertexAttribArray(a_position);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

                GLES20.glUniform1f(u_Lighten, 1.0f-mSpinLight);
                GLES20.glUniform1i(u_TextureIndex, 1);
                mPositionBuffer2.position(0);
                GLES20.glVertexAttribPointer(a_position, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                GLES20.glEnableVertexAttribArray(a_position);

                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }
            // Turns culling off again so later draws in the same context see every face.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }
}
