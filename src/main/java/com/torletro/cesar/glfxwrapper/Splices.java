/*
 * Registers one plane bounded by the crop parameters with the base class's shape list, and
 * otherwise relies on EffectBase for setup, preparation and drawing.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class Splices extends EffectBase {
    public Splices(Map<String, Object> mEffectSetting){
        super(mEffectSetting);

        mGLShapeList.add(
                new RotatedPlane.Builder()
                        .setBounds(mGLFX.getParam("cropLeft"),
                                mGLFX.getParam("cropTop"),
                                mGLFX.getParam("cropWidth"),
                                mGLFX.getParam("cropHeight"))
                        .build());
    }

}
