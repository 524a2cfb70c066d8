/*
 * Draws a transition that cuts the frame into a grid of square pixel blocks. Each block is a quad
 * with a random offset and a random threshold, and the shader reads these together with one shared
 * progress value. prepare picks a block size from the view size and rebuilds the grid only when
 * that size changes. It also turns the clip time into a progress value that is 0 at both ends of
 * the normalized progress and peaks in the middle. drawRenderObj binds the target, uniforms,
 * textures and the per-vertex buffers filled by ConstructPolygons, then draws the quads in batches
 * that fit 16-bit indices. prepare must run before the first draw, because the vertex buffers
 * exist only after it.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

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
import java.util.Random;

public class Blizzard extends EffectBase{

    /**
     * Per-quad data: six indices, and eight floats each of position, offset and texture
     * coordinates (four vertices of two components), plus four thresholds. Each array is mirrored
     * into the direct buffer declared after it, which is what GL reads.
     */
    private short mIndices[];
    private ShortBuffer mIndicesBuffer;
    private float mPosition[];
    private FloatBuffer mPositionBuffer;
    private float mPositionOffset[];
    private FloatBuffer mPositionOffsetBuffer;
    private float mTxCoord[];
    private FloatBuffer mTxCoordBuffer;
    private float mThreshold[];
    private FloatBuffer mThresholdBuffer;

    /**
     * Block edge in pixels. Starting at 0 makes the first prepare build the grid, because the
     * computed size is at least 1.
     */
    private int m_nBlockSize = 0;
    /**
     * Quad count of the grid, set by ConstructPolygons; drawRenderObj uses it to size its draw
     * batches.
     */
    private int m_uPolygonCount = 0;
    /**
     * Written by prepare and uploaded as u_MoveProgress by drawRenderObj.
     */
    protected float mfMoveProgress;

    // Constructor
    public Blizzard(Map<String, Object> initParam) {
        super(initParam);

        //Add two rotatedPlane
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
    }

    @Override
    public void prepare(Map<String, Object> frameInfo) {
        super.prepare(frameInfo);
        // The block edge scales with the longer view side, so that side gets about 160 blocks;
        // e.g. 1920x1080 gives 2 * 1920 / 320 = 12 pixels. Sides under 160 pixels give 0, which is
        // clamped to 1.
        int nPolygonSize = 2 * Math.max(mViewWidth, mViewHeight) / 320;
        if (nPolygonSize <=0)
            nPolygonSize = 1;

        // The grid is rebuilt only when the block size changes, so the random layout stays fixed
        // from frame to frame.
        if (m_nBlockSize != nPolygonSize) {
            m_nBlockSize = nPolygonSize;
            ConstructPolygons();
        }

        long clipStartInTimeUs = (long) frameInfo.get("startTime");
        long clipEndInTimeUs   = (long) frameInfo.get("endTime");

        float progressStart    = (float)frameInfo.get("progressStart");
        float progressEnd      = (float)frameInfo.get("progressEnd");
        long  currentTimeUs = (long)frameInfo.get("timeUs");
        //calculate progress
        mfMoveProgress = (float) (currentTimeUs - clipStartInTimeUs) / (clipEndInTimeUs - clipStartInTimeUs);
        // The elapsed fraction of the clip, from the line above, is mapped into the window from
        // progressStart to progressEnd; e.g. halfway through a clip with a 0 to 1 window gives
        // 0.5.
        mfMoveProgress = progressStart + (progressEnd - progressStart) * mfMoveProgress;


        //Compute speed param offset
        FloatParam percentage = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
        // Without the percentage parameter the progress stays unscaled.
        if ( percentage != null){
            mfMoveProgress = mfMoveProgress * percentage.scale  + percentage.offset ;
        }
            // Inside (0.3, 0.7) the progress is eased away from 0.5. Below 0.5, p becomes p -
            // 2.4(p - 0.3)^2, so 0.4 becomes 0.376. At 0.5 and above, the same curve is mirrored,
            // so 0.6 becomes 0.624 and 0.5 becomes 0.596.
            if (mfMoveProgress > 0.3f && mfMoveProgress < 0.7f)
        {
            if (mfMoveProgress < 0.5f)
            {
                mfMoveProgress -= (mfMoveProgress - 0.3f) * 2.4f * (mfMoveProgress - 0.3f);
            }
            else
            {
                mfMoveProgress = 1.0f - mfMoveProgress;
                mfMoveProgress -= (mfMoveProgress - 0.3f) * 2.4f * (mfMoveProgress - 0.3f);
                mfMoveProgress = 1.0f - mfMoveProgress;
            }
        }

        // Folds into a triangle that is 0 at 0 and 1 and peaks at 0.5, then doubles it. The eased
        // 0.596 at p = 0.5 ends as 0.808, and any value at or outside 0.3 and 0.7 ends at 0.6 or
        // less.
        mfMoveProgress = 0.5f - Math.abs(mfMoveProgress - 0.5f);
        mfMoveProgress = 2 * mfMoveProgress;
    }
    /**
     * Does nothing while mProgramObject is -1. Reads the render mode, texture lists and matrices
     * from runInfo, and needs the buffers that prepare builds.
     */
    @Override public void drawRenderObj(Map<String, Object> runInfo){
        boolean bRenderToFBO = (boolean) runInfo.get("renderToFBO");

        String[] OESNameList = (String[]) runInfo.get("oesNameList");
        int[] OESTexIDList = (int[]) runInfo.get("oesTexIDList");

        String[] fboNameList = (String[]) runInfo.get("fboNameList");
        int[] fboTexIDList = (int[]) runInfo.get("fboTexIDList");

        float[] projectionMatrix = (float[]) runInfo.get("projectionMatrix");
        float[] viewMatrix = (float[]) runInfo.get("viewMatrix");

        // bind to FBOs if needed
        String renderMode = (String) runInfo.get("renderMode");
        if (mProgramObject != -1) {
            // FBO output is cleared to opaque black first, screen output binds the default
            // framebuffer, and any other mode keeps the current binding.
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if(renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLLog.checkGlError("glBindFramebuffer:0");
            }

            GLLog.resetActiveTexture(0);
            GLES20.glUseProgram(mProgramObject);
            GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
            for (ProgramHandler handler : mHandlerMap.keySet()) {
                handler.bindUniform(mProgramObject);
                GLLog.checkGlError("Handler doWork");
            }

            // Names and IDs are paired by index; surplus entries in the longer list are ignored.
            for (int i = 0; i < OESNameList.length && i < OESTexIDList.length; i++) {
                attachOESTex(mProgramObject, OESNameList[i], OESTexIDList[i]);
            }
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }

            //set the uniform value
            int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, projectionMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");
            int vMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, viewMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");
            int MoveProgress = GLES20.glGetUniformLocation(mProgramObject, "u_MoveProgress");
            GLES20.glUniform1f(MoveProgress, mfMoveProgress);

            //Prepare the  triangle coordinate data
            int mPositionHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            // Each buffer is rewound first, because the put calls in ConstructPolygons leave its
            // position at the end, and the pointer is taken from the current position.
            mPositionBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(mPositionHandle);

            int mPositionOffsetHandle = GLES20.glGetAttribLocation(mProgramObject, "a_positionOffset");
            mPositionOffsetBuffer.position(0);
            GLES20.glVertexAttribPointer(mPositionOffsetHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionOffsetBuffer);
            GLES20.glEnableVertexAttribArray(mPositionOffsetHandle);


            int mTxCoordHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(mTxCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(mTxCoordHandle);

            // Threshold has one component per vertex, so its pointer reads one float and its batch
            // start moves by vertices, not by pairs.
            int mThresholdHandle = GLES20.glGetAttribLocation(mProgramObject, "a_Threshold");
            mThresholdBuffer.position(0);
            GLES20.glVertexAttribPointer(mThresholdHandle, 1, GLES20.GL_FLOAT, false, 0, mThresholdBuffer);
            GLES20.glEnableVertexAttribArray(mThresholdHandle);

            // Draw the triangle
            // Each quad uses six indices. Indices are unsigned 16-bit, so quads are drawn in batches
            // of 65536 / 4 quads. The index pattern repeats for every batch, and the attributes are
            // pointed at the first vertex of each batch.
            int batchQuads = 65536 / 4;
            // Example: 20000 quads draw as 16384 quads (98304 indices) starting at vertex 0, then
            // 3616 quads starting at vertex 65536. The second batch reuses the front of the index
            // buffer, because the indices restart at 0.
            for (int firstQuad = 0; firstQuad < m_uPolygonCount; firstQuad += batchQuads) {
                int firstVertex = firstQuad * 4;
                // Position, offset and texture data hold two floats per vertex, so their start
                // moves to firstVertex * 2.
                mPositionBuffer.position(firstVertex * 2);
                GLES20.glVertexAttribPointer(mPositionHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                mPositionOffsetBuffer.position(firstVertex * 2);
                GLES20.glVertexAttribPointer(mPositionOffsetHandle, 2, GLES20.GL_FLOAT, false, 0, mPositionOffsetBuffer);
                mTxCoordBuffer.position(firstVertex * 2);
                GLES20.glVertexAttribPointer(mTxCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
                mThresholdBuffer.position(firstVertex);
                GLES20.glVertexAttribPointer(mThresholdHandle, 1, GLES20.GL_FLOAT, false, 0, mThresholdBuffer);
                mIndicesBuffer.position(0);
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, Math.min(m_uPolygonCount - firstQuad, batchQuads) * 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
            }
        }
    }


    /**
     * Builds the grid from the current view size and m_nBlockSize, fills the per-vertex arrays,
     * and copies them into newly allocated native-order direct buffers that replace the previous
     * ones.
     */
    private void ConstructPolygons()
    {
        // Ceiling division gives a partial block at the right or bottom edge its own quad. A
        // 1920x1080 view with 12-pixel blocks gives 160 x 90 = 14400 quads, which is one draw
        // batch.
        int MaxWidth = (mViewWidth + m_nBlockSize - 1) / m_nBlockSize;
        int MaxHeight = (mViewHeight + m_nBlockSize - 1) / m_nBlockSize;
        m_uPolygonCount = MaxWidth * MaxHeight;

        mPosition = new float[m_uPolygonCount * 8];
        mPositionOffset = new float[m_uPolygonCount * 8];
        mTxCoord = new float[m_uPolygonCount * 8];
        mIndices = new short[m_uPolygonCount * 6];
        mThreshold = new float[m_uPolygonCount * 4];

        mPositionBuffer = ByteBuffer.allocateDirect(mPosition.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionOffsetBuffer = ByteBuffer.allocateDirect(mPositionOffset.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer = ByteBuffer.allocateDirect(mTxCoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mIndicesBuffer = ByteBuffer.allocateDirect(mIndices.length * 4).order(ByteOrder.nativeOrder()).asShortBuffer();
        mThresholdBuffer = ByteBuffer.allocateDirect(mThreshold.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

        // One block as a fraction of the view. It is the texture step as is, and is doubled for
        // clip-space positions, which span -1 to 1.
        float widthStride =(float) (m_nBlockSize) / mViewWidth;
        float heightStride = (float) (m_nBlockSize) / mViewHeight;
        int  localposition = 0;
        int localindex = 0;


        // The fixed seed makes every rebuild with the same view and block size produce the same
        // layout.
        Random randomGen = new Random(20150729);
        for (int j = 0; j < MaxHeight; ++j)
        {
            for (int i = 0; i < MaxWidth; ++i)
            {
                // One threshold per quad in [0, 1), shared by its four vertices.
                float threshold = (float)randomGen.nextDouble();

                // A random pixel shift in [-0.25, 0.25) of the view width. The column's index
                // distance from the middle column is compared with it to choose the offset
                // direction.
                int proportionWidth = (int) (((float)randomGen.nextDouble() * 0.5f - 0.25f) * mViewWidth);

                float offsetX = 0;
                // Greater gives a negative offset of up to proportionWidth + width/2 pixels,
                // smaller gives a positive one of up to width/2 - proportionWidth, and equal gives
                // none. E.g. width 1920, proportionWidth 100 and column 50 of 160 (-30 < 100)
                // gives up to 860 pixels. The extra random draw is made only in a taken branch.
                if (i - MaxWidth / 2 > proportionWidth)
                    offsetX = -1.0f * (float)randomGen.nextDouble() * (proportionWidth + mViewWidth / 2);
                else if (i - MaxWidth / 2 < proportionWidth)
                    offsetX = (float)randomGen.nextDouble() * (mViewWidth / 2 - proportionWidth);

                // Converts pixels to clip units: 860 pixels on a 1920 width become about 0.896.
                offsetX = 2.0f * offsetX / mViewWidth;

                // Same scheme vertically, using the row's distance from the middle row and the
                // view height.
                int proportionHeight = (int) (((float)randomGen.nextDouble() * 0.5f - 0.25f) * mViewHeight);

                float offsetY = 0;
                if (j - MaxHeight / 2 > proportionHeight)
                    offsetY = -1.0f * (float)randomGen.nextDouble() * (proportionHeight + mViewHeight / 2);
                else if (j - MaxHeight / 2 < proportionHeight)
                    offsetY = (float)randomGen.nextDouble() * (mViewHeight / 2 - proportionHeight);

                offsetY = 2.0f * offsetY / mViewHeight;

                //position
                mPosition[localposition + 0] = -1.0f + i * widthStride * 2.0f; mPosition[localposition + 1] = 1.0f - j * heightStride * 2.0f;
                mPosition[localposition + 2] = -1.0f + (i + 1) * widthStride * 2.0f; mPosition[localposition + 3] = 1.0f - j * heightStride * 2.0f;
                mPosition[localposition + 4] = -1.0f + (i + 1) * widthStride * 2.0f; mPosition[localposition + 5] = 1.0f - (j + 1) * heightStride * 2.0f;
                mPosition[localposition + 6] = -1.0f + i * widthStride * 2.0f; mPosition[localposition + 7] = 1.0f - (j + 1) * heightStride * 2.0f;

                //positionOffset
                mPositionOffset[localposition + 0] = offsetX; mPositionOffset[localposition + 1] = offsetY;
                mPositionOffset[localposition + 2] = offsetX; mPositionOffset[localposition + 3] = offsetY;
                mPositionOffset[localposition + 4] = offsetX; mPositionOffset[localposition + 5] = offsetY;
                mPositionOffset[localposition + 6] = offsetX; mPositionOffset[localposition + 7] = offsetY;

                //texCoord
                mTxCoord[localposition + 0] = i * widthStride; mTxCoord[localposition + 1] = j * heightStride;
                mTxCoord[localposition + 2] = (i + 1) * widthStride; mTxCoord[localposition + 3] = j * heightStride;
                mTxCoord[localposition + 4] = (i + 1) * widthStride; mTxCoord[localposition + 5] = (j + 1) * heightStride;
                mTxCoord[localposition + 6] = i * widthStride; mTxCoord[localposition + 7] = (j + 1) * heightStride;

                //Threshold
                mThreshold[localindex + 0] = threshold;
                mThreshold[localindex + 1] = threshold;
                mThreshold[localindex + 2] = threshold;
                mThreshold[localindex + 3] = threshold;

                localposition += 8;
                localindex += 4;
            }
        }

        short  localVertex = 0;
        localindex = 0;
        for (int polygonno = 0; polygonno < m_uPolygonCount; ++polygonno)
        {
            // two triangles (0,1,2) and (2,3,0) per quad
            mIndices[localindex] = localVertex;
            mIndices[localindex+1]= (short)(localVertex+1);
            mIndices[localindex+2] = (short)(localVertex+2);
            mIndices[localindex+3]= (short)(localVertex+2);
            mIndices[localindex+4] = (short)(localVertex+3);
            mIndices[localindex+5] = localVertex;

            // Each quad advances the vertex index by 4. The short cast wraps past 32767, and GL
            // reads the result back as unsigned, so the count continues up to 65535 and then
            // restarts at 0 for the next batch of quads.
            localVertex = (short)(localVertex + 4);
            localindex += 6;
        }

        // Each put leaves its buffer's position at the end, which is why drawRenderObj rewinds the
        // buffers before pointing GL at them.
        mPositionBuffer.position(0);
        mPositionBuffer.put(mPosition, 0, mPosition.length);
        mPositionOffsetBuffer.position(0);
        mPositionOffsetBuffer.put(mPositionOffset, 0, mPositionOffset.length);
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(mTxCoord, 0, mTxCoord.length);
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(mIndices, 0, mIndices.length);
        mThresholdBuffer.position(0);
        mThresholdBuffer.put(mThreshold, 0, mThreshold.length);
    }
}
