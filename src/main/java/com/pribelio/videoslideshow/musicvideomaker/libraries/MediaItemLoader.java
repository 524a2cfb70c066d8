package com.pribelio.videoslideshow.musicvideomaker.libraries;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.util.ItemCallback;
import com.torletro.util.ResultCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the photos, videos and audio of the MediaStore: the folders of a kind with their item
 * counts, the items of one folder, the first item of a folder (its thumbnail) and one item by its
 * content Uri. A folder is keyed by its directory (MediaSelection.label) and shows its MediaStore
 * bucket name (MediaSelection.path). All calls block: run them off the main thread.
 *
 * The items made here follow the contract their readers rely on: title is the file path, path the
 * MIME type, name the display name, dateTaken the duration in microseconds (0 for photos, until
 * the picker fills it from the file), captureTime the date taken in ms, album the album of a song.
 */
public final class MediaItemLoader {
    private static final String TAG = MediaItemLoader.class.getSimpleName();

    private static final Uri IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    private static final Uri VIDEOS = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    private static final Uri AUDIO = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    private static final String[] IMAGE_COLUMNS = {
            MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.WIDTH, MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
    private static final String[] VIDEO_COLUMNS = {
            MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.WIDTH, MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_TAKEN,
            MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.BUCKET_DISPLAY_NAME};
    private static final String[] AUDIO_COLUMNS = {
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.ALBUM};

    private MediaItemLoader() {
    }

    public static void loadImageFolders(Context context, ResultCallback<List<MediaSelection>, Void> callback) {
        loadFolders(context, IMAGES, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, callback);
    }

    public static void loadVideoFolders(Context context, ResultCallback<List<MediaSelection>, Void> callback) {
        loadFolders(context, VIDEOS, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, callback);
    }

    /**
     * Audio has no bucket name, so a music folder shows the name of its directory.
     */
    public static void loadAudioFolders(Context context, ResultCallback<List<MediaSelection>, Void> callback) {
        loadFolders(context, AUDIO, null, callback);
    }

    /**
     * The first photo, video or song of a folder, or null when it holds none.
     */
    public static MediaItem loadImage(Context context, String folder) {
        return first(context, folder, MediaStore.MediaColumns.DATE_ADDED + " DESC", MediaItem.MediaKind.IMAGE);
    }

    public static MediaItem loadVideo(Context context, String folder) {
        return first(context, folder, MediaStore.MediaColumns.DATE_ADDED + " DESC", MediaItem.MediaKind.VIDEO);
    }

    public static MediaItem loadAudio(Context context, String folder) {
        return first(context, folder, MediaStore.MediaColumns.DISPLAY_NAME, MediaItem.MediaKind.AUDIO);
    }

    public static void loadImages(Context context, String folder, String sortOrder, ItemCallback<Void, Void, MediaItem> callback) {
        loadItems(context, folder, sortOrder, callback, MediaItem.MediaKind.IMAGE);
    }

    public static void loadAudio(Context context, String folder, String sortOrder, ItemCallback<Void, Void, MediaItem> callback) {
        loadItems(context, folder, sortOrder, callback, MediaItem.MediaKind.AUDIO);
    }

    /**
     * The video tab lists a folder's photos as well: its videos come first, then its photos.
     */
    public static void loadVideos(Context context, String folder, ItemCallback<Void, Void, MediaItem> callback) {
        String order = MediaStore.MediaColumns.DATE_ADDED + " DESC";
        if (loadItems(context, folder, order, null, MediaItem.MediaKind.VIDEO, callback)
                && loadItems(context, folder, order, null, MediaItem.MediaKind.IMAGE, callback)) {
            callback.onDone(null);
        } else {
            callback.onError(null);
        }
    }

    /**
     * One photo, video or song by its content Uri (as the media scanner or a picker gives it), or
     * null when the Uri names no media item.
     */
    public static MediaItem load(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        int kind = kindOf(context.getContentResolver(), uri);
        if (kind == 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, columnsOf(kind), null, null, null);
            return cursor != null && cursor.moveToFirst() ? read(cursor, kind) : null;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read " + uri, e);
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A value of MediaMetadataRetriever (key such as METADATA_KEY_DURATION), or defaultValue when
     * the file cannot be read or lacks the value.
     */
    public static String extractMetadata(String path, int key, String defaultValue) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String value = retriever.extractMetadata(key);
            return value != null ? value : defaultValue;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot read metadata " + key + " of " + path, e);
            return defaultValue;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////

    private static void loadFolders(Context context, Uri uri, String bucketColumn,
                                    ResultCallback<List<MediaSelection>, Void> callback) {
        String[] columns = bucketColumn == null
                ? new String[]{MediaStore.MediaColumns.DATA}
                : new String[]{MediaStore.MediaColumns.DATA, bucketColumn};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, columns, null, null, null);
            Map<String, MediaSelection> folders = new LinkedHashMap<>();
            while (cursor != null && cursor.moveToNext()) {
                String data = getString(cursor, MediaStore.MediaColumns.DATA, null);
                String folder = data == null ? null : new File(data).getParent();
                if (folder == null) {
                    continue;
                }
                MediaSelection selection = folders.get(folder);
                if (selection != null) {
                    selection.count++;
                } else {
                    String name = bucketColumn == null ? null : getString(cursor, bucketColumn, null);
                    folders.put(folder, new MediaSelection(name != null ? name : new File(folder).getName(), folder));
                }
            }
            callback.postResult(new ArrayList<>(folders.values()));
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot list the folders of " + uri, e);
            callback.postError(null);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static MediaItem first(Context context, String folder, String sortOrder, int kind) {
        final MediaItem[] found = new MediaItem[1];
        loadItems(context, folder, sortOrder, found, kind, null);
        return found[0];
    }

    private static void loadItems(Context context, String folder, String sortOrder,
                                  ItemCallback<Void, Void, MediaItem> callback, int kind) {
        if (loadItems(context, folder, sortOrder, null, kind, callback)) {
            callback.onDone(null);
        } else {
            callback.onError(null);
        }
    }

    /**
     * Hands each item lying directly in the folder to the callback, in the given order, or keeps
     * the first one in firstOut when that is given (and stops there). False when the query failed.
     */
    private static boolean loadItems(Context context, String folder, String sortOrder, MediaItem[] firstOut,
                                     int kind, ItemCallback<Void, Void, MediaItem> callback) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(contentUriOf(kind), columnsOf(kind),
                    MediaStore.MediaColumns.DATA + " LIKE ?", new String[]{folder + File.separator + "%"}, sortOrder);
            while (cursor != null && cursor.moveToNext()) {
                String data = getString(cursor, MediaStore.MediaColumns.DATA, null);
                // LIKE also matches the subfolders, whose items belong to their own folder.
                if (data == null || !folder.equals(new File(data).getParent())) {
                    continue;
                }
                MediaItem item = read(cursor, kind);
                if (firstOut != null) {
                    firstOut[0] = item;
                    break;
                }
                callback.onItem(item);
            }
            return true;
        } catch (RuntimeException e) {
            Log.w(TAG, "Cannot list the items of " + folder, e);
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static MediaItem read(Cursor cursor, int kind) {
        long id = getLong(cursor, MediaStore.MediaColumns._ID, -1);
        String data = getString(cursor, MediaStore.MediaColumns.DATA, null);
        String name = getString(cursor, MediaStore.MediaColumns.DISPLAY_NAME, data != null ? new File(data).getName() : null);
        String mime = getString(cursor, MediaStore.MediaColumns.MIME_TYPE, null);
        MediaItem item;
        if (kind == MediaItem.MediaKind.IMAGE) {
            item = MediaItem.createImage(id, data, name, mime,
                    (int) getLong(cursor, MediaStore.Images.Media.WIDTH, 0), (int) getLong(cursor, MediaStore.Images.Media.HEIGHT, 0),
                    0, (int) getLong(cursor, MediaStore.Images.Media.ORIENTATION, 0), getLong(cursor, MediaStore.Images.Media.SIZE, 0), null);
            item.captureTime = getLong(cursor, MediaStore.Images.Media.DATE_TAKEN, 0);
        } else if (kind == MediaItem.MediaKind.VIDEO) {
            long durationMs = getLong(cursor, MediaStore.Video.Media.DURATION, 0);
            item = MediaItem.createVideo(id, data, name, mime,
                    (int) getLong(cursor, MediaStore.Video.Media.WIDTH, 0), (int) getLong(cursor, MediaStore.Video.Media.HEIGHT, 0),
                    durationMs, durationMs * 1000L, 0, getLong(cursor, MediaStore.Video.Media.SIZE, 0),
                    getString(cursor, MediaStore.Video.Media.ARTIST, null));
            item.captureTime = getLong(cursor, MediaStore.Video.Media.DATE_TAKEN, 0);
        } else {
            long durationMs = getLong(cursor, MediaStore.Audio.Media.DURATION, 0);
            item = MediaItem.createAudio(id, data, name, mime, durationMs, durationMs * 1000L,
                    getLong(cursor, MediaStore.Audio.Media.ALBUM_ID, 0), getString(cursor, MediaStore.Audio.Media.ALBUM, null));
            item.captureTime = getLong(cursor, MediaStore.Audio.Media.DATE_ADDED, 0) * 1000L;
        }
        return item;
    }

    private static int kindOf(ContentResolver resolver, Uri uri) {
        String path = uri.getPath() != null ? uri.getPath() : "";
        String type = path.contains("/images/") ? "image/" : path.contains("/video/") ? "video/"
                : path.contains("/audio/") ? "audio/" : resolver.getType(uri);
        if (type == null) {
            return 0;
        }
        return type.startsWith("image/") ? MediaItem.MediaKind.IMAGE : type.startsWith("video/") ? MediaItem.MediaKind.VIDEO
                : type.startsWith("audio/") ? MediaItem.MediaKind.AUDIO : 0;
    }

    private static Uri contentUriOf(int kind) {
        return kind == MediaItem.MediaKind.IMAGE ? IMAGES : kind == MediaItem.MediaKind.VIDEO ? VIDEOS : AUDIO;
    }

    private static String[] columnsOf(int kind) {
        return kind == MediaItem.MediaKind.IMAGE ? IMAGE_COLUMNS : kind == MediaItem.MediaKind.VIDEO ? VIDEO_COLUMNS : AUDIO_COLUMNS;
    }

    // A provider may leave out columns it does not keep: their values read as the default.
    private static long getLong(Cursor cursor, String column, long defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column, String defaultValue) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? defaultValue : cursor.getString(index);
    }
}
