/*
 * Draws a transition that cuts the frame into 18 vertical strips. Each "Out" strip (u_TxIndex 0)
 * flips backwards about its bottom edge, while the matching "In" strip (u_TxIndex 1) swings down
 * about its top edge, overshoots and settles flat. init builds the shared quad, the per-strip
 * texture slices, the depth renderbuffer and the strip offsets. prepare turns the current time
 * into per-strip angles, and drawRenderObj reads those angles to draw 36 quads. init must run
 * before prepare or drawRenderObj, because both use the SpinInfo arrays and buffers that init
 * creates.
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Map;

public class Splice3D extends EffectBase {
    /**
     * Out strip i starts at progress i*0.0098 and takes 0.0833, so the last strip (i=17) starts
     * near 0.1667 and is done by 0.25. In strip i starts at 0.02 + i*0.02135, so the last one
     * starts near 0.383 and ends at 1.0.
     */
    private final static int SPIN_COUNT = 18;
    private static final float SPIN_DURATION_OUT = 0.08333f;
    private static final float mSpinInterval_Out = 0.0098041175f;
    private static final float SPIN_DURATION_IN = 0.617f;
    private static final float mSpinInterval_In = 0.021352943f;
    private float mHalfWidth;
    private FloatBuffer mPositionBuffer;
    private FloatBuffer mTxCoordBuffer;
    private ShortBuffer mIndicesBuffer;
    private float mRatio;
    /**
     * rotate is the angle in degrees about the X axis, set by prepare. offset is the strip
     * centre's x position, set once by init.
     */
    class SpinInfo {
        float rotate = 0.0f;
        float offset = 0.0f;
    }
    private SpinInfo[] mSpinInfoOut = new SpinInfo[SPIN_COUNT];
    private SpinInfo[] mSpinInfoIn = new SpinInfo[SPIN_COUNT];
    private float[] mLocalProjectionMatrix = new float[16];
    protected float[] localViewMatrix = new float[16];
    /**
     * A value of -1 means no renderbuffer has been generated yet. release sets it back to -1, so
     * the next init generates a new one.
     */
    private int[] mLocalDepthRenderBuffer = {-1};

    public Splice3D(Map<String, Object> mEffectSetting){
        super(mEffectSetting);

        // Registers two identical planes bounded by the crop parameters with the base class's
        // shape list.
        mGLShapeList.add(
                new RotatedPlane.Builder()
                        .setBounds(mGLFX.getParam("cropLeft"),
                                mGLFX.getParam("cropTop"),
                                mGLFX.getParam("cropWidth"),
                                mGLFX.getParam("cropHeight"))
                        .build());

        mGLShapeList.add(
                new RotatedPlane.Builder()
                        .setBounds(mGLFX.getParam("cropLeft"),
                                mGLFX.getParam("cropTop"),
                                mGLFX.getParam("cropWidth"),
                                mGLFX.getParam("cropHeight"))
                        .build());
    }

    @Override
    public void init(Map<String, Object> param){
        super.init(param);
        // Eye at z=5 with near plane 4: at the z=0 plane the visible half-height is 0.8*5/4 = 1.0.
        // So y in [-1,1] and x in [-ratio,ratio] fill the view exactly.
        mRatio = (float) mViewWidth / mViewHeight;
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio*0.8f, mRatio* 0.8f, -0.8f, 0.8f, 4, 8);
        Matrix.setLookAtM(localViewMatrix, 0, 0.0f, 0.0f, 5.0f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        float[] poses;
        if(mPositionBuffer != null){
            mPositionBuffer = null;
        }
        // The strips together span [-ratio, ratio]. For example, ratio 16/9 ≈ 1.778 gives a
        // half-width of about 0.0988 per strip.
        mHalfWidth = mRatio/ SPIN_COUNT;
        poses = new float[] {
                -mHalfWidth, 1.0f, 0.0f, // top left
                -mHalfWidth, -1.0f, 0.0f,   // bottom left
                mHalfWidth, -1.0f, 0.0f,   // bottom right
                mHalfWidth, 1.0f, 0.0f   // top right
        };

        mPositionBuffer = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBuffer.position(0);
        mPositionBuffer.put(poses, 0, 12);

        if(mTxCoordBuffer!=null){
            mTxCoordBuffer = null;
        }
        // Strip i samples u from i/18 to (i+1)/18. The four pairs follow the vertex order
        // top-left, bottom-left, bottom-right, top-right, with v=0 paired with y=+1.
        float[] txt = new float[8*SPIN_COUNT];
        int count = 0;
        for(int i=0; i<SPIN_COUNT; i++) {
            txt[0+count] = i*(1.0f/SPIN_COUNT);
            txt[1+count] = 0.0f;
            txt[2+count] = i*(1.0f/SPIN_COUNT);
            txt[3+count] = 1.0f;
            txt[4+count] = (i+1)*(1.0f/SPIN_COUNT);
            txt[5+count] = 1.0f;
            txt[6+count] = (i+1)*(1.0f/SPIN_COUNT);
            txt[7+count] = 0.0f;
            count += 8;
        }
        mTxCoordBuffer = ByteBuffer.allocateDirect(8*4*SPIN_COUNT).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(txt, 0, 8*SPIN_COUNT);

        if(mIndicesBuffer != null){
            mIndicesBuffer = null;
        }
        // Both triangles wind counter-clockwise in the unrotated quad, so with back-face culling
        // they are front-facing while flat.
        short[] index = {0, 1, 2, 2, 3, 0};
        mIndicesBuffer = ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(index, 0, 6);

        // Generated only once. Its storage keeps the view size from the init that created it.
        if (mLocalDepthRenderBuffer[0] == -1) {
            GLES20.glGenRenderbuffers(1, mLocalDepthRenderBuffer, 0);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mLocalDepthRenderBuffer[0]);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, mViewWidth, mViewHeight);
        }

        // Strip centres run from -ratio+h for i=0 to ratio-h for i=17, in steps of 2h.
        for(int i=0; i< SPIN_COUNT; i++){
            mSpinInfoOut[i] = new SpinInfo();
            mSpinInfoOut[i].offset = -mRatio + mHalfWidth + 2.0f*mHalfWidth*i;
            mSpinInfoIn[i] = new SpinInfo();
            mSpinInfoIn[i].offset = -mRatio + mHalfWidth + 2.0f*mHalfWidth*i;
        }
    }

    @Override
    public void release(){
        super.release();
        // Deletes only a generated name, then marks it unallocated.
        if(mLocalDepthRenderBuffer[0] > 0) {
            GLES20.glDeleteRenderbuffers(1, mLocalDepthRenderBuffer, 0);
            mLocalDepthRenderBuffer[0] = -1;
        }
    }

    @Override
    public  void prepare(Map<String, Object> param){
        super.prepare( param ) ;

        long startTime = (long) param.get("startTime");
        long endTime = (long) param.get("endTime");
        long timeUs = (long) param.get("timeUs");
        float relativeProgressStart = (float) param.get("progressStart");
        float relativeProgressEnd = (float) param.get("progressEnd");
        // Maps the current time linearly between progressStart and progressEnd. For example, with
        // 0 and 1, a time halfway between startTime and endTime gives 0.5.
        float relativeProgress = relativeProgressStart + (relativeProgressEnd - relativeProgressStart)*(((float) (timeUs - startTime)/(float)(endTime-startTime)));

        // Without this parameter the angles keep their previous values, which start at 0 after
        // init (all strips flat).
        FloatParam param_percentage = (FloatParam) mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
        if (null != param_percentage) {
            relativeProgress = relativeProgress * param_percentage.scale + param_percentage.offset;

            for (int i = 0; i < SPIN_COUNT; ++i) {
                // Clamped to [0,1], then scaled to at most -110 degrees. For example, at progress
                // 0.05 and i=2: (0.05-0.0196)/0.0833 ≈ 0.365, giving about -40 degrees.
                float out = Math.min(1.0f, Math.max(0.0f, (relativeProgress - (mSpinInterval_Out * i)) / SPIN_DURATION_OUT));
                mSpinInfoOut[i].rotate = out * (-110.0f);

                // In strips lag the Out strips by 0.02 of progress.
                float inProgress = relativeProgress - 0.02f; // offset
                float in = Math.min(1.0f, Math.max(0.0f, (inProgress - (mSpinInterval_In * i)) / SPIN_DURATION_IN));

                // The piecewise curve is continuous: 105 degrees at in=0, -30 at 0.5, 20 at 0.75,
                // -10 at 0.865, 5 at 0.946 and 0 at 1.0. It is a decaying swing that ends flat.
                if (in < 0.5f) {
                    float degree = 1.0f - (in / 0.5f);
                    mSpinInfoIn[i].rotate = (degree * degree * 135.0f) + (-30.0f);
                } else {
                    if (in < 0.75f) {
                        mSpinInfoIn[i].rotate = ((in - 0.5f) / (0.75f - 0.5f)) * 50.0f + (-30.0f);
                    } else {
                        if (in < 0.865f) {
                            mSpinInfoIn[i].rotate = (1.0f - (in - 0.75f) / 0.115f) * 30.0f + (-10.0f);
                        } else {
                            if (in < 0.946f) {
                                mSpinInfoIn[i].rotate = ((in - 0.865f) / 0.081f) * 15.0f + (-10.0f);
                            } else {
                                mSpinInfoIn[i].rotate = (1.0f - (in - 0.946f) / 0.054f) * 5.0f;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> param) {
        // Decides the sign written to u_Flip below.
        boolean isUpsideDown = (boolean) param.get("renderToFBO");
        String[] oesNameList =  (String[]) param.get("oesNameList");
        int[] oesTexIDList = (int[]) param.get("oesTexIDList");
        String[] fboNameList =  (String[]) param.get("fboNameList");
        int[] fboTexIDList = (int[]) param.get("fboTexIDList");
        String strRenderToFBO = (String) param.get("renderMode") ;

        // Draws nothing if no shader program is available.
        if (mProgramObject == -1)
            return;
        if (strRenderToFBO.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {

            bindFrameBuffer(mOutFBObj, mOutFBTexID);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        } else if (strRenderToFBO.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {

            bindPrimaryFramebuffer();
            GLLog.checkGlError("glBindFramebuffer:0");
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }

        // Enable z-buffer
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        // Depth testing needs a depth attachment on whichever framebuffer was just bound. It is
        // attached before the depth clear below so that clear reaches it.
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mLocalDepthRenderBuffer[0]);

        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLLog.resetActiveTexture(0);

        GLES20.glUseProgram(mProgramObject);
        GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
        // Lets each registered parameter handler upload its uniform to the program now in use.
        for ( ProgramHandler handler : mHandlerMap.keySet() ) {
            handler.bindUniform(mProgramObject);
            GLLog.checkGlError("Handler doWork");
        }

        // attach texture ID
        for (int oesIndex = 0; oesIndex < oesNameList.length; oesIndex++) {
            // Binds only pairs that exist in both lists, so a shorter ID list simply leaves the
            // extra names unbound.
            if (oesIndex < oesTexIDList.length) {
                attachOESTex(mProgramObject, oesNameList[oesIndex], oesTexIDList[oesIndex]);
            }
        }

        for (int fboIndex = 0; fboIndex < fboNameList.length; fboIndex++) {
            if (fboIndex < fboTexIDList.length)
                attach2DTex(mProgramObject, fboNameList[fboIndex], fboTexIDList[fboIndex]);
        }

        // Uploads the projection and view matrices built in init. The same values are sent on
        // every draw.
        int GLRenderObj_u_PMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(GLRenderObj_u_PMatrix, 1, false, mLocalProjectionMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");
        int GLRenderObj_u_VMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
        GLLog.checkGlError("glGetUniformLocation");
        GLES20.glUniformMatrix4fv(GLRenderObj_u_VMatrix, 1, false, localViewMatrix, 0);
        GLLog.checkGlError("glUniformMatrix4fv");

        int uTxIndexHandle = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
        int mPositionHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
        int mTexturesHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
        int uMMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");

        // A strip rotated past 90 degrees shows its back face and is culled. Out strips end at
        // -110 degrees and so vanish, and In strips starting at 105 degrees stay hidden until they
        // pass 90.
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glFrontFace(GLES20.GL_CCW);
        // Sends -1 when rendering to an FBO and 1 otherwise.
        int u_FlipHandle = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
        if(isUpsideDown) {
            GLES20.glUniform1f(u_FlipHandle, -1.0f);
        } else {
            GLES20.glUniform1f(u_FlipHandle, 1.0f);
        }

        // One scratch matrix is reset and reused for every strip.
        float[] transform = new float[16];
        GLES20.glUniform1i(uTxIndexHandle, 0);
        for(int i=0; i< SPIN_COUNT; i++) {
            Matrix.setIdentityM(transform,0);
            // Translate, rotate, then translate back, which makes the quad pivot on its bottom
            // edge (y=-1) at the strip's x offset.
            Matrix.translateM(transform,0, mSpinInfoOut[i].offset,-1f,0f);
            Matrix.rotateM(transform,0, mSpinInfoOut[i].rotate,1.0f,0.0f,0.0f);
            Matrix.translateM(transform,0,0f,1f,0f);
            GLES20.glUniformMatrix4fv(uMMatrixHandle, 1, false, transform, 0);

            // Each strip's texture slice is 8 floats, so moving the buffer position to i*8 selects
            // strip i while the position and index buffers stay shared.
            mTxCoordBuffer.position(i*8);
            GLES20.glVertexAttribPointer(mTexturesHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(mTexturesHandle);
            mPositionBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            mIndicesBuffer.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }

        // Second pass, sampling the other texture index for the In strips.
        GLES20.glUniform1i(uTxIndexHandle, 1);
        for(int i=0; i< SPIN_COUNT; i++) {
            Matrix.setIdentityM(transform,0);
            // Pivot on the top edge (y=+1) instead, so these strips hinge from the top.
            Matrix.translateM(transform,0, mSpinInfoIn[i].offset,1f,0f);
            Matrix.rotateM(transform,0, mSpinInfoIn[i].rotate,1.0f,0.0f,0.0f);
            Matrix.translateM(transform,0,0f,-1f,0f);
            GLES20.glUniformMatrix4fv(uMMatrixHandle, 1, false, transform, 0);

            mTxCoordBuffer.position(i*8);
            GLES20.glVertexAttribPointer(mTexturesHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(mTexturesHandle);

            mPositionBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);
            mIndicesBuffer.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
        }

        // Disable backface culling
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Disable z-buffer
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

    }


}
