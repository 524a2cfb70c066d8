package com.torletro.cesar.glrender;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.EffectDefinition;

import java.util.Map;

/**
 * Filter of a disabled effect: it copies its input unchanged, drawn with the shaders of the
 * private_ Default effect.
 */
public class MapFilter extends EffectBase {
    private final EffectDefinition copyEffect = GlfxManager.getEffect("private_", "Default");

    public MapFilter(Map<String, Object> map) {
        super(map);
        mGLShapeList.add(croppedPlane());
    }

    @Override
    protected void buildProgram() {
        if (mProgramObject == -1 && copyEffect != null) {
            mProgramObject = createProgram(copyEffect, "vertex", "fragment");
        }
    }
}
