package com.torletro.util;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The metadata of one sticker, read from the descriptor "info.json" in the sticker's folder (a
 * bundled sample or an unpacked download):
 * <pre>
 * { "type": 1,                     1 a picture (animated when "frames" lists pictures), 4 a particle template
 *   "file": "sticker.png",         the picture; for a particle template its preview picture, the
 *                                  script being TitleTemplate.xml beside it
 *   "width": 128, "height": 128,   the picture's size in pixels
 *   "x": 0.35, "y": 0.35,          where the sticker's top-left corner lands, as fractions of the frame
 *   "w": 0.3, "h": 0.3,            the sticker's size, as fractions of the frame
 *   "durationMs": 3000,            its length when added to a project
 *   "frames": ["a.png", "b.png"],  an animated sticker's pictures, shown in turn
 *   "animationDurationMs": 1000,   one run through the frames
 *   "sku": "" }                    the store item a particle template belongs to
 * </pre>
 * A missing or unreadable descriptor leaves the defaults (a picture with no file, 3 s long) and is
 * logged.
 */
public final class MediaInfo {
    private static final String TAG = MediaInfo.class.getSimpleName();
    public static final String DESCRIPTOR = "info.json";
    public static final int TYPE_PICTURE = 1;
    public static final int TYPE_PARTICLE = 4;

    private final File folder;
    public String fileName = "";
    public int width;
    public int height;
    /**
     * The four values MediaClip takes as scaleX, scaleY, originX and originY: the position (x, y)
     * and the size (w, h) of the sticker in the frame.
     */
    public float scaleX;
    public float scaleY;
    public float originX;
    public float originY;
    public String sku = "";
    public long durationUs = 3000000L;
    public int mediaType = TYPE_PICTURE;
    public long animationDurationMs;
    private final List<String> animationImages = new ArrayList<>();

    public MediaInfo(File folder) {
        this.folder = folder;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(folder, DESCRIPTOR));
            JSONObject json = new JSONObject(IoUtil.readText(in));
            mediaType = json.optInt("type", TYPE_PICTURE);
            fileName = json.optString("file", "");
            width = json.optInt("width");
            height = json.optInt("height");
            scaleX = (float) json.optDouble("x", 0.0D);
            scaleY = (float) json.optDouble("y", 0.0D);
            originX = (float) json.optDouble("w", 1.0D);
            originY = (float) json.optDouble("h", 1.0D);
            durationUs = json.optLong("durationMs", durationUs / 1000L) * 1000L;
            animationDurationMs = json.optLong("animationDurationMs");
            sku = json.optString("sku", "");
            JSONArray frames = json.optJSONArray("frames");
            for (int i = 0; frames != null && i < frames.length(); i++) {
                animationImages.add(new File(folder, frames.getString(i)).getAbsolutePath());
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Cannot read the sticker descriptor of " + folder, e);
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    /**
     * Whether the folder holds a sticker (its descriptor).
     */
    public static boolean exists(File folder) {
        return new File(folder, DESCRIPTOR).isFile();
    }

    /**
     * The sticker's folder.
     */
    public String getFolder() {
        return folder.getAbsolutePath();
    }

    /**
     * Absolute paths of an animated sticker's pictures in showing order, a new list each call;
     * empty for a still one.
     */
    public List<String> getAnimationImages() {
        return new ArrayList<>(animationImages);
    }

    /**
     * The mime type a sticker's clip carries.
     */
    public static String getMimeType() {
        return "image/sticker";
    }

    /**
     * Stickers are drawn upright: no rotation is stored with the picture.
     */
    public static int getOrientation() {
        return 0;
    }
}
