/*
 * Sets up a single-plane effect over the crop bounds and registers an extra float param bound to
 * the shader uniform fSliceRange. Timing and drawing come unchanged from EffectBase.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.Param.ParamMode;

import java.util.Map;

public class Shutter extends EffectBase {
	
	public Shutter(Map<String, Object> args) {
		super(args);
		
		mGLShapeList.add(new RotatedPlane.Builder().setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build());
		
		FloatParam sliceRangeParam = new FloatParam(1.0f, 0.0f, (float)(1.0/16));
		// UNIFORM mode together with the uniform name makes the param feed fSliceRange; it must be
		// added to mGLFX to take part.
		sliceRangeParam.setMode(ParamMode.UNIFORM);
		sliceRangeParam.setUniformName("fSliceRange");
		sliceRangeParam.setName("SliceRange");
		mGLFX.addParam(sliceRangeParam);
	}
}
