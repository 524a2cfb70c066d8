package com.torletro.service.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The outputs of the converter service and the index that maps each input (its path, size and
 * modification time, and for a reverse its range) to its output, kept in the output folder, so
 * that the same request again reuses the file written before.
 */
public final class ConvertFiles {
    private static final String TAG = ConvertFiles.class.getSimpleName();
    private static final String INDEX_NAME = ".convert_index";

    private ConvertFiles() {
    }

    /**
     * The output file of converting input: the one recorded for it when it still exists, else a
     * new name in the folder. Null when the folder cannot be made.
     */
    public static File getOutputFile(String folder, String prefix, File input) {
        return getOutputFile(folder, prefix, input, key(input), "");
    }

    /**
     * The output file of reversing the range start..end (microseconds) of input.
     */
    public static File getOutputFile(String folder, String prefix, File input, long start, long end) {
        return getOutputFile(folder, prefix, input, key(input) + "|" + start + "|" + end, "_" + start + "_" + end);
    }

    public static void recordOutputFile(String folder, String prefix, File input, File output) {
        record(folder, key(input), output);
    }

    public static void recordOutputFile(String folder, String prefix, File input, File output, long start, long end) {
        record(folder, key(input) + "|" + start + "|" + end, output);
    }

    private static String key(File input) {
        return input.getAbsolutePath() + "|" + input.length() + "|" + input.lastModified();
    }

    private static synchronized File getOutputFile(String folder, String prefix, File input, String key, String suffix) {
        if (folder == null) {
            return null;
        }
        File dir = new File(folder);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot make the output folder " + folder);
            return null;
        }
        String recorded = loadIndex(dir).getProperty(key);
        if (recorded != null) {
            File file = new File(dir, recorded);
            if (file.isFile() && file.length() > 0L) {
                return file;
            }
        }
        // A new name: the input's name with the range, numbered when a file of that name exists
        // (it holds the output of another input of the same name).
        String name = input.getName();
        int dot = name.lastIndexOf('.');
        String base = (prefix == null ? "" : prefix) + (dot > 0 ? name.substring(0, dot) : name) + suffix;
        File file = new File(dir, base + ".mp4");
        for (int n = 1; file.exists(); n++) {
            file = new File(dir, base + "_" + n + ".mp4");
        }
        return file;
    }

    private static synchronized void record(String folder, String key, File output) {
        File dir = new File(folder);
        Properties index = loadIndex(dir);
        index.setProperty(key, output.getName());
        OutputStream out = null;
        try {
            out = new FileOutputStream(new File(dir, INDEX_NAME));
            index.store(out, null);
        } catch (IOException e) {
            Log.w(TAG, "Cannot write the index of " + folder, e);
        } finally {
            close(out);
        }
    }

    private static Properties loadIndex(File dir) {
        Properties index = new Properties();
        File file = new File(dir, INDEX_NAME);
        if (file.isFile()) {
            InputStream in = null;
            try {
                in = new FileInputStream(file);
                index.load(in);
            } catch (IOException e) {
                Log.w(TAG, "Cannot read " + file, e);
            } finally {
                close(in);
            }
        }
        return index;
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
