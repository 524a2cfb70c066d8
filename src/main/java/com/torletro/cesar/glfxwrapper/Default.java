/*
 * Builds a plain filter from three parts: one plane covering the crop rectangle and rotated by the
 * rotateAngleX, Y and Z parameters, a program built from the vertex and fragment shader pair, and
 * rendering that delegates to the base rendering(param, 0, 0) overload.
 */
package com.torletro.cesar.glfxwrapper;

import com.torletro.cesar.glrender.GLFXProgramFilter;
import com.torletro.cesar.glrender.RotatedPlane;

import java.util.Map;

public class Default extends GLFXProgramFilter
{
    public Default(Map<String, Object> param)
    {
        super(param);

        mGLShapeList.add(new RotatedPlane.Builder().setBounds(
                  mGLFX.getParam("cropLeft")
                , mGLFX.getParam("cropTop")
                , mGLFX.getParam("cropWidth")
                , mGLFX.getParam("cropHeight"))
                .setRotation(
                  mGLFX.getParam("rotateAngleX")
                , mGLFX.getParam("rotateAngleY")
                , mGLFX.getParam("rotateAngleZ")).build());
    }


    @Override
    protected void buildPrograms()
    {
        this.buildPrograms(new ShaderPair("vertex", "fragment"));
    }

    @Override
    protected void rendering(Map<String, Object> param)
    {
        this.rendering(param,0,0);
    }
}
