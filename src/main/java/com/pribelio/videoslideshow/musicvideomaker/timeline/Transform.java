/*
 * Holds a placement in which position, size, rotation and opacity are boxed so null can mean
 * unset, while alpha is a plain float from the constructor. The setters return this so calls can
 * be chained.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

public class Transform implements Cloneable {
    @SerializedName("x")
    public Float x = null;
    @SerializedName("y")
    public Float y = null;
    @SerializedName("w")
    public Float width = null;
    @SerializedName("h")
    public Float height = null;
    @SerializedName("r")
    public Integer rotation = null;
    @SerializedName("o")
    Float opacity = null;
    @SerializedName("p")
    float alpha;

    public Transform(final float alpha) {
        this.alpha = alpha;
    }

    public final Transform setPosition(final Float x, final Float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public final Transform setSize(final Float width, final Float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    @Override
    public boolean equals(Object o) {
        boolean retVal = false;
        if (o instanceof Transform) {
            Transform t = (Transform) o;
            // alpha is compared as a primitive, and the six boxed fields go through equalNumbers,
            // where two nulls match.
            if (alpha == t.alpha &&
                    equalNumbers(x, t.x) &&
                    equalNumbers(y, t.y) &&
                    equalNumbers(width, t.width) &&
                    equalNumbers(height, t.height) &&
                    equalNumbers(rotation, t.rotation) &&
                    equalNumbers(opacity, t.opacity)) {
                retVal = true;
            }
        }
        return retVal;
    }

    private static boolean equalNumbers(final Number n1, final Number n2) {
        // Number.equals makes a Float and an Integer of the same value differ, and Float.equals
        // treats NaN as equal to NaN.
        return (n1 == null && n2 == null) || (n1 != null && n1.equals(n2)) || (n2 != null && n2.equals(n1));
    }

    private static final String TAG = Transform.class.getSimpleName();

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final Transform copy() {
        Transform copy = null;
        try {
            // The boxed fields are immutable, so the shallow clone is a full copy; null is
            // returned if clone throws.
            copy = (Transform) clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }
}
