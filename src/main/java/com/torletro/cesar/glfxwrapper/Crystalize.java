/*
 * Sets up an effect that draws one plane over the crop rectangle and registers a texture parameter
 * for texture.png under the effect base path, which the shader samples through the ftexture
 * uniform. All drawing is inherited from EffectBase.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Crystalize extends EffectBase
{
    public Crystalize(Map<String, Object> param)
    {
        super(param);

        mGLShapeList.add(new RotatedPlane.Builder().setBounds(
                  mGLFX.getParam("cropLeft")
                , mGLFX.getParam("cropTop")
                , mGLFX.getParam("cropWidth")
                , mGLFX.getParam("cropHeight")).build());

        // Add assets: texture.png under the effect's base path, bound to the "ftexture" uniform
        TextureParam texParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        texParam.setMode(Param.ParamMode.UNIFORM);
        texParam.assetPath = mGLFX.basePath + File.separator + "texture.png";
        texParam.setUniformName("ftexture");
        texParam.setName("Texture");
        mGLFX.addParam(texParam);

    }
}
