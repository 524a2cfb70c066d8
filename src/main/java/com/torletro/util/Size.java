package com.torletro.util;

/**
 * An immutable width and height in pixels, compared by value.
 */
public final class Size {
    private static final Size EMPTY = new Size(0, 0);
    private static final Size INVALID = new Size(-1, -1);

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * 0 x 0: no known size.
     */
    public static Size empty() {
        return EMPTY;
    }

    /**
     * -1 x -1: marks a size that could not be read (e.g. a video track without width or height).
     * It equals no real size, not even empty().
     */
    public static Size invalid() {
        return INVALID;
    }

    /**
     * Width over height, e.g. 0.5625 for 1080 x 1920. A height of 0 gives 0.
     */
    public double getRatio() {
        return height == 0 ? 0.0D : (double) width / height;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Size)) {
            return false;
        }
        Size that = (Size) obj;
        return width == that.width && height == that.height;
    }

    @Override
    public int hashCode() {
        return 31 * width + height;
    }
}
