/*
 * Renders a mosaic transition in three GL passes per frame. The constructor adds one crop-bounded
 * plane. init sizes two offscreen framebuffer textures and compiles the horizontal and vertical
 * programs. prepare turns clip time and parameters into a block size and block counts.
 * drawRenderObj then renders the chosen source into the first texture through a countX by
 * view-height viewport, reads that into the second texture through a countX by countY viewport,
 * and draws the second texture with the base program over the saved viewport. init must run before
 * drawing, prepare before each draw, and release frees what init allocated.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.GLLog;
import com.torletro.cesar.glrender.GLRenderObj;
import com.torletro.cesar.glrender.GLShape;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.param.ProgramHandler;

import java.util.Map;

import static android.opengl.GLES20.*;

public class Mosaic extends EffectBase {
	// program for the first (horizontal) pass
	protected int mProgramMosaicH = -1;
	
	// program for the second (vertical) pass
	protected int mProgramMosaicV = -1;
	/**
	 * Index 0 is the horizontal pass target and index 1 the vertical one; -1 means not created,
	 * and init and release test index 0 to decide whether to delete.
	 */
	protected int [] mMosaicBuffer = { -1, -1 };
	protected int [] mMosaicTexture = { -1, -1 };
	
	/**
	 * Longer view side in pixels; block sizes are fractions of it.
	 */
	private int REFERENCE_SIZE;
	/**
	 * Height-to-width ratio of one block: 0.75 in landscape, 1.333 otherwise.
	 */
	private float TILE_ASPECTRATIO;
	private int m_nMinBlockSize;
	/**
	 * Width of the first texture and side of the square second one; sized so the X block count
	 * always fits (see prepare).
	 */
	private int m_nMosaicBufferDimension;
	
	private float m_fProgress;
	private float m_fMaxBlockSize;
	private int m_nBlockChangeInterval;
	private float m_fBKG_R;
	private float m_fBKG_G;
	private float m_fBKG_B;
	
	/**
	 * Block size in pixels and number of blocks covering the view, recomputed by prepare and read
	 * by all three passes.
	 */
	private int m_nCurBlockSizeX;
	private int m_nCurBlockSizeY;
	private int m_nCurBlockCountX;
	private int m_nCurBlockCountY;
	
	public Mosaic(Map<String, Object> param) {
		super(param);
		
		// This single plane is the geometry drawn by every pass.
		mGLShapeList.add(new RotatedPlane.Builder().
				setBounds(mGLFX.getParam("cropLeft"),
						mGLFX.getParam("cropTop"),
						mGLFX.getParam("cropWidth"),
						mGLFX.getParam("cropHeight")).
				build());
	}

	@Override
	public void init(Map<String, Object> param) {
		super.init(param);
		
		TILE_ASPECTRATIO = (mViewWidth > mViewHeight) ? 0.75f : 1.333f;
		REFERENCE_SIZE = Math.max(mViewWidth, mViewHeight);
		// The offset of the max block size parameter, floored at 0.005, sets the smallest block as
		// a fraction of REFERENCE_SIZE; e.g. a 1920x1080 view with offset 0 gives
		// (int)(0.005*1920) = 9 pixels and a buffer dimension of 1920/9 + 1 = 214.
		float fMinSize = Math.max(0.005f, (float)((FloatParam)mGLFX.getParam("IDS_Tr_Param_MaxBlockSize_Name")).offset);
		m_nMinBlockSize = (int)(fMinSize*REFERENCE_SIZE);
		m_nMosaicBufferDimension = (int)(REFERENCE_SIZE/m_nMinBlockSize) + 1;
		// re-init framebuffer
		if (mMosaicBuffer[0] > 0) {
			glDeleteTextures(2, mMosaicTexture, 0);
			mMosaicTexture[0] = -1;
			mMosaicTexture[1] = -1;
			glDeleteFramebuffers(2, mMosaicBuffer, 0);
			mMosaicBuffer[0] = -1;
			mMosaicBuffer[1] = -1;
		}
		
		glGenFramebuffers(2, mMosaicBuffer, 0);
		glGenTextures(2, mMosaicTexture, 0);
		
		glBindTexture(GL_TEXTURE_2D, mMosaicTexture[0]);
		// First texture is m_nMosaicBufferDimension wide and full view height, matching the countX
		// by view-height viewport of the horizontal pass.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, m_nMosaicBufferDimension, mViewHeight, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		// Nearest filtering keeps each block texel a flat colour when a later pass samples it,
		// where linear filtering would blend neighbouring blocks.
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		
		glBindTexture(GL_TEXTURE_2D, mMosaicTexture[1]);
		// Second texture is square, since the vertical pass writes a countX by countY grid into
		// it.
		glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, m_nMosaicBufferDimension, m_nMosaicBufferDimension, 0, GL_RGBA, GL_UNSIGNED_BYTE, null);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
		// re-create program
		String vertexShader = null;
		String fragmentShader = null;
		int vs = -1;
		int fs = -1;
		FloatParam tpMaxBlockSize = (FloatParam)mGLFX.getParam("IDS_Tr_Param_MaxBlockSize_Name");
		// Largest block span in pixels: (scale + offset) of the max block size parameter times
		// REFERENCE_SIZE, plus one. It is spliced as literal text between the two halves of each
		// fragment shader, so it is fixed at compile time and changes only when init runs again.
		int rangeX = (int)((tpMaxBlockSize.scale + tpMaxBlockSize.offset) * REFERENCE_SIZE) + 1;
		try {
			vertexShader = mGLFX.loadShaderCode("vertex.glsl");
			vs = loadShader(GL_VERTEX_SHADER, vertexShader);
			if (vs == 0) {
				Log.e("Mosaic", "loadShaderAndLinkProgram: invalid vertexShaders");
			}
			fragmentShader = mGLFX.loadShaderCode("fragmentMosaicH_1.glsl")+(rangeX)+mGLFX.loadShaderCode("fragmentMosaicH_2.glsl");
			fs = loadShader(GL_FRAGMENT_SHADER, fragmentShader);
			
			if (fs == 0) {
				Log.e("Mosaic", "loadShaderAndLinkProgram: invalid fragmentShader");
			}
			// Any earlier program is deleted before relinking so init can run more than once.
			if (mProgramMosaicH > 0) {
				glDeleteProgram(mProgramMosaicH);
			}
			mProgramMosaicH = linkProgram(vs, fs);
			if (mProgramMosaicH == -1) {
				Log.e("Mosaic", "loadShaderAndLinkProgram: invalid ProgramObject");
			}
		} finally { // clean up shader objects
			// Runs even if loading throws, so shader objects never outlive this block; a zero
			// handle from a failed load is ignored by glDeleteShader.
			if (vs >= 0) {
				debugLog("releaseResource: VertexShaderObject=" + vs);
				glDeleteShader(vs);
				vs = -1;
			}
			if (fs >= 0) {
				debugLog("releaseResource: FragmentShaderObject=" + fs);
				glDeleteShader(fs);
				fs = -1;
			}
		}
		
		{
			vertexShader = null;
			fragmentShader = null;
			vs = -1;
			fs = -1;
			try {
				vertexShader = mGLFX.loadShaderCode("vertex.glsl");
				vs = loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
				if (vs == 0) {
					Log.e("Mosaic", "loadShaderAndLinkProgram: invalid vertexShaders");
				}
				fragmentShader = mGLFX.loadShaderCode("fragmentMosaicV_1.glsl")+(rangeX)+mGLFX.loadShaderCode("fragmentMosaicV_2.glsl");
				fs = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
				if (fs == 0) {
					Log.e("Mosaic", "loadShaderAndLinkProgram: invalid fragmentShader");
				}
				if (mProgramMosaicV > 0) {
					GLES20.glDeleteProgram(mProgramMosaicV);
				}
				mProgramMosaicV = linkProgram(vs, fs);
				if (mProgramMosaicV == -1) {
					Log.e("Mosaic", "loadShaderAndLinkProgram: invalid ProgramObject");
				}
			} finally { // clean up shader objects
				if (vs >= 0) {
					debugLog("releaseResource: VertexShaderObject=" + vs);
					GLES20.glDeleteShader(vs);
				}
				if (fs >= 0) {
					debugLog("releaseResource: FragmentShaderObject=" + fs);
					GLES20.glDeleteShader(fs);
				}
			}
		}
	}
	
	@Override
	public void release() {
		// Each handle is reset to -1 after deletion so a later release or init finds nothing to
		// delete.
		super.release();
		
		// release framebuffer
		if (mMosaicBuffer[0] > 0) {
			glDeleteTextures(2, mMosaicTexture, 0);
			mMosaicTexture[0] = -1;
			mMosaicTexture[1] = -1;
			glDeleteFramebuffers(2, mMosaicBuffer, 0);
			mMosaicBuffer[0] = -1;
			mMosaicBuffer[1] = -1;
		}
		
		// release shader program
		if (mProgramMosaicH > 0) {
			GLES20.glDeleteProgram(mProgramMosaicH);
			mProgramMosaicH = -1;
		}
		if (mProgramMosaicV > 0) {
			GLES20.glDeleteProgram(mProgramMosaicV);
			mProgramMosaicV = -1;
		}
	}
	
	@Override
	public void prepare(Map<String, Object> ctrlParam) {
		super.prepare(ctrlParam);
		
		// update GLFX related parameters
		long startTimeUs = (Long)ctrlParam.get("startTime");
		long endTimeUs = (Long)ctrlParam.get("endTime");
		long timeUs = (Long)ctrlParam.get("timeUs");
		
		float progressStart = (Float)ctrlParam.get("progressStart");
		float progressEnd = (Float)ctrlParam.get("progressEnd");
		// Clip time is normalised to 0..1 and mapped onto progressStart..progressEnd; e.g. start
		// 0, end 2,000,000 us and time 500,000 us give 0.25, which a 0..1 range leaves at 0.25.
		m_fProgress = ((float)(timeUs-startTimeUs))/(endTimeUs-startTimeUs);
		m_fProgress = progressStart + m_fProgress*(progressEnd-progressStart);
		
		
		FloatParam tpPercentage = (FloatParam)mGLFX.getParam("IDS_Tr_Param_Percentage_Name");
		// The optional percentage parameter rescales progress linearly only when present.
		if (tpPercentage != null) {
			m_fProgress = (tpPercentage.scale * m_fProgress) + tpPercentage.offset;
		}
		
		m_fMaxBlockSize = ((FloatParam)mGLFX.getParam("IDS_Tr_Param_MaxBlockSize_Name")).current[0];
		IntParam tpBlockLevel = (IntParam)mGLFX.getParam("IDS_Tr_Param_BlockLevel_Name");
		// Step between allowed block sizes: the largest block in pixels divided by the block
		// level, never below the minimum block; e.g. max 0.05 on a 1920 view with level 4 gives
		// 96/4 = 24.
		m_nBlockChangeInterval = (int)(m_fMaxBlockSize*REFERENCE_SIZE) / (tpBlockLevel.current[0]);
		m_nBlockChangeInterval = Math.max(m_nBlockChangeInterval, m_nMinBlockSize);
		
		int bkg_color = ((IntParam)mGLFX.getParam("IDS_Tr_Param_bColor_Name")).current[0];
		// The colour parameter is unpacked as 0xRRGGBB into three channels in 0..1.
		m_fBKG_R = ((float)((bkg_color >> 16) & 0xff) / 255);
		m_fBKG_G = ((float)((bkg_color >> 8) & 0xff) / 255);
		m_fBKG_B = ((float)((bkg_color) & 0xff) / 255);
		
		// Block size rises linearly to its peak at progress 0.5 and falls after it, never below
		// one step; e.g. progress 0.25 with the values above gives 2*0.05*0.25*1920 = 48.
		if (m_fProgress < 0.5) {
			m_nCurBlockSizeX = Math.max((int)(2.0f*m_fMaxBlockSize*m_fProgress*REFERENCE_SIZE), m_nBlockChangeInterval);
		} else {
			m_nCurBlockSizeX = Math.max((int)(2.0f*m_fMaxBlockSize*(1.0f-m_fProgress)*REFERENCE_SIZE), m_nBlockChangeInterval);
		}
		// Rounding down to a multiple of the step limits the mosaic to discrete sizes (48 stays
		// 48). The size was already at least one step, so it stays at least m_nMinBlockSize, which
		// keeps the X count within m_nMosaicBufferDimension.
		m_nCurBlockSizeX = (m_nCurBlockSizeX/m_nBlockChangeInterval)*m_nBlockChangeInterval;
		m_nCurBlockSizeY = (int)(m_nCurBlockSizeX*TILE_ASPECTRATIO);
		
		// Counts round up so partial blocks at the right and bottom edges are covered; 48x36
		// blocks on 1920x1080 give 40 by 30.
		m_nCurBlockCountX = (int)Math.ceil(((float)mViewWidth/m_nCurBlockSizeX));
		m_nCurBlockCountY = (int)Math.ceil(((float)mViewHeight/m_nCurBlockSizeY));
	}
	
	@Override
	public void drawRenderObj(Map<String, Object> ctrlParam) {
		boolean bWriteToFBO = (Boolean)ctrlParam.get("renderToFBO");
		String [] oesNameList = (String [])ctrlParam.get("oesNameList");
		int [] oesTexIDList = (int [])ctrlParam.get("oesTexIDList");
		String [] fboNameList = (String [])ctrlParam.get("fboNameList");
		int [] fboTexIDList = (int [])ctrlParam.get("fboTexIDList");
		
		float[] projectionMatrix = (float[])ctrlParam.get("projectionMatrix");
		float[] viewMatrix = (float[])ctrlParam.get("viewMatrix");
		
		String renderMode = (String)ctrlParam.get("renderMode");
		
		// All three passes are skipped when the base program handle is -1.
		int obj = mProgramObject;
		if (obj != -1) {
			// <<<<<< Program #1
			glBindFramebuffer(GL_FRAMEBUFFER, mMosaicBuffer[0]);
			GLLog.checkGlError("glBindFramebuffer: FBObj=" + mMosaicBuffer[0]);
			glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, mMosaicTexture[0], 0);
			GLLog.checkGlError("glFramebufferTexture2D: FBTexID=" + mMosaicBuffer[0]);
			if (glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
				Log.e("Mosaic", "glCheckFramebufferStatus: fail");
			}
			
			glClearColor(0, 0, 0, 1);
			glClear(GL_COLOR_BUFFER_BIT);
			GLLog.resetActiveTexture(0);
			
			GLES20.glUseProgram(mProgramMosaicH);
			GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + mProgramMosaicH);
			// ProgramHandler
			for (ProgramHandler p : mHandlerMap.keySet()) {
				p.bindUniform(mProgramMosaicH);
				GLLog.checkGlError("Handler doWork");
			}
			// FBO
			String expectedFBO = null;
			// At progress up to 0.5 the u_texture0 source is used, and above it the u_texture1
			// source. Both the OES and the 2D lists are searched by that name, and any match is
			// bound to the horizontal shader's u_texture0.
			if (m_fProgress > 0.5f) {
				expectedFBO = new String("u_texture1");
			} else {
				expectedFBO = new String("u_texture0");
			}
			
			for (int idx=0; idx< oesNameList.length && idx < oesTexIDList.length; ++idx) {
				if (oesNameList[idx].compareTo(expectedFBO) == 0) {
					attachOESTex(mProgramMosaicH, "u_texture0", oesTexIDList[idx]);
				}
			}
			for (int idx=0; idx< fboNameList.length && idx < fboTexIDList.length; ++idx) {
				if (fboNameList[idx].compareTo(expectedFBO) == 0) {
					attach2DTex(mProgramMosaicH, "u_texture0", fboTexIDList[idx]);
				}
			}
			// PMatrix, VMatrix
			int positionH = GLES20.glGetUniformLocation(mProgramMosaicH, "u_PMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(positionH, 1, false, projectionMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			positionH = GLES20.glGetUniformLocation(mProgramMosaicH, "u_VMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(positionH, 1, false, viewMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramMosaicH, "u_fBlockCountX"), m_nCurBlockCountX);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramMosaicH, "u_nBlockSizeX"), m_nCurBlockSizeX);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramMosaicH, "u_fBlockSizeX"), (float)m_nCurBlockSizeX/mViewWidth);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramMosaicH, "u_fPixelSizeX"), 1.0f/mViewWidth);
			
			// The caller's viewport is saved here and restored before the final pass, since both
			// offscreen passes shrink it.
			int[] screenViewport = new int[4];
			GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, screenViewport, 0);
			// One output column per block in X: countX wide, full view height, e.g. 40 x 1080.
			GLES20.glViewport(0, 0, m_nCurBlockCountX, mViewHeight);
			
			for (GLShape glshape : mGLShapeList) {
				glshape.draw(mProgramMosaicH, true);
				GLLog.checkGlError("draw shape:");
			}
			// >>>>>> Program #1
			
			glFlush();
			
			// <<<<<< Program #2
			glBindFramebuffer(GL_FRAMEBUFFER, mMosaicBuffer[1]);
			GLLog.checkGlError("glBindFramebuffer: FBObj=" + mMosaicBuffer[1]);
			glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, mMosaicTexture[1], 0);
			GLLog.checkGlError("glFramebufferTexture2D: FBTexID=" + mMosaicBuffer[1]);
			if (glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
				Log.e("Mosaic", "glCheckFramebufferStatus: fail");
			}
			
			glClearColor(0, 0, 0, 1);
			glClear(GL_COLOR_BUFFER_BIT);
			GLLog.resetActiveTexture(0);
			
			obj = mProgramMosaicV;
			GLES20.glUseProgram(obj);
			GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + obj);
			// ProgramHandler
			for (ProgramHandler p : mHandlerMap.keySet()) {
				p.bindUniform(obj);
				GLLog.checkGlError("Handler doWork");
			}
			// FBO
			attach2DTex(obj, "u_texture0", mMosaicTexture[0]);
			// PMatrix, VMatrix
			positionH = GLES20.glGetUniformLocation(obj, "u_PMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(positionH, 1, false, projectionMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			positionH = GLES20.glGetUniformLocation(obj, "u_VMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(positionH, 1, false, viewMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fBlockCountY"), m_nCurBlockCountY);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(obj, "u_nBlockSizeY"), m_nCurBlockSizeY);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fBlockSizeY"), (float)m_nCurBlockSizeY/mViewHeight);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fPixelSizeY"), 1.0f/mViewHeight);
			// Fraction of the first texture's width holding valid columns, e.g. 40/214.
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fMosaicBufferMappingX"), (float)m_nCurBlockCountX/m_nMosaicBufferDimension);
			// One texel per block: a countX by countY viewport, e.g. 40 x 30.
			GLES20.glViewport(0, 0, m_nCurBlockCountX, m_nCurBlockCountY);
			
			for (GLShape glshape : mGLShapeList) {
				glshape.draw(obj, true);
				GLLog.checkGlError("draw shape:");
			}
			// >>>>>> Program #2
			
			glFlush();
			
			// <<<<<< Program #3
			if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_FBO.toString())) {
				bindFrameBuffer(mOutFBObj, mOutFBTexID);
				
				GLES20.glClearColor(0, 0, 0, 1);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			} else if (renderMode.equals(GLRenderObj.RenderTarget.RENDER_TO_SCREEN.toString())) {
				bindPrimaryFramebuffer();
				GLLog.checkGlError("glBindFramebuffer:" + 0);
			}
			
			GLLog.resetActiveTexture(0);
			
			obj = mProgramObject;
			GLES20.glUseProgram(obj);
			GLLog.checkGlError("glUseProgram: obj.getProgramObject=" + obj);
			attach2DTex(obj, "u_texture0", mMosaicTexture[1]);
			// ProgramHandler
			for (ProgramHandler p : mHandlerMap.keySet()) {
				p.bindUniform(obj);
				GLLog.checkGlError("Handler doWork");
			}
			// PMatrix, VMatrix
			positionH = GLES20.glGetUniformLocation(obj, "u_PMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(positionH, 1, false, projectionMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			positionH = GLES20.glGetUniformLocation(obj, "u_VMatrix");
			GLLog.checkGlError("glGetUniformLocation");
			GLES20.glUniformMatrix4fv(positionH, 1, false, viewMatrix, 0);
			GLLog.checkGlError("glUniformMatrix4fv");
			
			// These factors tell the final shader how much of the square second texture the block
			// grid occupies.
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fMosaicBufferMappingX"), (float)m_nCurBlockCountX/m_nMosaicBufferDimension);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fMosaicBufferMappingY"), (float)m_nCurBlockCountY/m_nMosaicBufferDimension);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fBKG_R"), m_fBKG_R);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fBKG_G"), m_fBKG_G);
			GLES20.glUniform1f(GLES20.glGetUniformLocation(obj, "u_fBKG_B"), m_fBKG_B);
			
			int updateTexH = GLES20.glGetUniformLocation(obj, "u_fBKG_A");
			// Background alpha follows the same triangle as block size: 0 at the ends, 1 at
			// progress 0.5, e.g. 0.5 at progress 0.25.
			if (m_fProgress < 0.5) {
				GLES20.glUniform1f(updateTexH, 2.0f * m_fProgress);
			} else {
				GLES20.glUniform1f(updateTexH, 2.0f * (1.0f - m_fProgress));
			}
			GLES20.glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3]);
			for (GLShape glshape : mGLShapeList) {
				// Only this final draw passes bWriteToFBO; the offscreen passes always pass true.
				glshape.draw(obj, bWriteToFBO);
				GLLog.checkGlError("draw shape:");
			}
			// >>>>>> Program #3
			
			glFlush();
		}
	}
}
