package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

/**
 * A cropped plane plus one texture uniform read by the ripple shader.
 */
public class Evaporate_Ripple extends EffectBase {

    public Evaporate_Ripple(Map<String,Object> params){
        super(params);
        // The plane's bounds come from the crop parameters.
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());

        // The file texture.png from the effect folder is bound to the uniform ftexture and
        // registered under the name Texture.
        TextureParam textureParam = new TextureParam(mGLFX.context, mGLFX.effectId);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        textureParam.assetPath = mGLFX.folderPath + File.separator + "texture.png";
        textureParam.setUniformName("ftexture");
        textureParam.setName("Texture");
        mGLFX.addParameter(textureParam);
    }
}
