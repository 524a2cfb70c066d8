/*
 * Configures a transition effect with one plane limited to the crop rectangle and an added texture
 * parameter that feeds texture.png to the shader uniform ftexture.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Evaporate_Ripple extends EffectBase {

    public Evaporate_Ripple(Map<String,Object> params){
        super(params);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());

        // UNIFORM mode ties the texture to the uniform named below, and the name Texture is the
        // label under which the parameter is added to mGLFX.
        TextureParam textureParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        textureParam.assetPath = mGLFX.basePath + File.separator + "texture.png";
        textureParam.setUniformName("ftexture");
        textureParam.setName("Texture");
        mGLFX.addParam(textureParam);
    }
}
