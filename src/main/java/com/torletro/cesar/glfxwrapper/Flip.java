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

/**
 * Transition that draws a closed slab of six planes (front, back, four sides) and turns it 180
 * degrees over the progress, pushing it away from the eye at mid-flip. drawRenderObj relies on the
 * list order built in init: 0 front, 1 back, 2 to 5 sides.
 */
public class Flip extends EffectBase {
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Attributes
	////////////////////////////////////////////////////////////////////////////////////////////
	protected int mDirection;
	/**
	 * Half the slab depth. Front and back sit at plus and minus this on z and the side faces are
	 * scaled to it, so every face follows a change here.
	 */
	protected float mHalfThinkness = 0.2f;
	
	protected float[] localProjectionMatrix = new float[16];
	protected float[] mWorldMatrix = new float[16];
	
	////////////////////////////////////////////////////////////////////////////////////////////
	// Initialization
	////////////////////////////////////////////////////////////////////////////////////////////	
	
	public Flip(Map<String, Object> glfx){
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
		// The float cast avoids integer division, but a zero mViewHeight still gives an infinite
		// or NaN ratio. The near plane at 1 spans y -0.5..0.5, so a plane 2 units away spans y
		// -1..1 and x -ratio..ratio.
		Matrix.frustumM(localProjectionMatrix, 0, -ratio * 0.5f, ratio * 0.5f, -0.5f, 0.5f, 1, 10);
		
		mDirection = 0;
		
		SelectionParam param = (SelectionParam)mGLFX.getParam("IDS_Tr_Param_Direction_Name");
		if (param != null) {
			// Only the first selected index is read. 0 and 1 flip about X, 2 and 3 about Y, and
			// any other value leaves the slab unrotated in prepare.
			mDirection = param.index[0];
		} 
		
		// Create a plane, as the front face.
        float[] mOwnWorldMatrix = new float[16];
        GLShape plane0 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);		
		Matrix.translateM(mOwnWorldMatrix, 0, 0.0f, 0.0f, mHalfThinkness);
		
		Matrix.scaleM(mOwnWorldMatrix, 0, ratio, 1.0f, 1.0f);
		plane0.applyMatrix(mOwnWorldMatrix);
		mGLShapeList.add(plane0);
        
		
		// Create a plane, as the back face.
        GLShape plane1 = new RotatedPlane.Builder()
        		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), 
        				mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build();
        Matrix.setIdentityM(mOwnWorldMatrix, 0);
        
		Matrix.translateM(mOwnWorldMatrix, 0, 0.0f, 0.0f, -mHalfThinkness);
		// The back face is pre-turned 180 degrees about the same axis prepare flips around. After
		// a full flip it lands in exactly the pose the front face started in, not mirrored.
		if(mDirection == 0 || mDirection == 1)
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
		Matrix.translateM(mOwnWorldMatrix, 0, 0.0f, -1.0f, 0.0f);
		Matrix.rotateM(mOwnWorldMatrix, 0, 90.0f, 1.0f, 0.0f, 0.0f);
		// scaleM is applied to vertices before the rotation, so this y factor becomes the face's
		// depth once the plane is turned 90 degrees about X.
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
        Matrix.translateM(mOwnWorldMatrix, 0, -ratio, 0.0f, 0.0f);
        Matrix.rotateM(mOwnWorldMatrix, 0, -90.0f, 0.0f, 1.0f, 0.0f);
		// The x factor becomes the face's depth after the 90 degree turn about Y.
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
		// Missing keys throw on unboxing. If endTime equals startTime, the float division gives
		// NaN or infinity, not an exception. Example: start 0, end 1000000, time 250000, progress
		// 0 to 1 gives 0.25.
		float progress = progressStart + 
			(progressEnd-progressStart)*((float)(currTimeUs-startUs)/(stopUs-startUs));

		// Reset every frame. Without the percentage parameter the slab stays at identity and is
		// drawn unmoved.
		Matrix.setIdentityM(mWorldMatrix, 0);
		FloatParam perParam = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
		if (perParam != null) {
			float p = progress*perParam.scale;
			p = perParam.offset+p;
			
			// Depth arc: p = 0 or 1 gives 0, p = 0.5 gives 3, with the slab 3.2 back and edge-on
			// at 90 degrees.
			float z = 3.0f*(float)Math.sin((float)Math.PI*p);
			// The extra -mHalfThinkness puts the front face at z = 0 at rest.
			Matrix.translateM(mWorldMatrix, 0, 0.0f, 0.0f, -z-mHalfThinkness);

			float r = 180.0f * p;
			// rotateM post-multiplies, so vertices are rotated before being translated and the
			// slab turns about its own centre.
			if(mDirection == 0)
				Matrix.rotateM(mWorldMatrix, 0, -r, 1.0f, 0.0f, 0.0f);
			else if(mDirection == 1)
				Matrix.rotateM(mWorldMatrix, 0, r, 1.0f, 0.0f, 0.0f);
			else if(mDirection == 2)
				Matrix.rotateM(mWorldMatrix, 0, -r, 0.0f, 1.0f, 0.0f);
			else if(mDirection == 3)
				Matrix.rotateM(mWorldMatrix, 0, r, 0.0f, 1.0f, 0.0f);
		}
		
	}

	/**
	 * @param <b>renderParams</b>= {<br>
	 * &nbsp;&nbsp; "renderToFBO" -> boolean; if true, we render the output into the mOutFBTexID, <br>
	 * &nbsp; } <br>
	 */
	@Override
	public void drawRenderObj(Map<String, Object> renderParams) {

		boolean renderToFBO = (Boolean)renderParams.get("renderToFBO");
		String[] oesNameList = (String[])renderParams.get("oesNameList");
        int[] oesTexIDList = (int[])renderParams.get("oesTexIDList");
        String[] twoDNameList = (String[])renderParams.get("fboNameList");
        int[] twoDTexIDList = (int[])renderParams.get("fboTexIDList");
        renderParams.get("projectionMatrix");
        float[] viewMatrix =  (float[])renderParams.get("viewMatrix");
        String renderMode = (String)renderParams.get("renderMode");
        
        
		
		// With no program nothing is bound, cleared or drawn.
		if (mProgramObject != -1) { 
			
			// A renderMode matching neither target draws into whatever framebuffer is already
			// bound. A null renderMode throws.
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
	        // Clockwise winding counts as front. The slab is convex, so culling alone hides its
	        // far faces whatever the draw order.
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
			// This is the frustum built in init, sized to this view's aspect.
			GLES20.glUniformMatrix4fv(location, 1, false, localProjectionMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			// Pass in the view matrix
			location = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(location, 1, false, viewMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			// The indices follow the list order from init. The value 2 is left set for all four
			// side faces.
			location = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
			GLES20.glUniform1i(location, 0);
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
