/*
 * Runs a two-plane transition in which plane 1 slides in from one of four edges over plane 0,
 * which stays still. The constructor fixes the direction once. prepare turns the current time into
 * progress and translates plane 1 only. drawRenderObj binds the target, program, uniforms and
 * textures, then draws plane 0 and then plane 1.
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

import java.util.Iterator;
import java.util.Map;

public class Slide extends EffectBase {
	/**
	 * Scratch matrix reset to identity before each translate, so plane 1's offset never builds up
	 * across frames.
	 */
	protected float[] mTransformMatrix = new float[16];
	
	public Slide(Map<String, Object> args) {
		super(args);
		
		// Plane 0 never receives a matrix in this class; only plane 1 is moved.
		mGLShapeList.add(new RotatedPlane.Builder().setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build());
		mGLShapeList.add(new RotatedPlane.Builder().setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build());
		// Direction stays 0 unless the selection param exists, and then only its first index is
		// used.
		mDirection = 0;
		SelectionParam directionParam = (SelectionParam)mGLFX.getParam("IDS_Tr_Param_Direction_Name");
		if(directionParam != null) {
			mDirection = directionParam.index[0];
		}
	}
	
	/**
	 * Values 0 to 3 choose the entry edge; any other value leaves plane 1 untranslated.
	 */
	int mDirection;
	@Override
	public void prepare(Map<String, Object> args) {
		super.prepare(args);
		
		long eStartTime = (long)args.get("startTime");
		long eEndTime = (long)args.get("endTime");
		long effetctCurrentTimeUs = (long)args.get("timeUs");
		float progressStart = (float) args.get("progressStart");
		float progressEnd = (float) args.get("progressEnd");
		// Linear time-to-progress mapping; start 0, end 2000000, timeUs 500000 and progress 0 to 1
		// give 0.25. Equal start and end times make the float division yield Infinity or NaN.
		float currentProgress = progressStart + (progressEnd - progressStart) * ((float)(effetctCurrentTimeUs - eStartTime) / (eEndTime - eStartTime));
		
		//IDS_Tr_Param_Percentage_Name
		FloatParam percentParam = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
		float sx =0, sy =0;
		// Without the percentage param plane 1 keeps its previous transform.
		if(percentParam != null) {
			float strength = percentParam.scale * currentProgress + percentParam.offset;
			if(mDirection == 0) {
				// Offset runs from -2 at strength 0 to 0 at strength 1, e.g. strength 0.25 gives
				// sy = -1.5.
				sy =  2*(strength - 1);
			}
			else if(mDirection == 1) {
				sy = 2*(1 - strength);
			}
			else if(mDirection == 2) {
				// Horizontal offsets scale by width/height. At 1280x720 and strength 0, sx is
				// about 3.56, falling to 0 at strength 1.
				sx = 2*(1 - strength) * mViewWidth / mViewHeight;
			}
			else if (mDirection  == 3) {
				sx = 2*(strength - 1) * mViewWidth / mViewHeight;
			}
			
			Matrix.setIdentityM(mTransformMatrix,  0);
			Matrix.translateM(mTransformMatrix, 0, sx, sy, 0.0f);
			mGLShapeList.get(1).applyMatrix(mTransformMatrix);
		}
	}
	
	@Override
	public void drawRenderObj(Map<String, Object> args) {
		boolean isRenderToFBO = (boolean) args.get("renderToFBO");
		String[] oesNameList = (String[]) args.get("oesNameList");
		int[] oesTexIDList = (int[]) args.get("oesTexIDList");
		String[] fboNameList = (String[]) args.get("fboNameList");
		int[] fboTexIDList = (int[]) args.get("fboTexIDList");
		float[] pMatrix = (float[]) args.get("projectionMatrix");
		float[] vMatrix = (float[]) args.get("viewMatrix");
		String renderMode = (String) args.get("renderMode");
		
		// Nothing is drawn while the program handle is -1.
		if(mProgramObject != -1) {
			// FBO mode clears to opaque black first, and screen mode binds the primary
			// framebuffer; any other mode reuses the current binding.
			if(renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
				GLES20.glClearColor(0,0,0,1);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
			else if(renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
				bindPrimaryFramebuffer();
				GLLog.checkGlError("glBindFramebuffer:" + 0);
			}
			GLLog.resetActiveTexture(0);
			GLES20.glUseProgram(mProgramObject);
			GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramObject);
			// Handlers run after glUseProgram so their uniforms land on this program.
			Iterator<ProgramHandler> handlerIt = mHandlerMap.keySet().iterator();
			while(handlerIt.hasNext()) {
				ProgramHandler handler = handlerIt.next();
				handler.bindUniform(mProgramObject);
				GLLog.checkGlError("Handler doWork");
			}
			// Texture lists are paired index by index and truncated to the shorter array.
			for(int i=0; i<oesNameList.length && i<oesTexIDList.length; i++) {
				attachOESTex(mProgramObject, oesNameList[i], oesTexIDList[i]);
			}
			
			for(int i=0; i<fboNameList.length && i<fboTexIDList.length; i++) {
				attach2DTex(mProgramObject, fboNameList[i], fboTexIDList[i]);
			}
			
			// Missing uniforms give location -1, which glUniform calls ignore.
			int projectionMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_PMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(projectionMatrixHandle, 1, false, pMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			int viewMatrixHandle = GLES20.glGetUniformLocation(mProgramObject, "u_VMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(viewMatrixHandle, 1, false, vMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			// u_TxIndex is 0 for plane 0 and 1 for plane 1; plane 1 is drawn second.
			int texIndexHandle = GLES20.glGetUniformLocation(mProgramObject, "u_TxIndex");
			GLES20.glUniform1i(texIndexHandle, 0);
			mGLShapeList.get(0).draw(mProgramObject, isRenderToFBO);
			
			GLES20.glUniform1i(texIndexHandle, 1);
			mGLShapeList.get(1).draw(mProgramObject, isRenderToFBO);
		}
	}
}
