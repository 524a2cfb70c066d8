/*
 * Renders a noise-masked effect. At init it grows a seeded fractal noise grid, crops it to the
 * view's aspect ratio, normalizes it to 0..255 and uploads it as a texture. Each draw binds that
 * mask, a threshold span, the caller's textures and matrices to the shader, then draws every shape
 * in mGLShapeList, including the crop-bounded plane added in the constructor. init must run, with
 * a GL context current, before drawRenderObj, because only init sets the mask texture id and
 * mCompareRange. The noise helpers share mQuadrate, mSquare, the min/max fields and mMask, so they
 * must run in the order createMaskTexture calls them.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.GLShape;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.ProgramHandler;

import java.nio.IntBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.Random;

public class Burn extends EffectBase {
    /**
     * maskImageMaker turns these into a displacement range of step*0.6+8, so the noise shrinks as
     * the step halves but never drops below about 8 units; at step 2 the range is (int)(1.2+8)=9.
     */
    private static final float MASK_DEGREE1 = 0.6f;
    private static final float MASK_DEGREE2 = 8.0f;
    private static final int MASK_SIZE = 512;
    private static final float COMPARE_RANGE = 30.0f;

    /**
     * Log2 of the noise grid side, used as a shift that turns a row into a flat array offset;
     * maskImageMaker recomputes it.
     */
    private int mSquare = 9;
    private int[] mQuadrate;
    private int[] mMask;

    private int mMaskTexId = -1;
    /**
     * The maximum starts low and the minimum starts high, so the first scanned value replaces
     * both.
     */
    private int m_nMaximum = -4096;
    private int m_nMinimum = 4096;

    private float mCompareRange = 1.0f / 10.0f;

    private Random mRandom;

    public Burn(Map<String, Object> varMap) {
        super(varMap);

        final GLShape shape = new RotatedPlane.Builder().setBounds(
                mGLFX.getParam("cropLeft"),
                mGLFX.getParam("cropTop"),
                mGLFX.getParam("cropWidth"),
                mGLFX.getParam("cropHeight")
        ).build();
        mGLShapeList.add(shape);

        // A fixed seed produces the same noise mask on every run.
        mRandom = new Random(1);
    }

    @Override
    public void init(Map<String, Object> initVcVars) {
        super.init(initVcVars);
        createMaskTexture((Integer) initVcVars.get("viewWidth"), (Integer) initVcVars.get("viewHeight"));
    }

    private void initMaskFBO(int width, int height) {
        // Only the first call creates a texture; later calls keep the stored id.
        if (mMaskTexId != -1) {
            debugLog("initMaskFBO: already init");
            return;
        }

        int[] args = new int[1];
        GLES20.glGenTextures(1, args, 0);
        int textureId = args[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Each int of mMask supplies the four bytes of one RGBA pixel, so mMask must hold exactly
        // width*height entries, as updateMaskTexture builds it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(mMask));
        // This checks whichever framebuffer is currently bound; the result is only logged, and the
        // texture id is stored either way.
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) == GLES20.GL_FRAMEBUFFER_COMPLETE) {
            debugLog("initMaskFBO: ok");
        } else {
            debugLog("initMaskFBO: fail");
        }
        mMaskTexId = textureId;
    }

    @Override
    public void drawRenderObj(Map<String, Object> var) {
        boolean renderToFBO = (Boolean) var.get("renderToFBO");
        String[] oesTexNameList = (String[]) var.get("oesNameList");
        int[] oesTexIDList = (int[]) var.get("oesTexIDList");
        String[] outFBTexNameList = (String[]) var.get("fboNameList");
        int[] outFBTexIDList = (int[]) var.get("fboTexIDList");
        float[] projectionMatrix = (float[]) var.get("projectionMatrix");
        float[] vMatrix = (float[]) var.get("viewMatrix");
        String renderMode = (String) var.get("renderMode");
        // Without a linked program (-1), nothing is bound, cleared or drawn.
        if (mProgramObject != -1) {
            // Any other mode leaves the current framebuffer bound and skips the clear.
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(this.mOutFBObj, mOutFBTexID);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLLog.checkGlError("glBindFramebuffer:0", new Object[0]);
                GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }

            GLLog.resetActiveTexture(0);
            GLES20.glUseProgram(mProgramObject);
            GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject, new Object[0]);

            for (ProgramHandler programHandler : this.mHandlerMap.keySet()) {
                programHandler.bindUniform(mProgramObject);
                GLLog.checkGlError("Handler doWork", new Object[0]);
            }

            // Names and ids are paired by index; the loop stops at the shorter array, so surplus
            // entries are ignored.
            for (int i = 0; i < oesTexNameList.length && i < oesTexIDList.length; i++) {
                attachOESTex(mProgramObject, oesTexNameList[i], oesTexIDList[i]);
            }

            for (int i = 0; i < outFBTexNameList.length && i < outFBTexIDList.length; i++) {
                attach2DTex(mProgramObject, outFBTexNameList[i], outFBTexIDList[i]);
            }
            GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "fCompareRange"), this.mCompareRange);
            // If init has not run, this passes the -1 texture id.
            attach2DTex(mProgramObject, "u_masktexture", this.mMaskTexId);
            int glGetUniformLocation = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLLog.checkGlError("glGetUniformLocation", new Object[0]);
            GLES20.glUniformMatrix4fv(glGetUniformLocation, 1, false, projectionMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv", new Object[0]);
            int glGetUniformLocation2 = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLLog.checkGlError("glGetUniformLocation", new Object[0]);
            GLES20.glUniformMatrix4fv(glGetUniformLocation2, 1, false, vMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv", new Object[0]);
            for (final GLShape shape : this.mGLShapeList) {
                shape.draw(mProgramObject, renderToFBO);
                GLLog.checkGlError("draw shape:", new Object[0]);
            }
        }
    }

    // Builds a power-of-two fractal height map by midpoint displacement.
    private void maskImageMaker(int width, int height, float degree1, float degree2) {
        // The grid is sized from the larger dimension, so the square covers both. For 512x288,
        // width stays 512, the loop gives size 512 and square 9; a width of 300 would round up to
        // 512.
        if (width <= height) {
            width = height;
        }
        int size = 1;
        int square = 0;
        while (size < width) {
            square++;
            size <<= 1;
        }
        this.mSquare = square;
        this.mQuadrate = new int[(size * size)];
        Arrays.fill(this.mQuadrate, 0);
        // Masking wraps row+step or col+step back to 0, which makes the grid tile. On the first
        // pass step equals size, so all four corners read index 0, which holds 0 from the fill.
        int sizeMask = size - 1;
        int step = size;
        while (step > 1) {
            int half = step >> 1;
            // rand(range)-halfRange yields an offset from -halfRange to range-1-halfRange; at step
            // 512 the range is 315 and halfRange is 157, giving -157..157.
            int range = (int) ((((float) step) * degree1) + degree2);
            int halfRange = range / 2;
            for (int row = 0; row < size; row += step) {
                int rowOffset = row << this.mSquare;
                int nextRowOffset = ((row + step) & sizeMask) << this.mSquare;
                for (int col = 0; col < size; col += step) {
                    int nextCol = (col + step) & sizeMask;
                    int midRowOffset = (row + half) << this.mSquare;
                    int midCol = col + half;
                    int topLeft = this.mQuadrate[rowOffset + col];
                    int bottomLeft = this.mQuadrate[nextRowOffset + col];
                    int topRight = this.mQuadrate[rowOffset + nextCol];
                    int bottomRight = this.mQuadrate[nextRowOffset + nextCol];
                    // Each cell writes its centre and its bottom and right edge midpoints; its top
                    // and left midpoints are written, with wrapping, by the cells above and to the
                    // left.
                    this.mQuadrate[midRowOffset + midCol] = (topLeft + bottomLeft + topRight + bottomRight) / 4 + rand(range) - halfRange;
                    this.mQuadrate[midCol + nextRowOffset] = (bottomLeft + bottomRight) / 2 + rand(range) - halfRange;
                    this.mQuadrate[nextCol + midRowOffset] = (topRight + bottomRight) / 2 + rand(range) - halfRange;
                }
            }
            step = half;
        }
    }

    private void updateMaskTexture(int width, int height) {
        int i = 0;
        int index = 0;
        this.mMask = new int[(width * height)];
        for (int y = 0; y < height; y++) {
            int x = 0;
            while (x < width) {
                // x selects the row and y the column, so the grid is read transposed; only this
                // width-by-height corner contributes values and min/max.
                int value = this.mQuadrate[(x << this.mSquare) + y];
                if (value > m_nMaximum) {
                    m_nMaximum = value;
                }
                if (value < m_nMinimum) {
                    m_nMinimum = value;
                }
                this.mMask[index] = value;
                x++;
                index++;
            }
        }

        // Normalize the height values to 0..255.
        int mask;
        while (true) {
            int length = this.mMask.length;
            if (i >= length) {
                return;
            }
            mask = this.mMask[i];
            // For example, min -200, max 400 and value 100 give 300/600*255 = 127.5, stored as
            // 127.
            this.mMask[i] = (int) ((((float) (mask - this.m_nMinimum)) / ((float) (this.m_nMaximum - this.m_nMinimum))) * 255.0f);
            i++;
        }
    }

    private void createMaskTexture(int viewWidth, int viewHeight) {
        // The longer side is scaled to 512 with aspect kept: 1920x1080 gives f≈1.778 and a 512x288
        // mask, while 1080x1920 gives 288x512.
        float f = ((float) viewWidth) / viewHeight;
        if (f > 1.0f) {
            viewWidth = 512;
            viewHeight = (int) (512.0f / f);
        } else {
            viewWidth = (int) (512.0f * f);
            viewHeight = 512;
        }

        // The order matters: the grid and mSquare must exist before cropping, min/max must be set
        // before the compare range, and mMask must be filled before upload.
        maskImageMaker(viewWidth, viewHeight, MASK_DEGREE1, MASK_DEGREE2);
        updateMaskTexture(viewWidth, viewHeight);
        updateCompareRange();

        initMaskFBO(viewWidth, viewHeight);
    }

    private void updateCompareRange() {
        // Expresses 30 raw height units as a fraction of the normalized 0..1 mask span; a spread
        // of 600 gives 0.05.
        this.mCompareRange = ((float) COMPARE_RANGE) / ((float) (this.m_nMaximum - this.m_nMinimum));
    }

    private int rand(int i) {
        // nextInt returns 0..i-1 and needs i > 0, which holds because every range is at least 8.
        return this.mRandom.nextInt(i);
    }
}
