/*
 * Adds a RotatedPlane bounded by the crop parameters to the inherited shape list. It then
 * registers a uniform texture parameter named Texture, loaded from texture.png under the effect's
 * base path and bound to the shader uniform ftexture; drawing is inherited.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Water_droplets extends EffectBase {

    public Water_droplets(Map<String, Object> fxMap) {
        super(fxMap);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
        TextureParam texture = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        texture.setMode(Param.ParamMode.UNIFORM);
        texture.assetPath = mGLFX.basePath + File.separator + "texture.png";
        texture.setUniformName("ftexture");
        texture.setName("Texture");
        mGLFX.addParam(texture);
    }
}
