/*
 * Runs a block dissolve transition in which the view is cut into a grid of square blocks, each
 * given a pseudo-random threshold shared by its four vertices, and the whole grid is drawn as one
 * indexed triangle list. prepare picks a block size from the type parameter and the view width,
 * rebuilds the grid through ConstructPolygons only when that size changes, and computes the
 * frame's progress. drawRenderObj binds the target, program, uniforms and textures, then feeds in
 * the position, texture coordinate and threshold buffers. prepare must run before the first draw,
 * because the buffers stay null until then.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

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
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

public class Dissolve extends EffectBase
{
    /**
     * Progress for the current frame, after mapping into the progress range and applying the
     * percentage parameter's scale and offset.
     */
    protected float mfProgress;
    /**
     * Per-vertex grid data: two floats per vertex for position and for texture coordinate, one
     * threshold per vertex, and six indices per block.
     */
    private float[] mPosition;
    private float[] mTxCoord;
    private short[] mIndices;
    private float[] mThreshold;

    /**
     * Direct, native-order copies of the arrays above, passed straight to glVertexAttribPointer
     * and glDrawElements.
     */
    private FloatBuffer mPositionBuffer;
    private FloatBuffer mTxCoordBuffer;
    private ShortBuffer mIndicesBuffer;
    private FloatBuffer mThresholdBuffer;
    /**
     * Block edge length in pixels that the current buffers were built for; starting at 0
     * guarantees the first prepare builds them, because the computed size is always at least 1.
     */
    private int m_nBlockSize = 0;
    /**
     * Number of blocks in the grid, that is, columns times rows.
     */
    private int m_uPolygonCount = 0;

    public Dissolve(Map<String, Object> param)
    {
        super(param);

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

        FloatParam percentage = null;

        SelectionParam type = (SelectionParam)mGLFX.getParam("IDS_Tr_Param_Type_Name");
        // A missing type parameter falls back to type 0, which gives the smallest blocks.
        int nType = (type != null ? type.index[0] : 0);

        int nBlockSize = 0;
        // Block size is 4, 8 or 12 pixels per 320 pixels of view width, multiplied before
        // dividing; for example, width 1280 with type 1 gives 8*1280/320 = 32, and width 300 with
        // type 0 gives 1200/320 = 3.
        if(nType == 0)
        {
            nBlockSize = 4 * mViewWidth / 320;
        }
        else if(nType == 1)
        {
            nBlockSize = 8 * mViewWidth / 320;
        }
        else
        {
            nBlockSize = 12 * mViewWidth / 320;
        }

        // Small views can round down to 0; for example, width 50 with type 0 gives 200/320 = 0.
        // Clamping to 1 keeps the grid division in ConstructPolygons defined.
        if(nBlockSize <= 0)
            nBlockSize = 1;

        // Rebuilding allocates new buffers, so it happens only when the block size differs from
        // the one already built.
        if(m_nBlockSize != nBlockSize)
        {
            m_nBlockSize = nBlockSize;
            ConstructPolygons();
        }

        long startTimeUS = (long)param.get("startTime");
        long endTimeUS = (long)param.get("endTime");
        long timeUS = (long)param.get("timeUs");

        float progressStart = (float)param.get("progressStart");
        float progressEnd = (float)param.get("progressEnd");

        // Progress
        mfProgress = ((float)(timeUS - startTimeUS)) / ((float)(endTimeUS - startTimeUS));
        // Maps the time fraction into the range from progressStart to progressEnd; equal start and
        // end times give a zero divisor.
        mfProgress = (progressEnd - progressStart) * mfProgress + progressStart;

        percentage = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
        if(percentage != null)
        {
            mfProgress *= percentage.scale;
            mfProgress += percentage.offset;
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

            Iterator iter = mHandlerMap.keySet().iterator();
            while (iter.hasNext())
            {
                ProgramHandler handler = (ProgramHandler) iter.next();
                handler.bindUniform(mProgramObject);
                GLLog.checkGlError("Handler doWork");
            }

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


            // Set position
            int aPosition = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            // glVertexAttribPointer reads a Buffer from its current position, and
            // ConstructPolygons leaves each buffer positioned at its end after put, so every
            // buffer is rewound before use.
            mPositionBuffer.position(0);
            // Two floats per vertex with stride 0, matching the tightly packed layout that
            // ConstructPolygons writes.
            GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(aPosition);

            // Set texCoord
            int atexCoords = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(atexCoords, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(atexCoords);

            // Set threshold
            int aThreshold = GLES20.glGetAttribLocation(mProgramObject, "a_Threshold");
            mThresholdBuffer.position(0);
            // One float per vertex; all four vertices of a block carry the same value, so the
            // whole block shares one threshold.
            GLES20.glVertexAttribPointer(aThreshold, 1, GLES20.GL_FLOAT, false, 0, mThresholdBuffer);
            GLES20.glEnableVertexAttribArray(aThreshold);

            // Set index
            mIndicesBuffer.position(0);
            // Six indices per block draw its two triangles; the index data holds exactly
            // m_uPolygonCount * 6 entries.
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, m_uPolygonCount * 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

        }
    }

    private void ConstructPolygons()
    {
        // Uses ceiling division so that partial blocks at the right and bottom edges still get a
        // block. For example, 1280x720 with block size 32 gives 40 columns and (720+31)/32 = 23
        // rows, for 920 blocks, and the last row reaches past the edge to 23*32 = 736 pixels.
        int num_hor = (mViewWidth + m_nBlockSize - 1) / (m_nBlockSize);
        int num_ver = (mViewHeight + m_nBlockSize - 1)/ (m_nBlockSize);
        m_uPolygonCount = num_hor * num_ver;

        // Four vertices per block, with none shared between neighbours, so each block can carry
        // its own threshold.
        mPosition = new float[m_uPolygonCount * 4 * 2];
        mTxCoord = new float[m_uPolygonCount * 4 * 2];
        mIndices = new short[m_uPolygonCount * 6];
        mThreshold = new float[m_uPolygonCount * 4];

        // initialize vertex byte buffer for shape coordinates
        ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(mPosition.length * 4); // (number of coordinate values * 4 bytes per float)
        vertexByteBuffer.order(ByteOrder.nativeOrder());  // use the device hardware's native byte order
        mPositionBuffer = vertexByteBuffer.asFloatBuffer();  // create a floating point buffer from the ByteBuffer

        // initialize texCoord byte buffer for shape coordinates
        ByteBuffer txByteBuffer = ByteBuffer.allocateDirect(mTxCoord.length * 4); // (number of coordinate values * 4 bytes per float)
        txByteBuffer.order(ByteOrder.nativeOrder());  // use the device hardware's native byte order
        mTxCoordBuffer = txByteBuffer.asFloatBuffer();  // create a floating point buffer from the ByteBuffer

        // Indices are stored as shorts and drawn as GL_UNSIGNED_SHORT, so vertex numbers up to
        // 65535 fit, which allows up to 16384 blocks of four vertices each.
        ByteBuffer index_byteBuffer = ByteBuffer.allocateDirect(mIndices.length * 4);
        index_byteBuffer.order(ByteOrder.nativeOrder());
        mIndicesBuffer = index_byteBuffer.asShortBuffer();

        ByteBuffer threshold_byteBuffer = ByteBuffer.allocateDirect(mThreshold.length * 4);
        threshold_byteBuffer.order(ByteOrder.nativeOrder());
        mThresholdBuffer = threshold_byteBuffer.asFloatBuffer();

        // Block size as a fraction of the view height and width, used directly for texture
        // coordinates and doubled for the -1 to 1 position range.
        float vBlockSize = (float)(m_nBlockSize) / mViewHeight;
        float hBlockSize = (float)(m_nBlockSize) / mViewWidth;

        int index = 0;
        int threshold_index = 0;
        // The fixed seed yields the same threshold pattern on every rebuild, so the dissolve
        // pattern is reproducible.
        Random random = new Random(20150729);

        // Rows run from top to bottom: position y starts at 1 and falls by 2*vBlockSize per row,
        // while texture t starts at 0 and rises by vBlockSize, so row 0 samples t from 0 to
        // vBlockSize.
        for(int y = 0; y < num_ver; y++)
        {
            for(int x = 0; x < num_hor; x++)
            {
                // Draws one value in [0, 1) per block, in row-major order.
                float value = (float)random.nextDouble();
                // Top left
                mPosition[index + 0] = -1.0f + hBlockSize * x * 2.0f;
                mPosition[index + 1] = 1.0f - vBlockSize * y * 2.0f;

                // Top right
                mPosition[index + 2] = -1.0f + hBlockSize * (x + 1) * 2.0f;
                mPosition[index + 3] = 1.0f - vBlockSize * y * 2.0f;

                // Bottom right
                mPosition[index + 4] = -1.0f + hBlockSize * (x + 1) * 2.0f;
                mPosition[index + 5] = 1.0f - vBlockSize * (y + 1) * 2.0f;

                // Bottom left
                mPosition[index + 6] = -1.0f + hBlockSize * x * 2.0f;
                mPosition[index + 7] = 1.0f - vBlockSize * (y + 1) * 2.0f;

                // Top left
                mTxCoord[index + 0] = hBlockSize * x;
                mTxCoord[index + 1] = vBlockSize * y;

                // Top right
                mTxCoord[index + 2] = hBlockSize * (x + 1);
                mTxCoord[index + 3] = vBlockSize * y;

                // Bottom right
                mTxCoord[index + 4] = hBlockSize * (x + 1);
                mTxCoord[index + 5] = vBlockSize * (y + 1);

                // Bottom left
                mTxCoord[index + 6] = hBlockSize * x;
                mTxCoord[index + 7] = vBlockSize * (y + 1);

                // Threshold
                mThreshold[threshold_index + 0] = value;
                mThreshold[threshold_index + 1] = value;
                mThreshold[threshold_index + 2] = value;
                mThreshold[threshold_index + 3] = value;

                // Each block consumes eight floats of position data, eight of texture data, and
                // four thresholds.
                index += 8;
                threshold_index += 4;
            }
        }

        index = 0;
        int polygon_index = 0;
        for(int i = 0; i < m_uPolygonCount; i++)
        {
            // Vertices run top-left, top-right, bottom-right, bottom-left, so these indices form
            // the triangles (TL, TR, BR) and (BR, BL, TL).
            mIndices[index + 0] = (short)polygon_index;
            mIndices[index + 1] = (short)(polygon_index + 1);
            mIndices[index + 2] = (short)(polygon_index + 2);
            mIndices[index + 3] = (short)(polygon_index + 2);
            mIndices[index + 4] = (short)(polygon_index + 3);
            mIndices[index + 5] = (short)(polygon_index);

            polygon_index += 4;
            index += 6;
        }

        // Copies the arrays into the direct buffers from the start; drawRenderObj rewinds them
        // again before use.
        mPositionBuffer.position(0);
        mPositionBuffer.put(mPosition, 0, mPosition.length);

        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(mTxCoord, 0, mTxCoord.length);

        mIndicesBuffer.position(0);
        mIndicesBuffer.put(mIndices, 0, mIndices.length);

        mThresholdBuffer.position(0);
        mThresholdBuffer.put(mThreshold, 0, mThreshold.length);
    }
}
