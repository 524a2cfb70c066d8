/*
 * Prepares a transition effect by adding a single plane bounded by the crop left, top, width and
 * height parameters and registering one image texture for the shader's ftexture uniform.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.TextureParam;

import java.io.File;
import java.util.Map;

public class Evaporate_Painted_Lines extends EffectBase {

    public Evaporate_Painted_Lines(Map<String,Object> params){
        super(params);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());

        TextureParam textureParam = new TextureParam(mGLFX.resources, mGLFX.resourceName);
        textureParam.setMode(Param.ParamMode.UNIFORM);
        // The image always comes from texture.png in the effect's base folder, so the picture this
        // effect uses is chosen by which folder it is loaded from.
        textureParam.assetPath = mGLFX.basePath + File.separator + "texture.png";
        textureParam.setUniformName("ftexture");
        textureParam.setName("Texture");
        mGLFX.addParam(textureParam);
    }
}
