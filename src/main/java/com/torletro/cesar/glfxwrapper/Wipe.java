/*
 * Adds a RotatedPlane bounded by the four crop parameters to the inherited shape list, leaving
 * setup and drawing otherwise to EffectBase.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class Wipe extends EffectBase {

    public Wipe(Map<String, Object> fxMap) {
        super(fxMap);
        mGLShapeList.add(new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"), mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .build());
    }
}
