package com.torletro.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File and Uri helpers: resolving a Uri to a local path or name, the app's folders, text files
 * as lines, and a MIME type check by file extension.
 */
public final class FileUtils {
    private static final String TAG = FileUtils.class.getSimpleName();

    private static final String AUTHORITY_MEDIA = "media";
    private static final String AUTHORITY_EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    private static final String AUTHORITY_DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";
    private static final String AUTHORITY_MEDIA_DOCUMENTS = "com.android.providers.media.documents";

    private FileUtils() {
    }

    /**
     * Resolves a Uri to a local file path: a file Uri gives its path; a content Uri from the media
     * store, the external storage documents or the downloads documents is looked up. Returns null
     * for a null Uri and for content that has no local file (e.g. a cloud document).
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
            return getDocumentPath(context, uri);
        }
        return queryDataColumn(context, uri, null, null);
    }

    @TargetApi(19)
    private static String getDocumentPath(Context context, Uri uri) {
        String documentId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        if (AUTHORITY_EXTERNAL_STORAGE_DOCUMENTS.equals(authority)) {
            // "primary:DCIM/a.jpg"; only the primary volume maps to a known root.
            String[] split = documentId.split(":", 2);
            if (split.length == 2 && "primary".equalsIgnoreCase(split[0])) {
                return Environment.getExternalStorageDirectory() + File.separator + split[1];
            }
        } else if (AUTHORITY_DOWNLOADS_DOCUMENTS.equals(authority)) {
            // Newer providers give "raw:/storage/..."; older ones a numeric row id.
            if (documentId.startsWith("raw:")) {
                return documentId.substring("raw:".length());
            }
            try {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(documentId));
                return queryDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (AUTHORITY_MEDIA_DOCUMENTS.equals(authority)) {
            // "image:42", "video:42" or "audio:42".
            String[] split = documentId.split(":", 2);
            if (split.length == 2) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null) {
                    return queryDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
                }
            }
        }
        return null;
    }

    /**
     * Reads the "_data" (file path) column of the first row; null when there is none or the
     * provider refuses the query.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Cannot query the file path of " + uri, e);
        } finally {
            IoUtil.closeQuietly(cursor);
        }
        return null;
    }

    /**
     * True for a content Uri served by a provider other than the device's media and storage
     * providers (e.g. a cloud drive): its data has to be copied before it has a local path. False
     * for null, file Uris and local content.
     */
    public static boolean isRemoteUri(Uri uri) {
        if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        String authority = uri.getAuthority();
        return !(AUTHORITY_MEDIA.equals(authority)
                || AUTHORITY_EXTERNAL_STORAGE_DOCUMENTS.equals(authority)
                || AUTHORITY_DOWNLOADS_DOCUMENTS.equals(authority)
                || AUTHORITY_MEDIA_DOCUMENTS.equals(authority));
    }

    /**
     * True for a "file:" Uri; false for null and every other scheme.
     */
    public static boolean isFileUri(Uri uri) {
        return uri != null && "file".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The display name of the Uri's content (e.g. "photo.jpg"), else its last path segment. Never
     * null: a Uri with neither gives "".
     */
    public static String getFileName(Context context, Uri uri) {
        String name = null;
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot query the display name of " + uri, e);
            } finally {
                IoUtil.closeQuietly(cursor);
            }
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        return name == null ? "" : name;
    }

    /**
     * The file's name with its extension, e.g. "song.mp3" for /sdcard/Music/song.mp3.
     */
    public static String getFileName(File file) {
        return file.getName();
    }

    /**
     * The root of the shared external storage, e.g. /storage/emulated/0.
     */
    public static File getRootDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    /**
     * Creates the directory and any missing parents; does nothing if it already exists.
     */
    public static void ensureDirectory(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Cannot create directory " + dir);
        }
    }

    /**
     * Deletes everything inside the directory, sub-folders included, and keeps the directory.
     */
    public static void clearDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clearDirectory(child);
            }
            if (!child.delete()) {
                Log.w(TAG, "Cannot delete " + child);
            }
        }
    }

    /**
     * The "Log" folder in the app's external files directory, created on demand. Null when there
     * is no external storage or the folder cannot be created.
     */
    public static File getLogDir(Context context) {
        File externalDir = getExternalDir(context);
        if (externalDir == null) {
            return null;
        }
        File logDir = new File(externalDir, "Log");
        if (!logDir.isDirectory() && !logDir.mkdirs()) {
            return null;
        }
        return logDir;
    }

    /**
     * The app's private cache directory.
     */
    public static File getCacheDir(Context context) {
        return context.getCacheDir();
    }

    /**
     * The app's files directory on external storage; null when external storage is not available.
     */
    public static File getExternalDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    /**
     * Writes each string as one UTF-8 line, replacing the file or appending to it. Failures are
     * logged and leave whatever was written.
     */
    public static void writeLines(File file, boolean append, String[] lines) {
        BufferedWriter writer = null;
        try {
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8));
            for (String line : lines) {
                writer.write(line == null ? "" : line);
                writer.write('\n');
            }
            writer.flush();
        } catch (IOException e) {
            Log.w(TAG, "Cannot write " + file, e);
        } finally {
            IoUtil.closeQuietly(writer);
        }
    }

    /**
     * Reads the file's UTF-8 lines into a new, modifiable list. A file that cannot be read gives
     * the lines read so far (an empty list if none).
     */
    public static List<String> readLines(File file) {
        List<String> lines = new ArrayList<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot read " + file, e);
        } finally {
            IoUtil.closeQuietly(reader);
        }
        return lines;
    }

    /**
     * Picks the MIME type of a media file. The type already known for it (e.g. from the media
     * store) is kept when it starts with mimePrefix ("video/", "image/", "audio/"); otherwise the
     * type is guessed from the file's extension. Returns the known type (possibly null) when no
     * guess can be made, so the caller's prefix check decides.
     */
    public static String detectMimeType(File file, String knownMimeType, String mimePrefix) {
        if (knownMimeType != null && mimePrefix != null && knownMimeType.startsWith(mimePrefix)) {
            return knownMimeType;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1) {
            String extension = name.substring(dot + 1).toLowerCase(Locale.US);
            String guessed = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (guessed == null) {
                guessed = URLConnection.guessContentTypeFromName(name);
            }
            if (guessed != null) {
                return guessed;
            }
        }
        return knownMimeType;
    }
}
