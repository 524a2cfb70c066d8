/*
 * Pairs a path and a display label with a count that starts at 1, plus an optional MediaItem.
 * Equality and hashing use only the label, so two selections with different paths but the same
 * label count as one key in sets and maps.
 */
package com.pribelio.videoslideshow.musicvideomaker.libraries;

/**
 * A labelled media entry with a selection count.
 */

public final class MediaSelection {
    public final String path;
    public final String label;
    public int count;
    public MediaItem item;

    MediaSelection(String path, String label) {
        this.path = path;
        this.label = label;
        this.count = 1;
    }

    @Override
    public final String toString() {
        // For a count of 3 and label Camera this renders as [3] Camera.
        return "[" + this.count + "] " + this.label;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final MediaSelection that = (MediaSelection) o;
        return this.label.equals(that.label);
    }

    @Override
    public final int hashCode() {
        return this.label == null ? 0 : this.label.hashCode();
    }
}
