/*
 * Registers one plane bounded by the crop parameters and adds nothing else to EffectBase.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class PageRoll extends EffectBase {

	public PageRoll(Map<String, Object> param) {
		super(param);

		mGLShapeList.add(new RotatedPlane.Builder().
				setBounds(mGLFX.getParam("cropLeft"),
						mGLFX.getParam("cropTop"),
						mGLFX.getParam("cropWidth"),
						mGLFX.getParam("cropHeight")).
				build());
	}
}
