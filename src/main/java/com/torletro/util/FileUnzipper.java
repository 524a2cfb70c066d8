package com.torletro.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks downloaded zip archives (".dzp" sticker and template packages) and copies streams to
 * files.
 */
public final class FileUnzipper {
    private static final String TAG = FileUnzipper.class.getSimpleName();

    private FileUnzipper() {
    }

    /**
     * Unpacks every entry of the zip into destDir, creating folders as needed and replacing files
     * of the same name. Entries whose path would land outside destDir ("../x", absolute paths) are
     * skipped. Errors are logged; entries unpacked before an error stay.
     */
    public static void unzip(File destDir, File zip) {
        ZipInputStream in = null;
        try {
            FileUtils.ensureDirectory(destDir);
            String destPath = destDir.getCanonicalPath() + File.separator;
            in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    Log.w(TAG, "Skipped zip entry outside the destination: " + entry.getName());
                    continue;
                }
                if (entry.isDirectory()) {
                    FileUtils.ensureDirectory(target);
                } else {
                    FileUtils.ensureDirectory(target.getParentFile());
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(target);
                        copy(in, out);
                    } finally {
                        IoUtil.closeQuietly(out);
                    }
                }
                in.closeEntry();
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot unzip " + zip + " into " + destDir, e);
        } finally {
            IoUtil.closeQuietly(in);
        }
    }

    /**
     * Writes the whole stream to the file, replacing it, and closes the stream. On an error the
     * partly written file is deleted, so a later existence check copies it again.
     */
    public static void writeStream(File file, InputStream input) {
        OutputStream out = null;
        try {
            File parent = file.getParentFile();
            if (parent != null) {
                FileUtils.ensureDirectory(parent);
            }
            out = new FileOutputStream(file);
            copy(input, out);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + file, e);
            IoUtil.closeQuietly(out);
            out = null;
            file.delete();
        } finally {
            IoUtil.closeQuietly(out);
            IoUtil.closeQuietly(input);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
