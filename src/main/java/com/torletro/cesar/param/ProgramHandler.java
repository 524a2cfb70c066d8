package com.torletro.cesar.param;

/**
 * Binding of one param to one shader uniform, created by {@link Param#createBinding()}. The
 * effect prepares it once, advances it with the effect's progress and binds it to its program
 * before each draw.
 */
public abstract class ProgramHandler {
    /**
     * Name of the uniform that this binding sets.
     */
    protected final String name;

    public ProgramHandler(String uniformName) {
        this.name = uniformName;
    }

    /**
     * Sets the uniform on the given program, which must be in use.
     */
    public abstract void bindUniform(int program);

    /**
     * Moves the bound value to the given progress, 0 to 1.
     */
    public abstract void setProgress(float progress);

    /**
     * Creates the GL objects the binding needs; async lets a texture load without blocking.
     */
    public abstract void prepare(boolean async);

    /**
     * Frees the GL objects of the binding.
     */
    public abstract void release();
}
