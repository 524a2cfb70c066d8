/*
 * Holds one packed Android color int for a background, black by default, with equality on that int
 * and a copy made through clone.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import android.graphics.Color;

import com.google.gson.annotations.SerializedName;

/**
 * Background color.
 */
public final class BackgroundColor implements Cloneable {
    @SerializedName("backgroundColor")
    public int backgroundColor;

    public BackgroundColor() {
        this(Color.BLACK);
    }

    public BackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    @Override
    public final boolean equals(final Object o) {
        // Only the packed int is compared, so two distinct instances with the same color are
        // equal.
        return o instanceof BackgroundColor && backgroundColor == ((BackgroundColor) o).backgroundColor;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public final BackgroundColor copy() {
        BackgroundColor copy = null;
        try {
            // The single primitive field makes this shallow clone a full copy; null is returned if
            // clone throws.
            copy = (BackgroundColor) clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }
}
