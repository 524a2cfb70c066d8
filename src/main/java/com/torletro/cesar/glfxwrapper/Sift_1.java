package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param.ParamMode;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

/**
 * Single-plane effect that binds texture.png from the effect's own folder to the uniform ftexture.
 */
public class Sift_1 extends EffectBase {
	public Sift_1(Map<String, Object> args) {
		super(args);
		
		mGLShapeList.add(new RotatedPlane.Builder().setCropRect(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight")).build());
		
		TextureParam texParam = new TextureParam(mGLFX.resourceContext, mGLFX.resourceLoader);
		texParam.setMode(ParamMode.UNIFORM);
		// The path is relative to this effect's folder, so that folder must ship its own
		// texture.png.
		texParam.assetPath = mGLFX.folderPath+File.separator+"texture.png";
		texParam.setUniformName("ftexture");
		texParam.setName("Texture");
		mGLFX.addParameter(texParam);
	}
}
