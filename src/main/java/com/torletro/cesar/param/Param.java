/*
 * Base for shader parameters: it holds a name, uniform name, mode, interpolator name, one float
 * value and locked and persistent flags. Subclasses supply the type, a debug description, a
 * ProgramHandler binding and a copy. ParamType maps case-insensitive labels to numeric type codes,
 * ParamMode parses mode strings, and InterpolatorType pairs names with shared Android interpolator
 * instances. The copy constructor copies the base fields so each subclass copy() can chain to it.
 */
package com.torletro.cesar.param;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public abstract class Param
{
    private static final String TAG = Param.class.getSimpleName();

    public static enum ParamType
    {
        INT("INT", 4),
        COLOR("COLOR", 7),
        TEXTURE("TEXTURE", -2),
        FLOAT("FLOAT", 5),
        BOOLEAN("BOOLEAN", 8),
        SELECTION("SELECTION", 3),
        BOUNDINGBOX("BOUNDINGBOX", 13),
        POSITION("POSITION", 15),
        KEYFRAMELIST("KEYFRAMELIST", -3);

        /**
         * Returns the first constant whose label matches ignoring case, e.g. "texture" gives
         * TEXTURE; unknown names and null give null, because equalsIgnoreCase(null) is false.
         */
        public static ParamType parse(String paramName)
        {
            ParamType[] values;
            for (int length = (values = values()).length, i = 0; i < length;) {
                final ParamType paramType = values[i];
                if (paramType.label.equalsIgnoreCase(paramName)) {
                    return paramType;
                }
                ++i;
            }
            return null;
        }
        
        public final String label;
        /**
         * Passed to the Param constructor and kept as glfxType; for example, TextureParam uses
         * TEXTURE's code of -2.
         */
        public final int typeCode;
        
        ParamType(final String label, final int typeCode) {
            this.label = label;
            this.typeCode = typeCode;
        }
    }
    
    public static final class ParamMode
    {
        public static final int DEFAULT = 1;
        public static final int UNIFORM = 2;

        // Ordered values mode
        private static final int[] VALUES;

        /**
         * Parse given mode to enumeration.
         */
        public static int parse(final String mode) {
            // Any other string in any case, including null, maps to DEFAULT.
            if ("UNIFORM".equalsIgnoreCase(mode)) {
                return UNIFORM;
            }
            return DEFAULT;
        }
        
        static
        {
            VALUES = new int[] {
                DEFAULT,
                UNIFORM,
            };
        }
    }
    
    public enum InterpolatorType {
        /**
         * NONE has no interpolator; SelectionParam compares the interpolator name with NONE's name
         * to decide whether progress changes the index.
         */
        NONE (null),
        /**
         * Each interpolator is built once, when the enum loads, and shared by every user of the
         * constant.
         */
        LINEAR (new LinearInterpolator()),
        CYCLE (new CycleInterpolator(1.0f)),
        OVERSHOOT (new OvershootInterpolator()),
        DECELERATE (new DecelerateInterpolator()),
        BOUNCE (new BounceInterpolator()),
        ANTICIPATEOVERSHOOT (new AnticipateOvershootInterpolator()),
        ANTICIPATE (new AnticipateInterpolator()),
        ACCELERATE (new AccelerateInterpolator()),
        ACCELERATEDECELERATE (new AccelerateDecelerateInterpolator());
        
        final public Interpolator interpolator;
        
        InterpolatorType(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
    
    protected final int glfxType;
    protected String name = null;
    protected String uniformName = null;
    protected int mode = ParamMode.DEFAULT;
    /**
     * Stored as a string; the default is the enum constant's name, "NONE".
     */
    protected String interpolatorName = InterpolatorType.NONE.toString();
    /**
     * One-element array holding the scalar that setValue and getValue access through element 0.
     */
    protected float[] value = new float[] {
        1
    };
    protected boolean locked = false;
    protected boolean persistent = false;
    public String label = null;
    
    Param(final int glfxTypeCode) {
        this.glfxType = glfxTypeCode;
    }
    
    Param(final Param other) {
        this.uniformName = other.uniformName;
        this.mode = other.mode;
        this.name = other.name;
        this.interpolatorName = other.interpolatorName;
        // Each instance has its own value array and only element 0 is copied, so a copy does not
        // share value storage.
        this.value[0] = other.value[0];
        this.glfxType = other.glfxType;
        this.locked = other.locked;
        this.persistent = other.persistent;
        this.label = other.label;
    }
    
    public final void setName(final String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final void setUniformName(final String uniformName) {
        this.uniformName = uniformName;
    }

    public final String getUniformName() {
        return this.uniformName;
    }
    
    public final void setMode(final int mode) {
        this.mode = mode;
    }

    public final int getMode() {
        return this.mode;
    }
    
    public final void setInterpolatorName(final String interpolatorName) {
        // Null is stored as NONE's name, so the setter never stores null.
        if (interpolatorName == null) {
            this.interpolatorName = InterpolatorType.NONE.toString();
        }
        else {
            this.interpolatorName = interpolatorName;
        }
    }

    public final String getInterpolatorName() {
        return this.interpolatorName;
    }
    
    public final void setValue(final float value) {
        this.value[0] = value;
    }
    
    public final float getValue() {
        return this.value[0];
    }
    
    public final void setLocked(final boolean locked) {
        this.locked = locked;
    }

    public final boolean isLocked() {
        return this.locked;
    }
    
    public final void setPersistent(final boolean persistent) {
        this.persistent = persistent;
    }

    public final boolean isPersistent() {
        return this.persistent;
    }

    /**
     * For debugging
     */
    public abstract String describe();

    public abstract ParamType getType();
    
    /**
     * Each shown subclass returns a new ProgramHandler per call that uploads this parameter's
     * uniform.
     */
    public abstract ProgramHandler createBinding();

    public abstract Param copy();
}
