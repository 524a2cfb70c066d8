/*
 * Renders a transition that cuts the view into 16 vertical strips. The outgoing set, drawn with
 * u_TxIndex 0, sinks back in depth one strip after another. The incoming set, drawn with u_TxIndex
 * 1, rises from below with a small overshoot and also draws edge faces. init builds the shared
 * strip geometry, the per-strip texture slices, the camera and a depth renderbuffer; prepare turns
 * the time into per-strip offsets in the two SpinInfo arrays; drawRenderObj draws each strip with
 * its offset as the model matrix. init must run before prepare and drawRenderObj, since both read
 * arrays and buffers that only init fills.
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

public class StripLeft extends EffectBase {
	
	/**
	 * Per-strip translation used as the model matrix: init sets offsetX, prepare sets offsetZ for
	 * outgoing strips and offsetY for incoming ones.
	 */
	class SpinInfo {
		float offsetX = 0.0f;
		float offsetY = 0.0f;
		float offsetZ = 0.0f;
	}
	
	private SpinInfo[] mSpinInfoOut = new SpinInfo[SPIN_COUNT];
	private static final int SPIN_COUNT = 16;
	/**
	 * Outgoing strip i starts 0.02777*i later and lasts 0.35, so strip 15 starts near 0.4166 and
	 * ends near 0.7666 of the scaled progress.
	 */
	private static final float SPIN_DURATION_OUT = 0.35f;
	/**
	 * Incoming strips also start 0.4167 late (in prepare), so strip 15 runs from about 0.8334 to
	 * 1.0.
	 */
	private static final float SPIN_DURATION_IN = 0.1666f;
	private static final float mSpinInterval_Out = 	0.027773334f;
	private static final float mSpinInterval_In = 	0.02778f; 
	
	private SpinInfo[] mSpinInfoIn = new SpinInfo[SPIN_COUNT];
	private float mRatio;
	private float mHalfWidth;
	
	private float[] mLocalProjectionMatrix = new float[16];
	protected float[] localViewMatrix = new float[16];
	/**
	 * -1 means no renderbuffer: init creates one only while it holds -1, and release sets it back.
	 */
	private int[] mLocalDepthRenderBuffer = new int[]{-1};
	
	private FloatBuffer mPositionBuffer;
	private FloatBuffer mTxCoordBuffer;
	private ShortBuffer mIndicesBuffer;
	
	
	public StripLeft(Map<String, Object> aEffectParams) {
		
		super(aEffectParams);	
		
		RotatedPlane alphaPlane = (RotatedPlane) new RotatedPlane.Builder().
				setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).
				build();
		// Both planes use the same crop bounds and go into mGLShapeList in this order; the strips
		// drawn below use their own geometry built in init.
		mGLShapeList.add(alphaPlane);	
		
		RotatedPlane plane = (RotatedPlane) new RotatedPlane.Builder().
				setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).
				build();
		mGLShapeList.add(plane);
		
	}
	
	
	@Override
	public void init(Map<String,Object> aRenderParams) {
		
		super.init(aRenderParams);
		mRatio = (float)mViewWidth / (float)mViewHeight;
		// Worked numbers: the eye sits at z 5 and near is 4, so at z 0 the frustum is 5/4 wider, x
		// ±mRatio and y ±1. Strips at z 0 of height 2 and total width 2*mRatio therefore fill the
		// view exactly, and far 8 leaves room for offsetZ -1.6 plus the 0.1 edge depth.
		Matrix.frustumM(mLocalProjectionMatrix, 0, -mRatio*0.8f, mRatio*0.8f, -0.8f , 0.8f, 4.0f, 8.0f);
		Matrix.setLookAtM(localViewMatrix, 0, 0.0f, 0.0f, 5.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);
 
		
		// Generate plane.
		if(mPositionBuffer !=  null) {
			mPositionBuffer = null;
		}
		
		// Sixteen strips of width mRatio/8 cover 2*mRatio; for mRatio 16/9 ≈ 1.778, halfWidth ≈
		// 0.111.
		final float halfWidth = mRatio/16.0f;
		mHalfWidth = halfWidth;
		final float depth = 0.1f;
		
		// Twelve vertices: a face at z 0 wound counterclockwise as seen from the camera, so
		// back-face culling keeps it, then one edge at y = 1 and one at x = halfWidth, each
		// reaching 0.1 behind the face.
		final float[] oneStrip = new float[] {
				// Strip 1
				-halfWidth, 	1.0f, 	0.0f, 
				-halfWidth, 	-1.0f,	0.0f, 
				halfWidth, 		-1.0f, 	0.0f, 
				halfWidth, 		1.0f,	0.0f, 
				
				// Bottom border
				-halfWidth, 	1.0f, 	-depth, 
				-halfWidth, 	1.0f,	0.0f, 
				halfWidth, 		1.0f, 	0.0f, 
				halfWidth, 		1.0f,	-depth, 
				
				// Right border
				halfWidth, 	1.0f, 	-depth, 
				halfWidth, 	1.0f,	0.0f, 
				halfWidth, 	-1.0f, 	0.0f, 
				halfWidth, 	-1.0f,	-depth, 
		};
		mPositionBuffer = ByteBuffer.allocateDirect(oneStrip.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mPositionBuffer.position(0);
		// This slice will be used to put data, with length multiple of 3 for x, y, z values for each vertex. 
		mPositionBuffer.put(oneStrip, 0, 36);	
		
		// Generate plane tx coord
		if(mTxCoordBuffer != null) {
			mTxCoordBuffer = null;
		}
		
		final float[] uvCoord = new float[SPIN_COUNT * 8];		// Each quad has 8 values (4 vertex * 2 coords)
		final float uvStep = 1.0f/(float)SPIN_COUNT;
		
		int index = 0;
		// Strip i samples u from i/16 to (i+1)/16 (i = 3 gives 0.1875 to 0.25), so neighbours tile
		// the texture. v is 0 on the y = 1 vertices and 1 on the y = -1 ones, following the face's
		// vertex order.
		for(int i = 0; i < SPIN_COUNT; i++) {
			
			uvCoord[index++] = uvStep*i;			// x
			uvCoord[index++] = 0.0f;				// y
			
			uvCoord[index++] = uvStep*i;			// x
			uvCoord[index++] = 1.0f;				// y
			
			uvCoord[index++] =  uvStep*(i+1);  		// x
			uvCoord[index++] =  1.0f;  				// y
			
			uvCoord[index++] =  uvStep*(i+1);  		// x
			uvCoord[index++] =  0.0f;  				// y	
		}
		
		mTxCoordBuffer = ByteBuffer.allocateDirect(uvCoord.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mTxCoordBuffer.position(0);
		mTxCoordBuffer.put(uvCoord, 0, uvCoord.length);
	
		// Generate plane Indices
		if(mIndicesBuffer !=  null) {
			mIndicesBuffer = null;
		}
		
		// The first six indices draw the face from vertices 0..3. All twelve are used only in the
		// edge draw, where the position buffer is shifted by four vertices.
		final short[] indices = new short[] {
			0, 1, 2,		// Strip
			2, 3, 0,		// Strip
			
			4, 5, 6,		// bottom
			6, 7, 4,		// bottom
		};
		
		mIndicesBuffer = ByteBuffer.allocateDirect(indices.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		mIndicesBuffer.position(0);
		mIndicesBuffer.put(indices, 0, indices.length);
		
		
		// Setup a depth buffer for this effect
		if(mLocalDepthRenderBuffer[0] == -1) {
			
			GLES20.glGenRenderbuffers(1, mLocalDepthRenderBuffer, 0);	
			GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, mLocalDepthRenderBuffer[0]);
			// Sized to the view on the first init; drawRenderObj attaches it to whichever
			// framebuffer is bound.
			GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, mViewWidth, mViewHeight);
		}

		
		for(int i = 0; i < SPIN_COUNT; i++) {
			mSpinInfoOut[i] 		= new SpinInfo();
			// Centres run from -mRatio+halfWidth for strip 0 to mRatio-halfWidth for strip 15.
			// Both sets share x, so incoming strip i rises into the slot that outgoing strip i
			// leaves.
			mSpinInfoOut[i].offsetX = -mRatio + halfWidth + (halfWidth * 2.0f) * i;
			
			mSpinInfoIn[i] 			= new SpinInfo();
			mSpinInfoIn[i].offsetX 	= -mRatio + halfWidth + (halfWidth * 2.0f) * i;
		}
		
	}
	
	@Override
	public void release() {

		super.release();
		
		// Deletes only a generated name, then resets to -1 so a later init makes a new one.
		if(mLocalDepthRenderBuffer[0] > 0) {
			GLES20.glDeleteRenderbuffers(1, mLocalDepthRenderBuffer, 0);
			mLocalDepthRenderBuffer[0] = -1;
		}
	}
	
	
	@Override
	public void prepare(Map<String,Object> aRenderParams) {

		super.prepare(aRenderParams);
		
		long startTime = (Long) aRenderParams.get("startTime");		// in micro sec
		long endTime = (Long) aRenderParams.get("endTime");		// in micro sec
		long time = (Long) aRenderParams.get("timeUs");		// in micro sec

		float startProgress = (Float) aRenderParams.get("progressStart");
		float endProgress = (Float) aRenderParams.get("progressEnd");
		
		
		// Percentage of the start and end times (as opposed to the project start and end)
		// Used for transitions
		float progress = startProgress + (endProgress - startProgress) * ((float)(time-startTime)/(float)(endTime-startTime));
		
		FloatParam percentageParam = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
		// Without this parameter the offsets keep their last values, which are zero for y and z
		// after init.
		if(percentageParam != null) {
			// Scaled percentage
			progress = progress * percentageParam.scale + percentageParam.offset;
			
			
			for(int i = 0; i < SPIN_COUNT; i++) {			

				// Out
				// Calculate starting spin Progress
				float spinProgressOut = Math.max(0.0f, (progress - mSpinInterval_Out*i)/SPIN_DURATION_OUT); 
				spinProgressOut = Math.min(1.0f, spinProgressOut);
				
				// During the first 80% the strip moves linearly from z 0 to -1.6; the last 20%
				// brings it forward 0.1 to rest at -1.5.
				if(spinProgressOut < 0.80f) {
					mSpinInfoOut[i].offsetZ = spinProgressOut/0.80f * -1.6f;
				}
				else {
					mSpinInfoOut[i].offsetZ = (spinProgressOut - 0.80f)/0.20f * 0.1f - 1.6f;
				}
				
				
				// In
				float spinProgressIn = Math.max(0.0f, (progress - (0.4167f) - mSpinInterval_In*i)/SPIN_DURATION_IN ); 
				spinProgressIn = Math.min(1.0f, spinProgressIn);
				
				// At -2.0 the strip's top edge sits at y -1, just below the view; it reaches 0.1
				// at 80% and settles to 0 at 1.
				if(spinProgressIn < 0.80f) {
					mSpinInfoIn[i].offsetY	= spinProgressIn/0.80f * 2.1f - 2.0f;
				}
				else {
					mSpinInfoIn[i].offsetY = 0.1f - ((spinProgressIn - 0.80f)/0.20f * 0.1f);
				}
			}
		}
		
	}

	@Override
	public void drawRenderObj(Map<String,Object> aRenderParams) {

		// Every looked-up render param must be present: unboxing or calling a method on a missing
		// one throws NullPointerException.
		boolean flip = (Boolean) aRenderParams.get("renderToFBO");	
		
		String[] oesNameList = (String[]) aRenderParams.get("oesNameList");	
		int[] oesTexIDList = (int[]) aRenderParams.get("oesTexIDList");
		
		String[] fboNameList = (String[]) aRenderParams.get("fboNameList");	
		int[] fboTexIDList = (int[]) aRenderParams.get("fboTexIDList");
		
		String renderMode = (String)aRenderParams.get("renderMode");
		
		// Nothing is drawn while the program handle is -1.
		if (mProgramObject!=-1) {
			
			if(renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			else if(renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
				bindPrimaryFramebuffer();
				GLLog.checkGlError("glBindFramebuffer:0");
				GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}	

			// Depth
			GLES20.glEnable(GLES20.GL_DEPTH_TEST);
			// The depth test needs a depth attachment on the framebuffer bound just above; it is
			// cleared together with colour before any strip is drawn.
			GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, mLocalDepthRenderBuffer[0]);
			GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			GLES20.glClear(GLES20.GL_DEPTH_BUFFER_BIT|GLES20.GL_COLOR_BUFFER_BIT);			
			
			GLLog.resetActiveTexture(0);	
			
			GLES20.glUseProgram(mProgramObject);
			GLLog.checkGlError("glUseProgram: obj.getProgramObject="+mProgramObject);
			
			for(ProgramHandler handler: mHandlerMap.keySet()){
				handler.bindUniform(mProgramObject);
				GLLog.checkGlError("Handler doWork");
			}	

			// Names and ids are paired only up to the shorter of the two lists.
			for (int i=0; i<oesNameList.length && i<oesTexIDList.length; i++) {
				attachOESTex(mProgramObject,oesNameList[i],oesTexIDList[i]);
			}

			for (int i=0; i<fboNameList.length && i<fboTexIDList.length; i++) {
				attach2DTex(mProgramObject,fboNameList[i],fboTexIDList[i]);
			}			
			
			int handlePMatrix;
			handlePMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix" );
			GLLog.checkGlError("glGetUniformLocation");	
			GLES20.glUniformMatrix4fv(handlePMatrix, 1, false, mLocalProjectionMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			int handleVMatrix;
			handleVMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix" );
			GLLog.checkGlError("glGetUniformLocation");	
			GLES20.glUniformMatrix4fv(handleVMatrix, 1, false, localViewMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			final int handleTxIndex = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
			final int handlePosition = GLES20.glGetAttribLocation(mProgramObject, "a_position");
			final int handleTxCoord = GLES20.glGetAttribLocation(mProgramObject, "a_texCoords");
			
			final int handleMMatrix = GLES20.glGetUniformLocation(mProgramObject, "u_MMatrix" );
			
			final int handleSide = GLES20.glGetUniformLocation(mProgramObject, "u_Side" );
			
			
			// Enable back face culling
			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glCullFace(GLES20.GL_BACK);
			GLES20.glFrontFace(GLES20.GL_CCW);
			
			final int handleFlip = GLES20.glGetUniformLocation(mProgramObject, "u_Flip");
			if(flip){
				GLES20.glUniform1f(handleFlip, -1.0f);
			}
			else{
				GLES20.glUniform1f(handleFlip, 1.0f);
			}
			
			final float[] modelMatrix = new float[16];
			
			// Front 
			GLES20.glUniform1i(handleTxIndex, 0);
			GLES20.glUniform1i(handleSide, 0);
			// Outgoing strips draw only their face (6 indices), using texture slice i.
			for(int i = 0; i < SPIN_COUNT; i++) {

				// Translate
				Matrix.setIdentityM(modelMatrix, 0);
				Matrix.translateM(modelMatrix, 0, mSpinInfoOut[i].offsetX, mSpinInfoOut[i].offsetY, mSpinInfoOut[i].offsetZ);
				GLES20.glUniformMatrix4fv(handleMMatrix, 1, false, modelMatrix, 0);
				
				
				// Textures
				mTxCoordBuffer.position(i * (8));
				GLES20.glVertexAttribPointer(handleTxCoord, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
				GLES20.glEnableVertexAttribArray(handleTxCoord);
	            
				// Vertices
				mPositionBuffer.position(0);
	            GLES20.glVertexAttribPointer(handlePosition, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
	            GLES20.glEnableVertexAttribArray(handlePosition);

				// Indices
				mIndicesBuffer.position(0);
	            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
			}
			
			GLES20.glUniform1i(handleTxIndex, 1);
			
			
			// Incoming strips draw the face with u_Side 0, then the edges with u_Side 1.
			for(int i = 0; i < SPIN_COUNT; i++) {
				
				// Translate
				Matrix.setIdentityM(modelMatrix, 0);
				Matrix.translateM(modelMatrix, 0, mSpinInfoIn[i].offsetX, mSpinInfoIn[i].offsetY, mSpinInfoIn[i].offsetZ);
				GLES20.glUniformMatrix4fv(handleMMatrix, 1, false, modelMatrix, 0);				

				
				GLES20.glUniform1i(handleSide, 0);
				// Textures
				mTxCoordBuffer.position(i * (8));
				GLES20.glVertexAttribPointer(handleTxCoord, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
				GLES20.glEnableVertexAttribArray(handleTxCoord);
	            
				// Vertices
				mPositionBuffer.position(0);
	            GLES20.glVertexAttribPointer(handlePosition, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
	            GLES20.glEnableVertexAttribArray(handlePosition);

				// Indices
				mIndicesBuffer.position(0);
	            GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);
	            
	            GLES20.glUniform1i(handleSide, 1);
	            // Border
				
				mTxCoordBuffer.position(0);
				GLES20.glVertexAttribPointer(handleTxCoord, 2, GLES20.GL_FLOAT, false, 0, mTxCoordBuffer);
				GLES20.glEnableVertexAttribArray(handleTxCoord);
				
				// 12 floats are 4 vertices, so index 0 now addresses vertex 4, and the 12 indices
				// cover vertices 4..11: the y = 1 edge and the x = halfWidth edge.
				mPositionBuffer.position(3*4);
	            GLES20.glVertexAttribPointer(handlePosition, 3, GLES20.GL_FLOAT, false, 0, mPositionBuffer);
	            GLES20.glEnableVertexAttribArray(handlePosition);
	            
				mIndicesBuffer.position(0);
				GLES20.glDrawElements(GLES20.GL_TRIANGLES, 12, GLES20.GL_UNSIGNED_SHORT, mIndicesBuffer);	
				
			}

			// Disable back face culling and depth test
			GLES20.glDisable(GLES20.GL_CULL_FACE);
			GLES20.glDisable(GLES20.GL_DEPTH_TEST);

			
		} 
	}
}
