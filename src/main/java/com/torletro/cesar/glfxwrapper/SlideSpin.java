/*
 * Draws a transition that cuts the frame into eight vertical strips, each spinning half a turn
 * about the vertical axis one after another, so the quad that samples texture index 0 gives way to
 * the one that samples index 1. init builds the shared vertex, texture-coordinate and index
 * buffers and each strip's horizontal offset. prepare turns the current time into a rotation angle
 * and a light amount per strip. drawRenderObj draws every strip as two back-to-back quads from
 * those values. init must run before prepare, and prepare before drawRenderObj, because each later
 * step reads what the earlier one filled in.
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.Map;

public class SlideSpin extends EffectBase {
    
	/**
	 * Quad for a strip's front face, wound counter-clockwise as seen from the camera, so it
	 * survives back-face culling while the strip is turned less than 90 degrees.
	 */
	private FloatBuffer mPositionBuffer;
	/**
	 * The same quad mirrored in x, so it is clockwise from the camera and only drawn once the
	 * strip is past 90 degrees. A 180 degree turn brings its vertices back onto the front quad's
	 * positions, so the texture does not appear mirrored.
	 */
	private FloatBuffer mPositionBuffer2;
	/**
	 * Texture coordinates for all eight strips, four vertices of two floats each (64 floats);
	 * strip k starts at float k*8.
	 */
	private FloatBuffer mTxCoordBuffer;
	private ShortBuffer mIndicesBuffer;
	/**
	 * One entry per strip, created in init and updated by prepare.
	 */
	private SpinInfo[] mSpinInfo = new SpinInfo[SPIN_COUNT];
	private float mRatio;
    /**
     * Half the width of one strip in eye space; eight strips of width 2*mHalfWidth span -mRatio to
     * mRatio.
     */
    private float mHalfWidth;
    
    
    private static final int SPIN_COUNT = 8;
    /**
     * Share of the overall progress that each strip takes to turn 180 degrees.
     */
    private static final float SPIN_DURATION = 0.45f;
    // delay between the start of neighbouring strips
    private static final float mSpinInterval = 0.07857143f;
    private float[] mLocalProjectionMatrix = new float[16];
    
    protected float[] localViewMatrix = new float[16];
    /**
     * 0 spins strips from 180 to 0 degrees starting with the rightmost strip; any other value
     * spins 0 to 180 starting with the leftmost.
     */
    private int mDirection;
    
    /**
     * Registers two plane shapes with the crop rectangle from the effect parameters; the strip
     * drawing in drawRenderObj uses this class's own buffers instead.
     */
    public SlideSpin(Map<String, Object> param) {   
        super(param);
        mGLShapeList.add(new RotatedPlane.Builder()
        .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
        .build());
        mGLShapeList.add(new RotatedPlane.Builder()
        .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
        .build());
    }
    
    @Override
    public void init(Map<String, Object> param) {
        super.init(param);
        mRatio = (float)mViewWidth/(float)mViewHeight;
        // With the eye 5 units away, the near plane at 4 and a near half-height of 0.8, the
        // half-height at z = 0 is 0.8 * 5 / 4 = 1.0 and the half-width is mRatio. An unrotated row
        // of strips at z = 0 therefore exactly fills the view.
        Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio*0.8f, mRatio*0.8f, -1.0f*0.8f, 1.0f*0.8f, 4.0f, 6.0f);
        Matrix.setLookAtM(localViewMatrix, 0, 
						   0.0f,  0.0f, 5,  //look from
						   0.0f,  0.0f, 0,  //look at
						   0.0f,  1.0f, 0); //which direct is up
		float vertexCoordinate1[];
		float vertexCoordinate2[];
		short indexCoordinate[];
		int j,counter;
        if(mPositionBuffer != null)
            mPositionBuffer = null;
        if (mPositionBuffer2 != null)
            mPositionBuffer2 = null;
            
        // Example: a 16:9 view gives mRatio 1.778 and mHalfWidth 0.222, so each strip is 0.444
        // wide.
        mHalfWidth = mRatio/(float)(8);  //in camera coordinate system. 
        vertexCoordinate1= new float[]{
                 -mHalfWidth,  1.0f, 0.0f,
                 -mHalfWidth, -1.0f, 0.0f,
                  mHalfWidth, -1.0f, 0.0f,
                  mHalfWidth,  1.0f, 0.0f,};
        mPositionBuffer = ByteBuffer.allocateDirect(vertexCoordinate1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mPositionBuffer).position(0);
        mPositionBuffer.put(vertexCoordinate1,0,vertexCoordinate1.length);
        vertexCoordinate2= new float[]{
                  mHalfWidth,  1.0f, 0.0f,
                  mHalfWidth, -1.0f, 0.0f,
                 -mHalfWidth, -1.0f, 0.0f,
                 -mHalfWidth,  1.0f, 0.0f,};
        mPositionBuffer2 = ByteBuffer.allocateDirect(vertexCoordinate2.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) mPositionBuffer2).position(0);
        mPositionBuffer2.put(vertexCoordinate2,0, vertexCoordinate2.length);


        if(mTxCoordBuffer != null)
            mTxCoordBuffer = null;
        counter=0;
        vertexCoordinate1= new float[64];
        // Strip j samples the u range j/8 to (j+1)/8 over the full v range, with v = 0 on the top
        // vertices and v = 1 on the bottom ones. This follows the vertex order of the front quad.
        for(j=0;j<SPIN_COUNT;j++)
            {                
                vertexCoordinate1[counter]=(float)j*(1.0f/(float)SPIN_COUNT);
                vertexCoordinate1[counter+1]=0.0f;                 
                vertexCoordinate1[counter+2]=(float)j*(1.0f/(float)SPIN_COUNT);
                vertexCoordinate1[counter+3]=1.0f;
                vertexCoordinate1[counter+4]=(float)(j+1)*(1.0f/(float)SPIN_COUNT);
                vertexCoordinate1[counter+5]=1.0f;
                vertexCoordinate1[counter+6]=(float)(j+1)*(1.0f/(float)SPIN_COUNT);
                vertexCoordinate1[counter+7]=0.0f;
                counter+=8;                
            }
            //texture array            
            mTxCoordBuffer = ByteBuffer.allocateDirect(vertexCoordinate1.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            ((Buffer) mTxCoordBuffer).position(0);
            mTxCoordBuffer.put(vertexCoordinate1,0,vertexCoordinate1.length);
            
        if(mIndicesBuffer != null)
            mIndicesBuffer = null;
        // Two triangles, 0-1-2 and 2-3-0, cover the quad and keep the winding of the vertex list,
        // which the culling in drawRenderObj relies on.
        indexCoordinate = new short[]{0,1,2,2,3,0};
        mIndicesBuffer = ByteBuffer.allocateDirect(indexCoordinate.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) mIndicesBuffer).position(0);
        mIndicesBuffer.put(indexCoordinate,0,indexCoordinate.length);

        // Only index 0 is tested later; every other selection takes the second branch.
        mDirection = (int)((SelectionParam)mGLFX.getParam("IDS_Tr_Param_Direction_Name;Left;Right")).index[0];

		for(int k=0;k<SPIN_COUNT;k++){
			mSpinInfo[k] = new SpinInfo();
			// Centre of strip k: k = 0 sits at -mRatio + mHalfWidth and k = 7 at mRatio -
			// mHalfWidth, so neighbouring strips touch without overlapping.
			mSpinInfo[k].offset=(-mRatio+mHalfWidth)+((mHalfWidth*2.0f)*k);
		}

    }
    
    @Override
    public void prepare(Map<String, Object> param) {
        super.prepare(param);
        long startTime = (Long)param.get("startTime");
        long endTime = (Long)param.get("endTime");
        long timeUs = (Long)param.get("timeUs");
        float progressStart = (Float) (param.get("progressStart"));            
        float progressEnd = (Float) (param.get("progressEnd"));
        // Linear map of the elapsed time onto the progress range; e.g. startTime 0, endTime 1000
        // and timeUs 250 with progress 0 to 1 give 0.25.
        float progressOfRegion = progressStart + (progressEnd - progressStart) * ((float)(timeUs - startTime) / (endTime - startTime));
        FloatParam direction = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
		float value;
		// Without this parameter the strips keep the angles and light from the previous call.
		if(direction != null){
			progressOfRegion=progressOfRegion*direction.scale+direction.offset;
			for(int i=0;i<SPIN_COUNT;i++){
				if(mDirection==0){
					// The delay grows towards the left, so strip 7 starts first and strip 0 last,
					// and each angle falls from 180 to 0.
					value = Math.min(1.0f, Math.max(0.0f, (progressOfRegion-((SPIN_COUNT-1-i)*mSpinInterval))/SPIN_DURATION));
					mSpinInfo[i].rotate = (1-value) * 180.0f;
				}
				else{
					// value is the strip's own progress after subtracting its delay, clamped to
					// 0..1. Example: strip 2 at progress 0.5 gives (0.5 - 2 * 0.0786) / 0.45 =
					// 0.762, which is 137 degrees.
					value = Math.min(1.0f, Math.max(0.0f, (progressOfRegion-((i)*mSpinInterval))/SPIN_DURATION));
					mSpinInfo[i].rotate = value * 180.0f;
				}
				float degtorad = mSpinInfo[i].rotate*0.0174533f;
				// 0.0174533 converts degrees to radians. light is 0 when the strip lies flat
				// either way round and peaks at 0.47 when it is edge-on at 90 degrees; at 137
				// degrees it is about 0.32.
				mSpinInfo[i].light = (float)Math.sin((double)degtorad)*0.47f;
			}
		}
    }
   
    @Override
    public void drawRenderObj(Map<String, Object> param) {
    	boolean isRenderToFBO = (Boolean)param.get("renderToFBO");
        String[] oesNameList = (String[])param.get("oesNameList");
        int[] oesTexIDList = (int[])param.get("oesTexIDList");
        String[] fboNameList = (String[])param.get("fboNameList");
        int[] fboTexIDList = (int[])param.get("fboTexIDList");
        String renderMode = (String)param.get("renderMode");
        
        // Drawing is skipped entirely while mProgramObject is -1.
        if (mProgramObject != -1){
            // Render modes other than these two leave the current framebuffer bound and uncleared.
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
            GLLog.checkGlError("glUseProgram: obj.getProgramObject="+	mProgramObject);
			// Each handler pushes its uniform values into the program in use, so this loop has to
			// come after glUseProgram.
			Iterator it = mHandlerMap.keySet().iterator();
			while (it.hasNext()) 
			{
				ProgramHandler handler = (ProgramHandler)it.next();
                handler.bindUniform(mProgramObject);
                GLLog.checkGlError("Handler doWork");
            }
            // Names and texture ids are paired by index; surplus entries in the longer array are
            // ignored.
            for(int i = 0; i<oesNameList.length && i<oesTexIDList.length; i++){
                attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
            }
            for(int i = 0; i<fboNameList.length && i<fboTexIDList.length; i++){
                attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
            }
			// set u_pMatrix uniform
            int pMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(pMatrixHandle, 1, false, mLocalProjectionMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			// set u_vMatrix uniform
			int vMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
			GLLog.checkGlError("glGetUniformLocation");
            GLES20.glUniformMatrix4fv(vMatrixHandle, 1, false, localViewMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
				
			int txIndex = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");

            int posHandle = GLES20.glGetAttribLocation(mProgramObject, "a_position");
            int txHandle = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
            int modelHandle = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix");
            int u_Lighten = GLES20.glGetUniformLocation(mProgramObject, "u_Lighten");
            //enable back cull
				GLES20.glEnable(GLES20.GL_CULL_FACE);
				GLES20.glCullFace(GLES20.GL_BACK);
				GLES20.glFrontFace(GLES20.GL_CCW);// GL_CCW for counter clock-wise
            float[] modelMatrix = new float[16];
			for(int k=0;k<8;k++){
			    Matrix.setIdentityM(modelMatrix, 0);			
				// Rotating after translating spins the strip about its own vertical centre line
				// while it stays at its offset.
				Matrix.translateM(modelMatrix, 0, mSpinInfo[k].offset,0.0f,0.0f);
				Matrix.rotateM(modelMatrix, 0, mSpinInfo[k].rotate, 0.0f, 1.0f, 0.0f);
                GLES20.glUniformMatrix4fv(modelHandle, 1, false, modelMatrix,0);
					
                    ((Buffer) mTxCoordBuffer).position(k*8);
                    GLES20.glVertexAttribPointer(txHandle, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
                    GLES20.glEnableVertexAttribArray(txHandle);
                int u_Flip = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
                if(isRenderToFBO)
                    GLES20.glUniform1f(u_Flip, -1.0f);
                else
                    GLES20.glUniform1f(u_Flip, 1.0f);
                    
                // Whichever way the strips turn, the quad visible at the start samples texture
                // index 0 and the one visible at the end samples index 1. In both branches the
                // mirrored quad gets u_Lighten 1 - light and the front quad 1 + light.
                if(mDirection==0)
                {
                    GLES20.glUniform1f(u_Lighten, 1.0f - mSpinInfo[k].light);                
                    GLES20.glUniform1i(txIndex, 0);                
                        ((Buffer) mPositionBuffer2).position(0);
                    GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                    GLES20.glEnableVertexAttribArray(posHandle);
                        ((Buffer) mIndicesBuffer).position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);                    
                    
                    GLES20.glUniform1f(u_Lighten, 1.0f + mSpinInfo[k].light);                
                    GLES20.glUniform1i(txIndex, 1);                
                        ((Buffer) mPositionBuffer).position(0);
                    GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                    GLES20.glEnableVertexAttribArray(posHandle);
                        ((Buffer) mIndicesBuffer).position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
                }
                else
                {
                    GLES20.glUniform1f(u_Lighten, 1.0f + mSpinInfo[k].light);                
                    GLES20.glUniform1i(txIndex, 0);                
                        ((Buffer) mPositionBuffer).position(0);
                    GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
                    GLES20.glEnableVertexAttribArray(posHandle);
                        ((Buffer) mIndicesBuffer).position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);                    
                    
                    GLES20.glUniform1f(u_Lighten, 1.0f - mSpinInfo[k].light);                
                    GLES20.glUniform1i(txIndex, 1);                
                        ((Buffer) mPositionBuffer2).position(0);
                    GLES20.glVertexAttribPointer(posHandle, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer2);
                    GLES20.glEnableVertexAttribArray(posHandle);
                        ((Buffer) mIndicesBuffer).position(0);
                    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);                    
                  
                }
            }

			// Culling is turned off again so later drawing in this context is not culled.
			GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }
    
	/**
	 * Per-strip state: rotate is degrees about the y axis, offset the strip's x centre in eye
	 * space, and light the shading amount. init sets offset, and prepare overwrites rotate and
	 * light.
	 */
	class SpinInfo{
		float rotate = 0.0f;
		float offset = 0.0f;
		float light = 1.0f;

		public SpinInfo() {}
	}

}
