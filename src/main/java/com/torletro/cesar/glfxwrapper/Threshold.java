package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

/**
 * Draws a single cropped plane. All rendering comes from EffectBase.
 */
public class Threshold extends EffectBase {
	
	
	public Threshold(Map<String,Object> aEffectParams) {
		
		super(aEffectParams);
		
		RotatedPlane plane = new RotatedPlane.Builder().
				setCrop(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).
				build();
		mGLShapeList.add(plane);
		
		
	}
	
	
}
