/*
 * Builds a one-plane textured effect: the constructor adds a rotated plane bounded by the crop
 * parameters, then registers a uniform parameter named "Texture" that loads texture.png from the
 * effect's base path into the shader uniform ftexture.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Binary_2 extends EffectBase {

	public Binary_2(Map<String, Object> initParam) {
		super(initParam);
		
		mGLShapeList.add(new RotatedPlane.Builder()
		.setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
		.build());
		TextureParam param = new TextureParam(mGLFX.resources, mGLFX.resourceName);
		param.setMode(Param.ParamMode.UNIFORM);
		param.assetPath = mGLFX.basePath + File.separator + "texture.png"; 
		param.setUniformName("ftexture");
		param.setName("Texture");
		mGLFX.addParam(param);
		
	}

}
