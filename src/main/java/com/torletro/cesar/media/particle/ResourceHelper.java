package com.torletro.cesar.media.particle;

import android.util.Log;

import java.io.File;
import java.util.Locale;

/**
 * Finds the files of a particle template: relative names are taken from the template's folder.
 */
public final class ResourceHelper {
    private static final String TAG = "ParticleResource";

    /**
     * Folder of the template file, set when the template is loaded.
     */
    public String baseDir;
    /**
     * The engine the template is loaded into.
     */
    public final ParticleEngine templateData;

    ResourceHelper(ParticleEngine templateData) {
        this.templateData = templateData;
    }

    /**
     * Returns the file's path, or null when there is no such file.
     */
    public String resolvePath(String path) {
        if (path == null) {
            return null;
        }
        File file = new File(path);
        if (!file.isAbsolute() && baseDir != null) {
            file = new File(baseDir, path);
        }
        return file.isFile() ? file.getPath() : null;
    }

    public void log(String format, Object... args) {
        Log.w(TAG, String.format(Locale.US, format, args));
    }
}
