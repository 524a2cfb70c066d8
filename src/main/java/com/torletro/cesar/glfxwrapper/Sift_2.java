/*
 * Sets up a single-plane effect over the crop bounds and registers a texture param that loads
 * texture.png from the effect's base path into the shader uniform ftexture. Drawing comes from
 * EffectBase.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param.ParamMode;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Sift_2 extends EffectBase {
	public Sift_2(Map<String, Object> args) {
		super(args);
		
		mGLShapeList.add(new RotatedPlane.Builder().setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight")).build());
		
		TextureParam texParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
		texParam.setMode(ParamMode.UNIFORM);
		// The path joins mGLFX.basePath and texture.png with the platform separator, and the param
		// is exposed to the shader as ftexture.
		texParam.assetPath = mGLFX.basePath+File.separator+"texture.png";
		texParam.setUniformName("ftexture");
		texParam.setName("Texture");
		mGLFX.addParam(texParam);
	}
}
