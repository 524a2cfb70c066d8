/*
 * Renders a transition that first draws a full-view quad, then splits the view into a grid of 9
 * columns of tiles that each spin one full turn and fly off in a chosen direction while moving
 * away from the camera. init must run first: it sizes the grid from the view aspect, gives each
 * tile a seeded pseudo-random start slot and a rotation axis, and builds the camera matrices and
 * vertex buffers. prepare turns the current time into a progress value and rewrites each tile's
 * rotation and offsets in the shared BlockInfo grid. drawRenderObj then reads that grid to build
 * one model matrix per tile.
 */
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
import java.util.Random;
import java.util.Set;

public class Typhoon
        extends EffectBase {
    /**
     * Column count is fixed; init derives the row count from it so that tiles come out roughly
     * square.
     */
    private final int XBlockCount = 9;
    private int YBlockCount;
    /**
     * Share of the overall progress range that each tile's own animation lasts; its reciprocal
     * becomes mBlockSpeed.
     */
    private float mBlockDuration = 0.5f;
    /**
     * Typhoon's own camera, built in init and uploaded by drawRenderObj in place of any caller
     * matrices.
     */
    private float mLocalProjectionMatrix[] = new float[16];
    protected float localViewMatrix[] = new float[16];
    private float mRatio;
    private float mBlockSpeed;
    /**
     * Indexed [row][column], with row 0 at the top; written by init and prepare, read by
     * drawRenderObj.
     */
    private BlockInfo[][] mBlockInfo;
    private FloatBuffer mPositionBuffer;
    /**
     * One tile-sized quad centred at the origin, reused for every tile and placed by its model
     * matrix.
     */
    private FloatBuffer mPositionBuffer2;
    /**
     * Per-tile texture coordinates, 8 floats per tile, in row-major tile order.
     */
    private FloatBuffer mTxCoordBuffer2;
    private ShortBuffer mIndicesBuffer;
    private FloatBuffer mTxCoordBuffer;

    public Typhoon(Map<String, Object> fxMap) {
        super(fxMap);
    }

    @Override
    public void init(Map<String, Object> fxInitMap) {
        super.init(fxInitMap);

        // Integer division floors the row count: for 1920x1080, 9*1080/1920 = 5 rows, giving 45
        // tiles.
        mRatio = (float) mViewWidth / mViewHeight;
        YBlockCount = (XBlockCount * mViewHeight) / mViewWidth;
        int blockCount = (int) ((XBlockCount * YBlockCount));
        mBlockSpeed = 1.0f / mBlockDuration;

        // Start slots are spaced so the latest start plus mBlockDuration ends at progress 1: with
        // 45 tiles, interval = 0.5/44 ≈ 0.0114, and slot 44 starts at 0.5.
        float interval = (1.0f - mBlockDuration) / (blockCount - 1);
        // The tile sizes divide the full quad exactly, which spans -mRatio..mRatio by -1..1. With
        // a ratio of 1.778 and 5 rows, a tile is about 0.395 wide and 0.4 high.
        float blockWidth = 2.0f * mRatio / XBlockCount;
        float blockHeight = 2.0f / YBlockCount;
        float blockWidthHalf = blockWidth / 2.0f;
        float blockHeightHalf = blockHeight / 2.0f;

        // A fixed seed gives the same start order on every init.
        Random random = new Random(20160106);

        mBlockInfo = new BlockInfo[YBlockCount][];
        for (int y = 0; y < YBlockCount; y++) {
            mBlockInfo[y] = new BlockInfo[XBlockCount];
            for (int x = 0; x < XBlockCount; x++) {
                mBlockInfo[y][x] = new BlockInfo();
                // Tile centre: column 0 begins at the left edge -mRatio, and row 0 begins at the
                // top edge 1.
                mBlockInfo[y][x].positionX = -mRatio + blockWidthHalf + blockWidth * x;
                mBlockInfo[y][x].positionY = 1.0f - blockHeightHalf - blockHeight * y;
                // Maps a random draw to a slot in 0..blockCount-1, then to a start in
                // 0..1-mBlockDuration; several tiles may share a slot.
                mBlockInfo[y][x].startProgress = ((int) (1000 * (float) random.nextDouble()) % blockCount) * interval;
                // Each tile spins about a diagonal axis with two components set, cycling with x+y:
                // remainder 0 gives (0,1,1), 1 gives (1,1,0), 2 gives (1,0,1).
                mBlockInfo[y][x].axisX = ((x + y) % 3) != 0 ? 1.0f : 0.0f;
                mBlockInfo[y][x].axisY = ((x + y + 1) % 3) != 0 ? 1.0f : 0.0f;
                mBlockInfo[y][x].axisZ = ((x + y + 2) % 3) != 0 ? 1.0f : 0.0f;
            }
        }

        // The eye sits at z=5, so the z=0 plane is 5 units away. The frustum is ±0.8 high at the
        // near distance 4, which makes it ±1 high and ±mRatio wide at distance 5, exactly the full
        // quad.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio * 0.8f, mRatio * 0.8f, -0.8f, 0.8f, 4, 10);

        Matrix.setLookAtM(localViewMatrix, 0, 0f, 0f,
                5, 0f, 0f, 0f, 0f, 1f, 0f);

        if (mPositionBuffer != null) mPositionBuffer = null;
        if (mPositionBuffer2 != null) mPositionBuffer2 = null;
        // Vertex order is top-left, bottom-left, bottom-right, top-right; the index buffer and
        // both texture coordinate sets rely on it.
        float position[] =
                {-mRatio, 1.0f, 0.0f,
                        -mRatio, -1.0f, 0.0f,
                        mRatio, -1.0f, 0.0f,
                        mRatio, 1.0f, 0.0f
                };
        // GLES20 reads client-side vertex data from a direct buffer in native byte order; 12
        // floats of 4 bytes each.
        mPositionBuffer = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBuffer.position(0);
        mPositionBuffer.put(position, 0, 12);

        float position2[] =
                {-blockWidthHalf, blockHeightHalf, 0.0f,
                        -blockWidthHalf, -blockHeightHalf, 0.0f,
                        blockWidthHalf, -blockHeightHalf, 0.0f,
                        blockWidthHalf, blockHeightHalf, 0.0f
                };
        mPositionBuffer2 = ByteBuffer.allocateDirect(12 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mPositionBuffer2.position(0);
        mPositionBuffer2.put(position2, 0, 12);

        if (mTxCoordBuffer != null) mTxCoordBuffer = null;
        if (mTxCoordBuffer2 != null) mTxCoordBuffer2 = null;
        // The top vertices take v=0 and the bottom vertices take v=1.
        float coord[] =
                {
                        0.0f, 0.0f,
                        0.0f, 1.0f,
                        1.0f, 1.0f,
                        1.0f, 0.0f
                };
        mTxCoordBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer.position(0);
        mTxCoordBuffer.put(coord, 0, 8);


        // Tile (x, y) samples its own cell of the texture, with u from x/9 to (x+1)/9 and v from
        // y/YBlockCount to (y+1)/YBlockCount, in the same vertex order as the quads.
        float coord2[] = new float[blockCount * 8];
        int index = 0;
        for (int y = 0; y < YBlockCount; y++) {
            for (int x = 0; x < XBlockCount; x++) {
                coord2[index] = (float) x / XBlockCount;
                coord2[index + 1] = (float) y / YBlockCount;
                coord2[index + 2] = (float) x / XBlockCount;
                coord2[index + 3] = (float) (y + 1) / YBlockCount;
                coord2[index + 4] = (float) (x + 1) / XBlockCount;
                coord2[index + 5] = (float) (y + 1) / YBlockCount;
                coord2[index + 6] = (float) (x + 1) / XBlockCount;
                coord2[index + 7] = (float) y / YBlockCount;
                index = index + 8;
            }
        }
        mTxCoordBuffer2 = ByteBuffer.allocateDirect(coord2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mTxCoordBuffer2.position(0);
        mTxCoordBuffer2.put(coord2, 0, coord2.length);

        if (mIndicesBuffer != null) mIndicesBuffer = null;
        // Two triangles, 0-1-2 and 2-3-0, cover one quad; the full quad and every tile share them.
        short[] VERTEX_INDICES =
                {0, 1, 2,
                        2, 3, 0};
        mIndicesBuffer = ByteBuffer.allocateDirect(6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        mIndicesBuffer.position(0);
        mIndicesBuffer.put(VERTEX_INDICES, 0, 6);
    }

    @Override
    public void prepare(Map<String, Object> fxMap) {
        super.prepare(fxMap);
        // Unboxing casts: a missing key or a differently boxed value throws here.
        long startTime = (long) fxMap.get("startTime");
        long endTime = (long) fxMap.get("endTime");
        long timeUs = (long) fxMap.get("timeUs");
        float progressStart = (float) fxMap.get("progressStart");
        float progressEnd = (float) fxMap.get("progressEnd");


        // The selection index picks the travel direction: 0 up, 1 down, 2 left, anything else
        // right.
        SelectionParam directionParam = ((SelectionParam) mGLFX.getParam("IDS_Tr_Param_Direction_Name;Up;Down;Left;Right"));
        int direction = directionParam.index[0];
        float dx, dy;
        if (direction == 0) {
            dx = 0.0f;
            dy = 1.0f;
        } else if (direction == 1) {
            dx = 0.0f;
            dy = -1.0f;
        } else if (direction == 2) {
            dx = -1.0f;
            dy = 0.0f;
        } else {
            dx = 1.0f;
            dy = 0.0f;
        }

        // Linear interpolation of clip time into the progress range: start 0, end 1,000,000 and
        // timeUs 250,000 over a 0..1 range give 0.25.
        float progress = progressStart + (float) (timeUs - startTime) / (endTime - startTime) * (progressEnd - progressStart);
        FloatParam percentageParam = ((FloatParam) mGLFX.getParam("IDS_Tr_Param_Percentage_Name"));
        // Without this parameter the tiles keep the state left by the previous call.
        if (percentageParam != null) {

            float start = percentageParam.offset;
            float end = percentageParam.scale;
            // The parameter's offset and scale remap progress as progress*scale+offset.
            progress = progress * end + start;

            for (int y = 0; y < YBlockCount; y++) {
                for (int x = 0; x < XBlockCount; x++) {
                    // Each tile runs over its own window: start 0.2 and progress 0.6 give
                    // (0.6-0.2)*2 = 0.8. The result clamps to 0 before the window and to 1 after
                    // it.
                    float itemProgress = Math.max(0.0f, Math.min(1.0f, (progress - mBlockInfo[y][x].startProgress) * mBlockSpeed));
                    // A tile turns 360 degrees across its window, while squared progress makes its
                    // travel ease in. At 0.8 it moves 1.92 along the direction (scaled by mRatio
                    // horizontally) and 0.96 away from the camera.
                    mBlockInfo[y][x].rotate = itemProgress * 360f;

                    mBlockInfo[y][x].offsetX = itemProgress * itemProgress * 3 * mRatio * dx;
                    mBlockInfo[y][x].offsetY = dy * itemProgress * itemProgress * 3;
                    mBlockInfo[y][x].offsetZ = -itemProgress * itemProgress * 1.5f;
                }
            }
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> fxMap) {
        boolean renderToFBO = (boolean) fxMap.get("renderToFBO");
        String[] oesNameList = (String[]) fxMap.get("oesNameList");
        int[] oesTexIDList = (int[]) fxMap.get("oesTexIDList");
        String[] fboNameList = (String[]) fxMap.get("fboNameList");
        int[] fboTexIDList = (int[]) fxMap.get("fboTexIDList");
        String renderMode = (String) fxMap.get("renderMode");

        // Skips all drawing while mProgramObject is -1.
        if (this.mProgramObject != -1) {
            // Bind FBO
            if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
                bindFrameBuffer(this.mOutFBObj, this.mOutFBTexID);
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            } else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
                bindPrimaryFramebuffer();
                GLLog.checkGlError("glBindFramebuffer:0");
                GLES20.glClearColor(0f, 0f, 0f, 1f);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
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
                attachOESTex(this.mProgramObject, oesNameList[i], oesTexIDList[i]);
            }

            // Attach 2D Texture
            for (int i = 0; i < fboNameList.length && i < fboTexIDList.length; i++) {
                attach2DTex(this.mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
            // These are the fixed matrices from init, so the tiles' depth offsets are always seen
            // through the same camera.
            int mProjectMatrixID = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(mProjectMatrixID, 1, false, this.mLocalProjectionMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");
            // Attach View Matrix
            int mViewMatrixID = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
            GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(mViewMatrixID, 1, false, this.localViewMatrix, 0);
            GLLog.checkGlError("glUniformMatrix4fv");

            int iTxId = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
            int iPositionLoc = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            int aTextureCoordHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            int mModelMatrixID = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");
            int iFlip = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
            // u_Flip is -1 when drawing into an FBO and 1 otherwise.
            if (renderToFBO) {
                GLES20.glUniform1f(iFlip, -1.0f);
            } else {
                GLES20.glUniform1f(iFlip, 1.0f);
            }
            // First pass draws the full-view quad with u_TxIndex 1 and an identity model matrix,
            // before any tile.
            GLES20.glUniform1i(iTxId, 0x01);

            float[] modelMatrix = new float[16];
            Matrix.setIdentityM(modelMatrix, 0);
            GLES20.glUniformMatrix4fv(mModelMatrixID, 1, false, modelMatrix, 0);

            // GLES20 client-side pointers start at the buffer's current position, so each buffer
            // is rewound before it is passed.
            mTxCoordBuffer.position(0);
            GLES20.glVertexAttribPointer(aTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
            GLES20.glEnableVertexAttribArray(aTextureCoordHandle);

            mPositionBuffer.position(0);
            GLES20.glVertexAttribPointer(iPositionLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
            GLES20.glEnableVertexAttribArray(iPositionLoc);

            mIndicesBuffer.position(0);
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);

            // Second pass draws each tile with u_TxIndex 0.
            GLES20.glUniform1i(iTxId, 0x00);
            for (int y = 0; y < YBlockCount; y++) {
                for (int x = 0; x < XBlockCount; x++) {
                    // Identity, then translate, then rotate builds T·R, so a tile spins about its
                    // own centre before it moves to its rest position plus its animated offset.
                    Matrix.setIdentityM(modelMatrix, 0);
                    Matrix.translateM(modelMatrix, 0,
                            mBlockInfo[y][x].positionX + mBlockInfo[y][x].offsetX,
                            mBlockInfo[y][x].positionY + mBlockInfo[y][x].offsetY,
                            mBlockInfo[y][x].offsetZ
                    );
                    Matrix.rotateM(modelMatrix, 0, mBlockInfo[y][x].rotate,
                            mBlockInfo[y][x].axisX,
                            mBlockInfo[y][x].axisY,
                            mBlockInfo[y][x].axisZ
                    );
                    GLES20.glUniformMatrix4fv(mModelMatrixID, 1, false, modelMatrix, 0);
                    // Moves the start to tile (x, y)'s 8 floats so the shared quad gets that
                    // tile's texture cell; this must match the row-major order built in init.
                    mTxCoordBuffer2.position((y * XBlockCount + x) * 8);
                    GLES20.glVertexAttribPointer(aTextureCoordHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer2);
                    GLES20.glEnableVertexAttribArray(aTextureCoordHandle);

                    mPositionBuffer2.position(0);
                    GLES20.glVertexAttribPointer(iPositionLoc, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                    GLES20.glEnableVertexAttribArray(iPositionLoc);

                    mIndicesBuffer.position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                }
            }
        }
    }

    /**
     * Per-tile state: the rest centre, start slot and axis are fixed in init, while the rotation
     * in degrees and the offsets are rewritten by prepare.
     */
    class BlockInfo {
        float positionX = 0.0f;
        float positionY = 0.0f;

        float offsetX = 0.0f;
        float offsetY = 0.0f;
        float offsetZ = 0.0f;

        float rotate = 0.0f;

        float startProgress = 0.0f;

        float axisX = 0.0f;
        float axisY = 0.0f;
        float axisZ = 0.0f;

        public BlockInfo() {
        }
    }
}
