package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

/**
 * This class adds a single plane cropped by the cropLeft, cropTop, cropWidth and cropHeight
 * parameters. Everything else is inherited from EffectBase.
 */
public class Splices extends EffectBase {
    public Splices(Map<String, Object> mEffectSetting){
        super(mEffectSetting);

        mGLShapeList.add(
                new RotatedPlane.Builder()
                        .setCrop(mGLFX.getParameter("cropLeft"),
                                mGLFX.getParameter("cropTop"),
                                mGLFX.getParameter("cropWidth"),
                                mGLFX.getParameter("cropHeight"))
                        .build());
    }

}
