/*
 * Holds a region-of-interest effect as a type code plus begin and end rectangles in float
 * coordinates. parse builds one from a serialized string through RoiUtils.parseRoi and converts
 * each region rectangle with toRoi. clone deep-copies both rectangles so edits to a copy leave the
 * source untouched.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import android.graphics.RectF;

import com.torletro.cesar.model.RoiData.Region;
import com.torletro.cesar.util.RoiUtils;
import com.google.gson.annotations.SerializedName;

/**
 * ROI effect definition.
 */
public final class RoiEffect implements Cloneable {
    @SerializedName("type")
    public int type = 0;
    @SerializedName("beginROI")
    public RoiRect beginROI;
    @SerializedName("endROI")
    public RoiRect endROI;

    public RoiEffect(final int type, final RoiRect rectA, final RoiRect rectB) {
        this.type = type;
        beginROI = rectA;
        endROI = rectB;
    }

    @Override
    public final boolean equals(final Object o) {
        boolean retVal = (o != null) && (o instanceof RoiEffect);
        if (retVal) {
            final RoiEffect other = (RoiEffect) o;
            // A present rectangle is compared with equals, otherwise the other side must also be
            // null, so two effects with null begin rectangles still match.
            retVal = (beginROI != null ? beginROI.equals(other.beginROI) : other.beginROI == null) &&
                    (endROI != null ? endROI.equals(other.endROI) : other.endROI == null) &&
                    (type == other.type);
        }
        return retVal;
    }

    @Override
    protected final Object clone() throws CloneNotSupportedException {
        // super.clone copies only the references, so each rectangle is replaced with its own copy;
        // a null rectangle stays null.
        final RoiEffect clone = (RoiEffect) super.clone();
        if (beginROI != null) {
            clone.beginROI = beginROI.copy();
        }
        if (endROI != null) {
            clone.endROI = endROI.copy();
        }
        return clone;
    }

    public final RoiEffect copy() {
        RoiEffect copy = null;
        try {
            // Object.clone only throws for classes that do not implement Cloneable, so the catch
            // branch is not reached here.
            copy = (RoiEffect) clone();
        } catch (CloneNotSupportedException e) {
        }
        return copy;
    }

    public static final class RoiRect implements Cloneable {
        @SerializedName("left")
        private float left = 0.f;
        @SerializedName("top")
        private float top = 0.f;
        @SerializedName("right")
        private float right = 1.f;
        @SerializedName("bottom")
        private float bottom = 1.f;

        public RoiRect(final RectF rect) {
            left = rect.left;
            top = rect.top;
            right = rect.right;
            bottom = rect.bottom;
        }

        @Override
        protected final Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        final RoiRect copy() {
            RoiRect copy = null;
            try {
                copy = (RoiRect) clone();
            } catch (CloneNotSupportedException e) {
            }
            return copy;
        }

        public final RectF toRectF() {
            return new RectF(left, top, right, bottom);
        }

        @Override
        public final boolean equals(final Object o) {
            // Edges use exact float equality, so values that differ only by rounding count as
            // different.
            return (o != null) && (o instanceof RoiRect) && ((RoiRect) o).left == left && ((RoiRect) o).top == top && ((RoiRect) o).right == right && ((RoiRect) o).bottom == bottom;
        }
    }

    /**
     * RoiEffect type names
     */
    public static final class RoiType {
        private static final String TYPE_NAMES[] = {
                "NONE",
                "RANDOM",
                "CUSTOM"
        };
    }

    @Override
    public final String toString() {
        // The type code indexes TYPE_NAMES directly, so it must be 0, 1 or 2.
        return "(movie.ROIEffect [type = " + RoiType.TYPE_NAMES[type] + ", beginROI = " + beginROI.toRectF() + ", endROI = " + endROI.toRectF() + "])";
    }

    /**
     * @param effectStr the serialized effect string
     */
    public static RoiEffect parse(final String effectStr, float flatRatio) {
        // A null Region makes parse return null; otherwise the effect gets type 1 and rectangles
        // from toRoi, either of which may be null.
        final Region region = RoiUtils.parseRoi(effectStr, flatRatio);
        RoiEffect ret = null;
        if (region != null) {
            final RoiRect beginRoi = toRoi(region.begin);
            final RoiRect endRoi = toRoi(region.end);
            ret = new RoiEffect(1, beginRoi, endRoi);
        }
        return ret;
    }

    private static RoiRect toRoi(final Region.Rect srcRect) {
        // Rebuilds the library rectangle as a RectF for the RoiRect constructor; null maps to
        // null.
        return (srcRect != null) ? new RoiRect(new RectF(srcRect.left, srcRect.top, srcRect.right, srcRect.bottom)) : null;
    }
}
