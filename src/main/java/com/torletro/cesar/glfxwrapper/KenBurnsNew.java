package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;

import com.torletro.cesar.glrender.EffectBase;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.Param;

import java.util.Map;

/**
 * Ken Burns motion of a cut: shows the region of the picture that moves from the begin region
 * (params beginLeft, beginTop, beginRight, beginBottom, 0..1 of the picture) to the end region
 * (endLeft, ...) over the effect's progress. The shader reads the current region as u_Region.
 */
public class KenBurnsNew extends EffectBase {
    private static final String[] SIDES = { "Left", "Top", "Right", "Bottom" };
    private static final float[] FULL = { 0f, 0f, 1f, 1f };

    private final float[] region = FULL.clone();

    public KenBurnsNew(Map<String, Object> map) {
        super(map);
        mGLShapeList.add(croppedPlane());
    }

    @Override
    public void prepare(Map<String, Object> args) {
        super.prepare(args);
        float progress = progressOf(args);
        for (int i = 0; i < SIDES.length; i++) {
            float begin = value("begin" + SIDES[i], FULL[i]);
            region[i] = begin + (value("end" + SIDES[i], FULL[i]) - begin) * progress;
        }
    }

    private float value(String name, float fallback) {
        Param param = mGLFX.getParam(name);
        return param instanceof FloatParam ? ((FloatParam) param).current[0] : fallback;
    }

    @Override
    protected void setUniforms(int program) {
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "u_Region"), region[0], region[1], region[2], region[3]);
    }
}
