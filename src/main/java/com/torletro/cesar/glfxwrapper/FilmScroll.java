/*
 * Sets up a transition effect drawing one plane bounded by the crop parameters, with texture.png
 * from the effect folder supplied to the shader as the uniform filmMask.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class FilmScroll extends EffectBase {

    public FilmScroll(Map<String,Object> params){
        super(params);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());

        TextureParam textureParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        textureParam.assetPath = mGLFX.basePath + File.separator + "texture.png";
        // Unlike the textures bound to ftexture elsewhere, this image goes to filmMask, so the
        // shader must declare a sampler with that name.
        textureParam.setUniformName("filmMask");
        textureParam.setName("Texture");
        mGLFX.addParam(textureParam);
    }
}
