package com.torletro.cesar.glrender;

/**
 * Access to the shapes a filter draws, so that the render graph can transform them.
 */
public interface ShapeModifier {
    int shapeCount();

    GLShape shapeAt(int index);

    void addShape(GLShape shape);
}
