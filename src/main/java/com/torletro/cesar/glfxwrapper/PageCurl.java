/*
 * Builds two shader programs, a plain vertex/fragment pair and the curl pair, and renders twice
 * per frame by calling the inherited rendering with (0, 0) and then (1, 1). The shapes, a
 * crop-bounded plane then a grid plane, are listed in the same order.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.GLFXProgramFilter;
import com.torletro.cesar.glrender.GridPlane;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class PageCurl extends GLFXProgramFilter {

	private static final String VERTEX_CURL_SHADER = "vertex_Curl";
	private static final String FRAGMENT_CURL_SHADER = "fragment_Curl";

	public PageCurl(Map<String, Object> param) {
		super(param);
		this.mGLShapeList.add(new RotatedPlane.Builder().
				setBounds(mGLFX.getParam("cropLeft"),
						mGLFX.getParam("cropTop"),
						mGLFX.getParam("cropWidth"),
						mGLFX.getParam("cropHeight")).
				build());
		this.mGLShapeList.add(new GridPlane.Builder().
				build());
	}
	
	@Override
	protected void buildPrograms() {
		// Pair order sets each program's position: plain first, curl second.
		buildPrograms(new ShaderPair("vertex", "fragment"), 
					  new ShaderPair(VERTEX_CURL_SHADER, FRAGMENT_CURL_SHADER));
	}
	
	@Override
	protected void rendering(Map<String, Object> ctrlParam) {
		this.rendering(ctrlParam, 0, 0);
		this.rendering(ctrlParam, 1, 1);
	}

}
