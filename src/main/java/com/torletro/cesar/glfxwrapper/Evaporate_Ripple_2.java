package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

/**
 * A cropped plane plus one texture uniform for this ripple variant.
 */
public class Evaporate_Ripple_2 extends EffectBase {

    public Evaporate_Ripple_2(Map<String,Object> params){
        super(params);
        // The plane's bounds come from the crop parameters.
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParameter("cropLeft"), mGLFX.getParameter("cropTop"), mGLFX.getParameter("cropWidth"), mGLFX.getParameter("cropHeight"))
                .build());

        // texture.png from the effect folder is registered as the Texture parameter and fed to the
        // uniform ftexture.
        TextureParam textureParam = new TextureParam(mGLFX.context, mGLFX.effectId);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        textureParam.assetPath = mGLFX.folderPath + File.separator + "texture.png";
        textureParam.setUniformName("ftexture");
        textureParam.setName("Texture");
        mGLFX.addParameter(textureParam);
    }
}
