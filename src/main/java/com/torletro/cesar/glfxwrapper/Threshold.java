/*
 * Adds one RotatedPlane built from the crop parameters to the shape list and overrides nothing
 * else, so init, prepare and drawing all come from EffectBase.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class Threshold extends EffectBase {
	
	
	public Threshold(Map<String,Object> aEffectParams) {
		
		super(aEffectParams);
		
		RotatedPlane plane = (RotatedPlane) new RotatedPlane.Builder().
				setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).
				build();
		mGLShapeList.add(plane);
		
		
	}
	
	
}
