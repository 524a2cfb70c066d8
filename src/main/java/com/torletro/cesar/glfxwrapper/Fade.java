/*
 * Sets up a transition effect that adds only one plane, bounded by the crop parameters, and
 * registers no extra texture.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class Fade extends EffectBase {

    public Fade(Map<String,Object> params){
        super(params);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
    }
}
