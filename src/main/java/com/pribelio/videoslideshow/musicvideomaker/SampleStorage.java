package com.pribelio.videoslideshow.musicvideomaker;

import android.content.Context;

import java.io.File;

/**
 * Where stickers live in the app's files (on external storage when there is one): each orientation
 * has a sticker folder, "stickers" (16:9) or "stickers_9_16", holding one folder per sticker, the
 * bundled samples' and the downloads' alike; the bundled samples' archives are kept beside them in
 * "samples" and "samples_9_16".
 */
public final class SampleStorage {
    private SampleStorage() {
    }

    /**
     * The folder the bundled samples' archives of one orientation are copied into.
     */
    public static File getDirectory(boolean portrait) {
        return new File(getBaseDirectory(), portrait ? "samples_9_16" : "samples");
    }

    /**
     * The folder of the stickers of one orientation, one folder each.
     */
    public static File getStickerDirectory(boolean portrait) {
        return new File(getBaseDirectory(), portrait ? "stickers_9_16" : "stickers");
    }

    private static File getBaseDirectory() {
        Context context = App.getContext();
        File external = context.getExternalFilesDir(null);
        return external != null ? external : context.getFilesDir();
    }
}
