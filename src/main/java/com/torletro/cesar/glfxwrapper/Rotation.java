/*
 * Draws a single plane over the crop rectangle, rotated by the X, Y and Z angle parameters, using
 * the shader pair named "vertex" and "fragment".
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.GLFXProgramFilter;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class Rotation extends GLFXProgramFilter {

    public Rotation(final Map<String, Object> args) {
        super(args);
        mGLShapeList.add(
                new RotatedPlane.Builder()
                .setBounds(mGLFX.getParam("cropLeft"), mGLFX.getParam("cropTop"),
                        mGLFX.getParam("cropWidth"), mGLFX.getParam("cropHeight"))
                .setRotation(mGLFX.getParam("rotateAngleX"), mGLFX.getParam("rotateAngleY"),
                        mGLFX.getParam("rotateAngleZ"))
                .build());
    }

    @Override
    protected void buildPrograms() {
        buildPrograms(
            new GLFXProgramFilter.ShaderPair(
                "vertex",
                "fragment"));
    }

    @Override
    protected void rendering(final Map<String, Object> args) {
        // Hands rendering to the base class, with 0 for both of its extra arguments.
        rendering(args, 0, 0);
    }
}
