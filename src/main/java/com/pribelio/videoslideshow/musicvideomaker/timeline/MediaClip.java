/*
 * Describes one still, video, sticker, drawable or colour-filled item on the timeline, with Gson
 * names for the saved fields. Its kind is not stored but worked out on each call from the MIME
 * type, the file path and whether a colour pattern is set. Placement is held as a list of
 * Transform objects that initPips seeds with one entry from the scale and origin values. Readers
 * go through getPipList, so that entry exists even when loading left the list null or empty. clone
 * gives the copy its own colour pattern and its own Transform list.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaClip extends Clip implements Enableable, MediaSource {
    @SerializedName("filePath")
    public String filePath;
    @SerializedName("mime-type")
    String mimeType;
    @SerializedName("width")
    int width;
    @SerializedName("height")
    int height;
    @SerializedName("orientation")
    int orientation;
    @SerializedName("pip")
    public ArrayList<Transform> pips;
    @SerializedName("colorPattern")
    BackgroundColor colorPattern;
    @SerializedName("opacity")
    float opacity;
    @SerializedName("animationImgList")
    public List<String> animationImages;
    @SerializedName("animationDurationMS")
    public long animationDurationMs;
    /**
     * These four placement values are read only by initPips, to seed the first Transform, and they
     * carry no SerializedName.
     */
    private float originX;
    private float originY;
    private float scaleX;
    private float scaleY;

    public MediaClip() {
        // The byte argument only tells the private constructor apart from this one; its value is
        // ignored.
        this((byte)0);
    }

    private MediaClip(byte temp) {
        opacity = 1.0f;
        animationImages = new ArrayList<>();
        animationDurationMs = 0;
        type = 8;
        filePath = null;
        mimeType = null;
        width = 0;
        height = 0;
        orientation = 0;
        // All four placement values start at 0.5, so initPips has values to seed from in a clip
        // built without arguments.
        originX = 0.5f;
        originY = 0.5f;
        scaleX = 0.5f;
        scaleY = 0.5f;
        initPips();
    }

    public MediaClip(String filePath, String mimeType, int width, int height, int orientation, float scaleX, float scaleY, float originX, float originY) {
        opacity = 1.0f;
        animationImages = new ArrayList<>();
        animationDurationMs = 0;
        type = 8;
        this.filePath = filePath;
        this.mimeType = mimeType;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
        this.originX = originX;
        this.originY = originY;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        initPips();
    }

    /**
     * Can be called any number of times: it creates the list when it is null and adds one
     * Transform only when the list is empty, so an existing list, including one loaded from JSON,
     * is left as it is.
     */
    public final void initPips() {
        if (pips == null) {
            pips = new ArrayList();
        }
        if (pips.isEmpty()) {
            pips.add(new Transform(0.0f));
            pips.get(0).setPosition(Float.valueOf(scaleX), Float.valueOf(scaleY));
            pips.get(0).setSize(originX, originY);
        }
    }

    @Override
    public final String getPath() {
        return this.filePath;
    }

    @Override
    public final void setPath(String path) {
        this.filePath = path;
    }

    @Override
    public final MediaSource.MediaType getMediaType() {
        // Sticker is tested before picture because an "image/sticker" type also starts with
        // "image/" and would otherwise come back as PICTURE. The three MIME checks all fail once a
        // colour pattern is set, which leaves DRAWABLE or OTHER.
        if (isSticker()) {
            return MediaSource.MediaType.STICKER;
        }
        if (isVideo()) {
            return MediaSource.MediaType.VIDEO;
        }
        if (isPicture()) {
            return MediaSource.MediaType.PICTURE;
        }
        if (isDrawable()) {
            return MediaSource.MediaType.DRAWABLE;
        }
        return MediaSource.MediaType.OTHER;
    }

    public final boolean isVideo() {
        return this.mimeType != null && this.mimeType.startsWith("video/") && this.colorPattern == null;
    }

    public final boolean isPicture() {
        return this.mimeType != null && this.mimeType.startsWith("image/") && this.colorPattern == null;
    }

    public final boolean isSticker() {
        return this.mimeType != null && this.mimeType.startsWith("image/sticker") && this.colorPattern == null;
    }

    /**
     * Applies only when there is no MIME type. The colour pattern is not checked here, so a
     * drawable path still counts when a pattern is set.
     */
    public final boolean isDrawable() {
        return this.mimeType == null && this.filePath != null && this.filePath.startsWith("drawable://");
    }

    @Override
    public final boolean isEnabled() {
        // True for a colour-filled clip: a pattern is set and the MIME type is missing or an image
        // type. A null MIME type with a pattern gives true, and "video/mp4" with a pattern gives
        // false.
        return this.colorPattern != null && (this.mimeType == null || this.mimeType.startsWith("image/"));
    }

    @Override
    public final int getWidth() {
        return this.width;
    }

    @Override
    public final int getHeight() {
        return this.height;
    }

    /**
     * Re-seeds before wrapping, so the returned view always has at least one entry. Callers cannot
     * add or remove Transforms through the view.
     */
    final List<Transform> getPipList() {
        initPips();
        return Collections.unmodifiableList(this.pips);
    }

    public final Transform getFirstPip() {
        // The list cannot be empty here, because getPipList runs initPips first.
        return getPipList().get(0);
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        MediaClip obj = (MediaClip) super.clone();
        if (this.colorPattern != null) {
            obj.colorPattern = (BackgroundColor) this.colorPattern.clone();
        }
        if (this.pips != null) {
            // A new list is filled with transform.copy() results, so the clone does not share its
            // pip list with this clip.
            obj.pips = new ArrayList(this.pips.size());
            for (Transform transform : this.pips) {
                obj.pips.add(transform.copy());
            }
        }
        return obj;
    }
}
