/*
 * Sets up a transition effect that draws one plane bounded by the four crop parameters and gives
 * the shader an extra image, texture.png, through the uniform ftexture.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Evaporate extends EffectBase {

    public Evaporate(Map<String,Object> params) {
        super(params);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());

        TextureParam textureParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        // The path joins the effect's base folder and a fixed file name with the platform
        // separator, so the image is read from this effect's own folder.
        textureParam.assetPath = mGLFX.basePath + File.separator + "texture.png";
        textureParam.setUniformName("ftexture");
        textureParam.setName("Texture");
        mGLFX.addParam(textureParam);
    }
}
