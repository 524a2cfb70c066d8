package com.pribelio.videoslideshow.musicvideomaker;

import android.content.Context;

import com.torletro.util.FileUtils;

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
     * The folder the bundled samples' archives of one orientation are copied into, created when
     * missing.
     */
    public static File getDirectory(boolean portrait) {
        return getFolder(portrait ? "samples_9_16" : "samples");
    }

    /**
     * The folder of the stickers of one orientation, one folder each, created when missing (a
     * download is written into it).
     */
    public static File getStickerDirectory(boolean portrait) {
        return getFolder(portrait ? "stickers_9_16" : "stickers");
    }

    private static File getFolder(String name) {
        Context context = App.getContext();
        File base = context.getExternalFilesDir(null);
        File folder = new File(base != null ? base : context.getFilesDir(), name);
        FileUtils.ensureDirectory(folder);
        return folder;
    }
}
