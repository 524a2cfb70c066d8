/*
 * Builds a transition effect from one plane sized by the crop parameters, plus an image texture
 * read from texture.png and exposed to the shader as ftexture.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Evaporate_Bubble extends EffectBase {

    public Evaporate_Bubble(Map<String,Object> params){
        super(params);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());

        // The texture parameter is fully set up, with mode, path, uniform name and display name,
        // before addParam registers it with the effect's parameter set.
        TextureParam textureParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        textureParam.assetPath = mGLFX.basePath + File.separator + "texture.png";
        textureParam.setUniformName("ftexture");
        textureParam.setName("Texture");
        mGLFX.addParam(textureParam);
    }
}
