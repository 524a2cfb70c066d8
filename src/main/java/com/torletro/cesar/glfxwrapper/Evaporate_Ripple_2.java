/*
 * Creates a transition effect made of one plane bounded by the crop parameters, with an extra
 * image, texture.png, bound to the shader uniform ftexture.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Evaporate_Ripple_2 extends EffectBase {

    public Evaporate_Ripple_2(Map<String,Object> params){
        super(params);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());

        TextureParam textureParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        // The file name is fixed, so the image this effect shows is chosen by which folder
        // basePath points to and what texture.png holds there.
        textureParam.assetPath = mGLFX.basePath + File.separator + "texture.png";
        textureParam.setUniformName("ftexture");
        textureParam.setName("Texture");
        mGLFX.addParam(textureParam);
    }
}
