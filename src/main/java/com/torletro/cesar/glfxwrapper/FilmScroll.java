package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

/**
 * A cropped plane plus a film mask texture.
 */
public class FilmScroll extends EffectBase {

    public FilmScroll(Map<String,Object> params){
        super(params);
        // The plane's bounds come from the crop parameters.
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());

        // Unlike the Evaporate effects, texture.png is bound to the uniform filmMask, though its
        // parameter name is still Texture.
        TextureParam textureParam = new TextureParam(mGLFX.context, mGLFX.effectId);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        textureParam.assetPath = mGLFX.folderPath + File.separator + "texture.png";
        textureParam.setUniformName("filmMask");
        textureParam.setName("Texture");
        mGLFX.addParameter(textureParam);
    }
}
