/*
 * Draws over one crop-bounded plane and registers an extra uniform texture parameter named
 * "Texture", bound to the shader uniform ftexture.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Passing_time extends EffectBase {

	public Passing_time(Map<String, Object> param) {
		super(param);

		mGLShapeList.add(new RotatedPlane.Builder().
				setBounds(mGLFX.getParam("cropLeft"),
						mGLFX.getParam("cropTop"),
						mGLFX.getParam("cropWidth"),
						mGLFX.getParam("cropHeight")).
				build());

		TextureParam texParam0 = new TextureParam(mGLFX.resources, mGLFX.resourceName);
		texParam0.setMode(Param.ParamMode.UNIFORM);
		// texture path relative to the effect folder
		String ftexturePath = mGLFX.basePath + File.separator + "texture.png";
		texParam0.assetPath = ftexturePath;
		texParam0.setUniformName("ftexture");
		texParam0.setName("Texture");
		mGLFX.addParam(texParam0);
	}
}
