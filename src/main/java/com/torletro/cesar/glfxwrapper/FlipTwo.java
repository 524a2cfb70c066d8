/*
 * Draws a two-sided slab made of six textured planes and tumbles it through one of three motion
 * types as the transition advances. init builds the planes once into mGLShapeList: front, back,
 * bottom, top, left, right, in that order. prepare turns the timeline position into a progress
 * value and rebuilds mWorldMatrix from it. drawRenderObj then binds the target framebuffer, sends
 * the world, local projection and caller's view matrices, and draws the planes by list index. It
 * therefore needs init before prepare, and prepare before each draw.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.GLShape;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.ProgramHandler;
import com.torletro.cesar.param.SelectionParam;

import java.util.Map;

public class FlipTwo extends EffectBase {

	////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////////////////////////////////
	protected int mType;
	/**
	 * The front face sits at z = +0.2 and the back at z = -0.2, and the side faces are scaled by
	 * this value, so the slab is 0.4 deep.
	 */
	protected float mHalfThinkness = 0.2f;

	/**
	 * Filled once in init and sent as u_PMatrix in place of any projection the caller supplies.
	 */
	protected float[] localProjectionMatrix = new float[16];
	/**
	 * Rebuilt on every prepare call; it stays the identity when the percentage parameter is
	 * absent.
	 */
	protected float[] mWorldMatrix = new float[16];
	
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Initialization
	////////////////////////////////////////////////////////////////////////////////////////////	
	
	public FlipTwo(Map<String, Object> glfx){
		super(glfx);
	}
	
	/**
	 * Init the common properties of GLFXWrapper, for example, GLShapeList and shapes for rendering. 
	 * 
	 * @param <b>glfx</b>= the map of GLFXWrapper.
	 */
	@Override
	public void init(Map<String, Object> glfx){
		super.init(glfx);
		
		// Set up the local projection matrix.
		float ratio = (float) mViewWidth / mViewHeight;
		// The horizontal extent follows the view's aspect ratio. For a 1920x1080 view, ratio is
		// 1.778, so the near plane at distance 1 spans x from -0.889 to 0.889 and y from -0.5 to
		// 0.5.
		Matrix.frustumM(localProjectionMatrix, 0, -ratio * 0.5f, ratio * 0.5f, -0.5f, 0.5f, 1, 10);
		
		mType = 0;
		
		// Uses the first selected index; mType stays 0 when the parameter is missing.
		SelectionParam param = (SelectionParam)mGLFX.getParam("IDS_Tr_Param_Type_Name");
		if (param != null) {
			mType = param.index[0];
		} 

		// Create a plane, as the front face.
        float[] mOwnWorldMatrix = new float[16];
        // The single scratch matrix is reset to identity before each plane, so transforms never
        // carry over from one face to the next.
        GLShape plane0 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);
		Matrix.translateM(mOwnWorldMatrix, 0, 0.0f, 0.0f, mHalfThinkness);
		// Matrix post-multiplies, so vertices are scaled by ratio first and then pushed forward by
		// the half thickness. The x scale lines the face up with the side faces placed at x =
		// ±ratio.
		Matrix.scaleM(mOwnWorldMatrix, 0, ratio, 1.0f, 1.0f);
		plane0.applyMatrix(mOwnWorldMatrix);
		mGLShapeList.add(plane0);
        
		
		// Create a plane, as the back face.
        GLShape plane1 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);
		Matrix.translateM(mOwnWorldMatrix, 0, 0.0f, 0.0f, -mHalfThinkness);
		// Only type 1 flips about the X axis in prepare, so its back face is pre-turned about X.
		// The other types turn it about Y.
		if(mType == 1)
			Matrix.rotateM(mOwnWorldMatrix, 0, 180.0f, 1.0f, 0.0f, 0.0f);
		else
			Matrix.rotateM(mOwnWorldMatrix, 0, 180.0f, 0.0f, 1.0f, 0.0f);
		Matrix.scaleM(mOwnWorldMatrix, 0, ratio, 1.0f, 1.0f);
		plane1.applyMatrix(mOwnWorldMatrix);
		mGLShapeList.add(plane1);
		
		
		// Create a plane, as the bottom side face.
        GLShape plane2 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);
		// The plane is laid flat by the 90° X rotation, its depth is scaled to ±mHalfThinkness,
		// and it is then moved down to y = -1.
		Matrix.translateM(mOwnWorldMatrix, 0, 0.0f, -1.0f, 0.0f);
		Matrix.rotateM(mOwnWorldMatrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
		Matrix.scaleM(mOwnWorldMatrix, 0, ratio, mHalfThinkness, 1.0f);
		plane2.applyMatrix(mOwnWorldMatrix);
		mGLShapeList.add(plane2);
		
		
		// Create a plane, as the top side face.
        GLShape plane3 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);
		Matrix.translateM(mOwnWorldMatrix, 0, 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(mOwnWorldMatrix, 0, -90.0f, 1.0f, 0.0f, 0.0f);
		Matrix.scaleM(mOwnWorldMatrix, 0, ratio, mHalfThinkness, 1.0f);
		plane3.applyMatrix(mOwnWorldMatrix);
		mGLShapeList.add(plane3);
	
		
		// Create a plane, as the left side face.
        GLShape plane4 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);
		// The left and right faces are turned edge-on about Y, thinned in x to the slab depth, and
		// moved out to x = ∓ratio.
		Matrix.translateM(mOwnWorldMatrix, 0, -ratio, 0.0f, 0.0f);
		Matrix.rotateM(mOwnWorldMatrix, 0, -90.0f, 0.0f, 1.0f, 0.0f);
		Matrix.scaleM(mOwnWorldMatrix, 0, mHalfThinkness, 1.0f, 1.0f);
		plane4.applyMatrix(mOwnWorldMatrix);
		mGLShapeList.add(plane4);
			
		
		// Create a plane, as the right side face.
        GLShape plane5 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);
		Matrix.translateM(mOwnWorldMatrix, 0, ratio, 0.0f, 0.0f);
		Matrix.rotateM(mOwnWorldMatrix, 0, 90.0f, 0.0f, 1.0f, 0.0f);
		Matrix.scaleM(mOwnWorldMatrix, 0, mHalfThinkness, 1.0f, 1.0f);
		plane5.applyMatrix(mOwnWorldMatrix);
		mGLShapeList.add(plane5);
			

	}
	
	/**
	 * @param <b>renderParams</b>= {<br>
	 * &nbsp;&nbsp; "startTime" -> long; the start time of this object in timeline; unit:microseconds,<br>
	 * &nbsp;&nbsp; "endTime" -> long; the endTime of this object in timeline; unit:microseconds, <br>
	 * &nbsp;&nbsp; "timeUs" -> long; the time position of the texture; unit:microseconds, <br>
	 * &nbsp; } <br>
	 */
	@Override
	public void prepare(Map<String, Object> renderParams) {
		super.prepare(renderParams);

		// compute the progress
		long startUs = (Long) renderParams.get("startTime");
		long stopUs = (Long) renderParams.get("endTime");
		long currTimeUs = (Long) renderParams.get("timeUs");
		float progressStart = (Float)renderParams.get("progressStart");
		float progressEnd = (Float)renderParams.get("progressEnd");
		// The time fraction is mapped linearly into the progress range. For example, start 0, end
		// 1,000,000, timeUs 250,000 and a progress range of 0 to 1 give 0.25. Equal start and end
		// times divide by zero in float and give NaN or Infinity rather than an exception.
		float progress = progressStart + 
			(progressEnd-progressStart)*((float)(currTimeUs-startUs)/(stopUs-startUs));

		Matrix.setIdentityM(mWorldMatrix, 0);
		FloatParam perParam = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
		if (perParam != null) {
			// p = offset + progress * scale, so the parameter can remap the progress range.
			float p = progress*perParam.scale;
			p = perParam.offset+p;
			
			// Base angle in degrees; p = 0.5 gives 90.
			float r = 180.0f * p;
			if(mType == 0) {
				// The slab recedes along a sine arc, 0 at both ends and 2 at p = 0.5. The extra
				// -mHalfThinkness keeps the front face at z = 0 when z is 0.
				float z = 2.0f*(float)Math.sin((float)Math.PI*p);
				Matrix.translateM(mWorldMatrix, 0, 0.0f, 0.0f, -z-mHalfThinkness);
				// Because rotations post-multiply, vertices turn first about the diagonal axis
				// (normalized by Matrix) and then spin about Z. At p = 1 that is -180° and -270°
				// respectively.
				Matrix.rotateM(mWorldMatrix, 0, -r*1.5f, 0.0f, 0.0f, 1.0f);
				Matrix.rotateM(mWorldMatrix, 0, -r, -1.0f, -1.0f, 0.0f);
			}
			else if(mType == 1) {
				// Translating by -2, rotating, then +2 swings the slab around a pivot 2 units
				// behind it while the inner +r rotation spins it. The net turn is -r about X. At p
				// = 0.5 the centre reaches z = -4.2; at p = 1 it is back at -0.2, flipped 180°.
				Matrix.translateM(mWorldMatrix, 0, 0.0f, 0.0f, -mHalfThinkness);
				Matrix.translateM(mWorldMatrix, 0, 0.0f, 0.0f, -2.0f);
				Matrix.rotateM(mWorldMatrix, 0, -r*2.0f, 1.0f, 0.0f, 0.0f);
				Matrix.translateM(mWorldMatrix, 0, 0.0f, 0.0f, 2.0f);
				Matrix.rotateM(mWorldMatrix, 0, r, 1.0f, 0.0f, 0.0f);
			}
			else if(mType == 2) {
				// A parabolic depth, 0 at both ends and 5 at p = 0.5.
				float z = 5.0f*(1.0f-(2.0f*p-1.0f)*(2.0f*p-1.0f));
				Matrix.translateM(mWorldMatrix, 0, 0.0f, 0.0f, -z-mHalfThinkness);
				// The angles ease out through 1 - (1 - p)^2. At p = 0.5 that factor is 0.75,
				// giving -202.5° about Z and -945° about the diagonal; at p = 1 it gives -270° and
				// -1260°.
				Matrix.rotateM(mWorldMatrix, 0, -270.0f*(1.0f-(1.0f-p)*(1.0f-p)), 0.0f, 0.0f, 1.0f);
				Matrix.rotateM(mWorldMatrix, 0, -1260.0f*(1.0f-(1.0f-p)*(1.0f-p)), -1.0f, -1.0f, 0.0f);
			}
		}
		
	}

	/**
	 * @param <b>renderParams</b>= {<br>
	 * &nbsp;&nbsp; "renderToFBO" -> boolean; if true, we render the output into the mOutFBTexID, <br>
	 * &nbsp; } <br>
	 */
	@Override
	public void drawRenderObj(Map<String, Object> renderParams) {

		// Each key is cast and unboxed or dereferenced directly, so a missing renderToFBO, list or
		// renderMode entry throws NullPointerException.
		boolean renderToFBO = (Boolean)renderParams.get("renderToFBO");
		String[] oesNameList = (String[])renderParams.get("oesNameList");
        int[] oesTexIDList = (int[])renderParams.get("oesTexIDList");
        String[] twoDNameList = (String[])renderParams.get("fboNameList");
        int[] twoDTexIDList = (int[])renderParams.get("fboTexIDList");
        renderParams.get("projectionMatrix");
        float[] viewMatrix =  (float[])renderParams.get("viewMatrix");
        String renderMode = (String)renderParams.get("renderMode");
        
        
		
		// With no program object, nothing is bound or drawn.
		if (mProgramObject != -1) { 
			
			// The FBO is cleared to opaque black before drawing. If renderMode matches neither
			// target, drawing goes to whatever framebuffer is already bound.
			if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
				// Bind binded framebuffer
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
				// Clear the FBO contents before using.
				GLES20.glClearColor(0, 0, 0, 1.0f);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);	
			} else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
				
				bindPrimaryFramebuffer();
				GLLog.checkGlError("glBindFramebuffer:0");
				
			}
			
			
			// Cull backface
	        GLES20.glEnable(GLES20.GL_CULL_FACE);
	        // Clockwise winding counts as front-facing and back faces are culled, so each plane
	        // shows only from its outward side.
	        GLES20.glFrontFace(GLES20.GL_CW);
	        GLES20.glCullFace(GLES20.GL_BACK);
	        
	        
	        // Set the program
			GLLog.resetActiveTexture(0); // clean the old error first.
			GLES20.glUseProgram(mProgramObject);
			GLLog.checkGlError("glUseProgram: obj.getProgramObject="+mProgramObject);
			
			
	        // do the work in every handler
			for (ProgramHandler h : mHandlerMap.keySet()) {
				h.bindUniform(mProgramObject);
				GLLog.checkGlError("Handler doWork");
			}

			
			// Attach the input texture to the opengl context
	        for (int i = 0; i < oesNameList.length && i < oesTexIDList.length; i++) { 
	        	attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
			}
	        
	        // Attach the input texture to the opengl context
	        for (int i = 0; i < twoDNameList.length && i < twoDTexIDList.length; i++) { 
	        	attach2DTex(mProgramObject, twoDNameList[i], twoDTexIDList[i]);
			}
	        
	        // Pass in the world matrix
			int location = GLES20.glGetUniformLocation(mProgramObject, "u_WMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(location, 1, false, mWorldMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			// Pass in the projection matrix
			location = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			// The slab's own frustum from init is sent here.
			GLES20.glUniformMatrix4fv(location, 1, false, localProjectionMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			// Pass in the view matrix
			location = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(location, 1, false, viewMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			// The value 0 marks the front face and 1 the back face. The value 2 stays set for all
			// four side faces, because a uniform keeps its value until changed.
			location = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
			GLES20.glUniform1i(location, 0);
			// Indices 0 to 5 are taken to be the planes in the order init adds them.
			mGLShapeList.get(0).draw(mProgramObject, renderToFBO);
			GLES20.glUniform1i(location, 1);
			mGLShapeList.get(1).draw(mProgramObject, renderToFBO);
			GLES20.glUniform1i(location, 2);
			mGLShapeList.get(2).draw(mProgramObject, renderToFBO);
			mGLShapeList.get(3).draw(mProgramObject, renderToFBO);
			mGLShapeList.get(4).draw(mProgramObject, renderToFBO);
			mGLShapeList.get(5).draw(mProgramObject, renderToFBO);
	        
	       // End cull face
	       GLES20.glDisable(GLES20.GL_CULL_FACE);
	        
		}	
	}
}
