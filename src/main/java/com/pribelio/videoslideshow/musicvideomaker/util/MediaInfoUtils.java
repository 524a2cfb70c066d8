/*
 * Reads metadata for video, audio and image files and caches it in two layers: an in-memory
 * MemoryCache and a SQLite table keyed by absolute path. getMediaInfo first calls queryByPath,
 * which checks memory and then the database. A stored record is reused only while its saved file
 * size and last-modified time still match the file. Otherwise the chosen MediaType re-reads the
 * file, the row is written with replace-on-conflict and the record is put in memory. The video and
 * audio readers also decide isSupported from the mime type, a one-second minimum duration and the
 * presence of a decoder. A path that is not an existing regular file gets a placeholder record
 * that is never cached.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.provider.MediaStore;
import android.util.Log;

import com.torletro.util.CommonUtils;
import com.torletro.util.IoUtil;
import com.torletro.util.Size;
import com.torletro.media.CLMediaFormat;
import com.torletro.media.MediaFormatChecker;
import com.torletro.media.MediaSource;
import com.torletro.media.MediaExtractorWrapper;
import com.pribelio.videoslideshow.musicvideomaker.App;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Get information about video/audio media.
 * Use sqlite to cache/persist records.
 */
public class MediaInfoUtils {
    private static final String TAG = MediaInfoUtils.class.getSimpleName();

    /**
     * Each constant carries its accepted mime types and its own reader; IMAGE passes an empty
     * array because its reader does no mime check.
     */
    public enum MediaType {
        VIDEO(new String[]{
                "video/mp4",
                "video/ext-mp4",
                "video/x-matroska",
                "video/3gpp",
                "video/3gpp2",
                "video/avc",
                MediaFormat.MIMETYPE_VIDEO_HEVC,
                MediaFormat.MIMETYPE_VIDEO_VP8,
                MediaFormat.MIMETYPE_VIDEO_VP9,
        }) {
            // Only the first video track is examined: the loop breaks after it whether or not it
            // passed the checks. An exception is logged and leaves the defaults in place, so an
            // unreadable file ends with zero sizes and isSupported false.
            @Override
            final MediaInfo readMediaInfo(File file) {
                // Defaults kept when a key is absent are zero for sizes, duration and rotation,
                // and null for the mime type.
                int orientation = 0;
                String mimeType = null;
                long duration = 0L;
                int width = 0;
                int height = 0;
                int DisplayWidth = 0;
                int DisplayHeight = 0;
                // Starts true and each failed check below only clears it, so every failing reason
                // is logged, not just the first.
                boolean isSupported = true;
                boolean hasVideoTrack = false;

                final String path = file.getAbsolutePath();
                final String name = file.getName();
                MediaExtractor mediaExtractor = null;
                try {
                    mediaExtractor = new MediaExtractor();
                    // Throws for paths the extractor cannot open; the catch below handles it and
                    // the finally block marks the file unsupported.
                    mediaExtractor.setDataSource(path);
                    for (int i = 0, count = mediaExtractor.getTrackCount(); i < count; i++) {
                        final MediaFormat format = mediaExtractor.getTrackFormat(i);

                        if (CLMediaFormat.isVideo(format)) {
                            if (format.containsKey(MediaFormat.KEY_MIME))
                                mimeType = format.getString(MediaFormat.KEY_MIME);
                            if (format.containsKey(MediaFormat.KEY_DURATION))
                                duration = format.getLong(MediaFormat.KEY_DURATION);
                            if (format.containsKey(MediaFormat.KEY_WIDTH))
                                width = format.getInteger(MediaFormat.KEY_WIDTH);
                            if (format.containsKey(MediaFormat.KEY_HEIGHT))
                                height = format.getInteger(MediaFormat.KEY_HEIGHT);

                            // Rotation and display size are read from the FFmpeg-based extractor.
                            MediaFormat actualFormat = findVideoFormat(file);
                            // findVideoFormat returns null on any failure, which leaves
                            // orientation and display size at zero.
                            if (actualFormat != null) {
                                if (actualFormat.containsKey("rotation"))
                                    orientation = actualFormat.getInteger("rotation");
                                if (actualFormat.containsKey("display-width"))
                                    DisplayWidth = actualFormat.getInteger("display-width");
                                if (actualFormat.containsKey("display-height"))
                                    DisplayHeight = actualFormat.getInteger("display-height");
                            }

                            // A track passes if either its own mime type or the container type
                            // guessed from the path is listed, e.g. a track reporting
                            // MIMETYPE_VIDEO_HEVC passes directly. guessMimeType returns null when
                            // parsing fails, and null is never in the list.
                            if (CommonUtils.isEmpty(mimeType)) {
                                Log.v(TAG, ": " + name + " > unsupported: mime type");
                                isSupported = false;
                            } else if (!supportedMimeTypes.contains(mimeType) && !supportedMimeTypes.contains(guessMimeType(path))) {
                                Log.v(TAG, ": " + name + " > unsupported: mime type");
                                isSupported = false;
                            }

                            // Track duration is in microseconds, so 1000000 is one second; a track
                            // without KEY_DURATION keeps 0 and fails here.
                            if (duration < 1000000L) {
                                Log.v(TAG, ": " + name + " > unsupported: duration");
                                isSupported = false;
                            }

                            // Width and height come straight from the track format, so missing
                            // keys pass 0 and 0 to this check.
                            if (!DeviceCapabilityDetector.isValidResolution(width, height)) {
                                Log.v(TAG, ": " + name + " > unsupported: width/height");
                                isSupported = false;
                            }

                            // The decoder is looked up for the track's own mime type; the
                            // container guess used above plays no part here.
                            if (MediaFormatChecker.findCodecInfo(mimeType) == null) {
                                Log.v(TAG, ": " + name + " > unsupported: decoder");
                                isSupported = false;
                            }

                            // Set only after all checks ran, so a track that failed a check still
                            // counts as found and the finally block adds no "no track" reason.
                            hasVideoTrack = true;
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "", e);
                } finally {
                    if (mediaExtractor != null)
                        mediaExtractor.release();
                    // Runs after release and covers both files with no video track and exceptions
                    // thrown before the track was accepted.
                    if (!hasVideoTrack) {
                        Log.d(TAG, ": " + name + " > unsupported: no track");
                        isSupported = false;
                    }
                }
                // The coded size and the display size are kept separately; the constructor derives
                // failedCount from isSupported.
                return new MediaInfo(file, orientation, mimeType, duration, new Size(width, height), new Size(DisplayWidth, DisplayHeight), isSupported);
            }
        }, AUDIO(new String[]{
                "audio/mp4",
                "audio/mpeg",
                "audio/wav",
                "audio/x-wav",
                "audio/aac",
                "audio/aac-adts",
                "audio/quicktime",
        }) {
            // Unlike VIDEO, this keeps scanning audio tracks until one passes every check. The
            // mimeType and duration returned are the last ones read, even from a track that
            // failed. No size, orientation or display size is read.
            @Override
            final MediaInfo readMediaInfo(File file) {
                String mimeType = null;
                long duration = 0L;
                boolean hasSupportedTrack = false;

                final String path = file.getAbsolutePath();
                final String name = file.getName();

                MediaExtractor mediaExtractor = null;
                try {
                    mediaExtractor = new MediaExtractor();
                    mediaExtractor.setDataSource(path);
                    for (int i = 0, count = mediaExtractor.getTrackCount(); i < count; i++) {
                        final MediaFormat format = mediaExtractor.getTrackFormat(i);
                        if (CLMediaFormat.isAudio(format)) {
                            if (format.containsKey(MediaFormat.KEY_MIME))
                                mimeType = format.getString(MediaFormat.KEY_MIME);
                            if (format.containsKey(MediaFormat.KEY_DURATION))
                                duration = format.getLong(MediaFormat.KEY_DURATION);

                            // This flag is per track; only a fully passing track sets
                            // hasSupportedTrack and leaves the loop.
                            boolean isSupported = true;
                            if (CommonUtils.isEmpty(mimeType)) {
                                Log.v(TAG, "| " + name + " > unsupported: mime type");
                                isSupported = false;
                            } else if (!supportedMimeTypes.contains(mimeType) && !supportedMimeTypes.contains(guessMimeType(path))) {
                                Log.v(TAG, "| " + name + " > unsupported: mime type");
                                isSupported = false;
                            }

                            if (duration < 1000000L) {
                                Log.v(TAG, "| " + name + " > unsupported: duration");
                                isSupported = false;
                            }
                            // The decoder checks form an else-if chain, so at most one of these
                            // three reasons is logged for a track.
                            final MediaCodecInfo codecInfo = MediaFormatChecker.findCodecInfo(mimeType);
                            if (codecInfo == null) {
                                Log.v(TAG, "| " + name + " > unsupported: decoder = null");
                                isSupported = false;
                            } else if ("OMX.google.raw.decoder".equals(codecInfo.getName()) && name.toLowerCase().endsWith(".flac")) {
                                // FLAC files that only get the raw decoder are rejected
                                Log.v(TAG, "| " + name + " > unsupported: decoder = OMX.google.raw.decoder");
                                isSupported = false;
                            } else if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT) && format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) <= 0) {
                                Log.v(TAG, "| " + name + " > unsupported: no channel");
                                isSupported = false;
                            }

                            if (isSupported) {
                                hasSupportedTrack = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "", e);
                } finally {
                    if (mediaExtractor != null)
                        mediaExtractor.release();
                    // Logging only; the result is already carried by hasSupportedTrack.
                    if (!hasSupportedTrack)
                        Log.i(TAG, "| " + name + " > unsupported: no track");
                }
                // This constructor always stores zero sizes and failedCount 0, even when no track
                // passed.
                return new MediaInfo(file, mimeType, duration, hasSupportedTrack);
            }
        }, IMAGE(new String[0]) {
            @Override
            final MediaInfo readMediaInfo(File file) {
                final String path = file.getAbsolutePath();
                final Size size = BitmapUtils.getImageSize(file.getAbsolutePath());

                String mimeType = "image/*";
                int orientation = 0;
                final String[] projection = {MediaStore.Images.ImageColumns.MIME_TYPE, MediaStore.Images.ImageColumns.ORIENTATION};

                final Cursor cursor = App.getContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection, MediaStore.Images.Media.DATA + "=?",
                        new String[]{path}, null);

                if (cursor != null) {
                    // Only the first matching row is used.
                    if (cursor.moveToNext()) {
                        mimeType = cursor.getString(0);
                        orientation = cursor.getInt(1);
                    }
                    cursor.close();
                }
                // Image records are always marked supported, with duration 0 and no display size.
                return new MediaInfo(file, orientation, mimeType, size);
            }
        };

        /* package */ final List<String> supportedMimeTypes;

        /**
         * Null is rejected so that supportedMimeTypes.contains never needs a null check; the
         * wrapped list is read-only.
         */
        MediaType(String[] supportedMimeTypes) {
            if (supportedMimeTypes == null)
                throw new IllegalArgumentException("supportedMimeType cannot be null. " +
                        "You should use empty String array.");
            this.supportedMimeTypes = Collections.unmodifiableList(Arrays.asList(supportedMimeTypes));
        }

        abstract MediaInfo readMediaInfo(File file);
    }

    /**
     * Opens the file a second time through MediaExtractorWrapper with CL-Use-FFmpeg-Extractor set
     * to "1". It returns the first track whose mime type contains "video/", e.g. "video/avc". It
     * returns null when there is no such track or anything throws. The finally block releases the
     * wrapper on every path once it is created, including the early return.
     */
    private static MediaFormat findVideoFormat(File file) {
        MediaExtractorWrapper trackExtractor = null;
        try {
            final Map<String, String> optn = new HashMap<>();
            optn.put("CL-Use-FFmpeg-Extractor", "1");
            final MediaSource.Builder builder = new MediaSource.Builder(file.getAbsolutePath());
            builder.properties = optn;
            trackExtractor = MediaExtractorWrapper.create(builder.build(), true);
            for (int i = 0, c = trackExtractor.getTrackCount(); i < c; i++) {
                final MediaFormat mediaFormat = trackExtractor.getTrackFormat(i);
                if (mediaFormat.containsKey(MediaFormat.KEY_MIME) &&
                        mediaFormat.getString(MediaFormat.KEY_MIME).contains("video/"))
                    return mediaFormat;
            }
        } catch (Exception e) {
            // The file could not be parsed; no format is returned.
        } finally {
            if (trackExtractor != null)
                trackExtractor.release();
        }
        return null;
    }

    /**
     * Returns the container mime type reported by MediaFormatChecker, or null if constructing it
     * throws.
     */
    private static String guessMimeType(String path) {
        try {
            return new MediaFormatChecker(path).mimeContainer;
        } catch (Exception ignore) { }
        return null;
    }

    /**
     * The file is read as VIDEO only when no valid cached record exists. Lookups use only the
     * path, so a record cached earlier by another MediaType is returned as it is. A missing file
     * yields 0 from the placeholder record.
     */
    public static int getOrientation(String path) {
        final MediaInfo mediaInfo = getMediaInfo(new File(path), MediaType.VIDEO);
        return mediaInfo.orientation;
    }

    /**
     * Same lookup as getOrientation; this is the coded width, not the display width.
     */
    public static int getWidth(String path) {
        final MediaInfo mediaInfo = getMediaInfo(new File(path), MediaType.VIDEO);
        return mediaInfo.width;
    }

    /**
     * Same lookup as getOrientation; this is the coded height, not the display height.
     */
    public static int getHeight(String path) {
        final MediaInfo mediaInfo = getMediaInfo(new File(path), MediaType.VIDEO);
        return mediaInfo.height;
    }

    /**
     * Does not touch either cache for a path that isn't an existing regular file; it returns an
     * UnknownMediaInfo with zeros and isSupported false.
     */
    public static MediaInfo getMediaInfo(File file, MediaType mediaType) {
        if (file.isFile() && file.exists()) {
            MediaInfo mediaInfo = MediaInfoDbHelper.INSTANCE.queryByPath(file.getAbsolutePath());
            // A record whose stored size or timestamp differs, e.g. 1048576 stored bytes against a
            // current 2097152, is treated as missing. queryByPath also returns null after a
            // database error. In both cases the file is read again.
            if (mediaInfo == null || mediaInfo.fileSize != file.length() || mediaInfo.lastModified != file.lastModified()) {
                mediaInfo = mediaType.readMediaInfo(file);
                // Keys must match the table columns and PROJECTION; the boolean isSupported is
                // stored as an integer that queryByPath reads back with != 0.
                final ContentValues cv = new ContentValues();
                cv.put("path", mediaInfo.path);
                cv.put("fileSize", mediaInfo.fileSize);
                cv.put("lastModified", mediaInfo.lastModified);
                cv.put("orientation", mediaInfo.orientation);
                cv.put("mimeType", mediaInfo.mimeType);
                cv.put("duration", mediaInfo.duration);
                cv.put("width", mediaInfo.width);
                cv.put("height", mediaInfo.height);
                cv.put("displayWidth", mediaInfo.DisplayWidth);
                cv.put("displayHeight", mediaInfo.DisplayHeight);
                cv.put("isSupported", mediaInfo.isSupported);
                cv.put("failedCount", mediaInfo.failedCount);
                try {
                    // path is the primary key, so replace overwrites the file's earlier row
                    // instead of failing.
                    MediaInfoDbHelper.INSTANCE.database.insertWithOnConflict("supportedLibraryMedia", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                } catch (SQLiteFullException e) {
                    // Database or disk is full: the record is only kept in the memory cache.
                }
                // Runs even when the insert failed, so the fresh record is still reused for the
                // rest of the process.
                MediaInfoDbHelper.INSTANCE.memoryCache.put(mediaInfo.path, mediaInfo);
            }
            return mediaInfo;
        }
        return new UnknownMediaInfo(file);
    }

    /**
     * Looks only at memory, so a record that exists only in the database reports false until
     * queryByPath has loaded it.
     */
    public static boolean isCached(String filePath) {
        return MediaInfoDbHelper.INSTANCE.memoryCache.get(filePath) != null;
    }

    /**
     * Every field is final except failedCount and isSupported; fileSize and lastModified are the
     * stamps getMediaInfo compares against the file.
     */
    public static class MediaInfo {
        /**
         * Absolute path; it is both the memory-cache key and the table's primary key.
         */
        final String path;
        public final int orientation;
        public final long duration;
        /**
         * Coded size from the track format; it is package-private and read by callers through
         * getSize.
         */
        final int width;
        final int height;
        /**
         * Display size read through findVideoFormat; it is zero when unknown and for audio and
         * images.
         */
        public final int DisplayWidth;
        public final int DisplayHeight;

        /* package */
        final String mimeType;
        final long fileSize;
        final long lastModified;

        /* package */ int failedCount;
        public boolean isSupported;

        /**
         * Builds a new Size on each call.
         */
        public final Size getSize() {
            return new Size(width, height);
        }

        /**
         * Used by AUDIO; it sets failedCount 0 even when isSupported is false, unlike the
         * seven-argument constructor.
         */
        private MediaInfo(File file, String mimeType, long duration, boolean isSupported) {
            this(file, 0, mimeType, duration, Size.empty(), Size.empty(), isSupported, 0);
        }

        /**
         * Used by IMAGE; such records are always supported, with duration 0 and an empty display
         * size.
         */
        private MediaInfo(File file, int orientation, String mimeType, Size size) {
            this(file, orientation, mimeType, 0L, size, Size.empty(), true);
        }

        /**
         * failedCount is 5 for an unsupported file and 0 otherwise, e.g. a video that fails only
         * the duration check is stored with 5.
         */
        private MediaInfo(File file, int orientation, String mimeType, long duration, Size size, Size DisplaySize, boolean isSupported) {
            this(file, orientation, mimeType, duration, size, DisplaySize, isSupported, isSupported ? 0 : 5);
        }

        /**
         * Takes length and lastModified from the file at this moment, and these become the stamps
         * later checked in getMediaInfo.
         */
        private MediaInfo(File file, int orientation, String mimeType, long duration, Size size, Size DisplaySize, boolean isSupported, int failedCount) {
            this(file.getAbsolutePath(), file.length(), file.lastModified(), orientation, mimeType, duration, size, DisplaySize, isSupported, failedCount);
        }

        /**
         * Placeholder values: empty sizes, null mime type and zero stamps.
         */
        private MediaInfo(String path) {
            this(path, 0L, 0L, 0, null, 0L, Size.empty(), Size.empty(), false, 0);
        }

        /**
         * The canonical constructor; queryByPath also uses it to rebuild records from table rows.
         */
        private MediaInfo(String path, long fileSize, long lastModified, int orientation, String mimeType, long duration, Size size, Size DisplaySize, boolean isSupported, int failedCount) {
            this.path = path;
            this.fileSize = fileSize;
            this.lastModified = lastModified;
            this.orientation = orientation;
            this.mimeType = mimeType;
            this.duration = duration;
            this.width = size.width;
            this.height = size.height;
            this.DisplayWidth = DisplaySize.width;
            this.DisplayHeight = DisplaySize.height;
            this.isSupported = isSupported;
            this.failedCount = failedCount;
        }
    }

    /**
     * Returned for paths that are not existing regular files; it is never written to either cache.
     */
    private static final class UnknownMediaInfo extends MediaInfo {
        UnknownMediaInfo(File file) {
            super(file.getAbsolutePath());
        }
    }

    /**
     * A single instance is created when the class is first used. Its constructor opens the
     * writable database, so that first use does disk work.
     */
    private static class MediaInfoDbHelper extends SQLiteOpenHelper {
        private static final MediaInfoDbHelper INSTANCE = new MediaInfoDbHelper(App.getContext());
        /**
         * The column names must match onCreate and the ContentValues keys written in getMediaInfo.
         */
        private static final String[] PROJECTION = {
                "path",
                "fileSize",
                "lastModified",
                "orientation",
                "mimeType",
                "duration",
                "width",
                "height",
                "displayWidth",
                "displayHeight",
                "isSupported",
                "failedCount"
        };

        /**
         * Opened once in the constructor and kept for the instance's lifetime.
         */
        private final SQLiteDatabase database;
        /**
         * First-level cache keyed by absolute path, checked before the database.
         */
        private final MemoryCache<String, MediaInfo> memoryCache;

        private MediaInfoDbHelper(Context context) {
            // Any change to version 26 drops and recreates the table through onUpgrade or
            // onDowngrade, which discards all cached rows.
            super(context, "SupportedLibraryMedia.db", null, 26);
            this.database = getWritableDatabase();
            this.memoryCache = new MemoryCache<>(MediaInfoDbHelper.class.getName());
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // path is the primary key, which is what lets insertWithOnConflict replace one row per
            // file.
            db.execSQL("CREATE TABLE supportedLibraryMedia("
                    + "path TEXT PRIMARY KEY, "
                    + "fileSize INTEGER, "
                    + "lastModified INTEGER, "
                    + "orientation INTEGER, "
                    + "mimeType TEXT, "
                    + "duration INTEGER, "
                    + "width INTEGER, "
                    + "height INTEGER, "
                    + "displayWidth INTEGER, "
                    + "displayHeight INTEGER, "
                    + "isSupported INTEGER, "
                    + "failedCount INTEGER "
                    + ")"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every row can be rebuilt by reading the files again, so a schema change simply
            // discards the table.
            db.execSQL("DROP TABLE IF EXISTS supportedLibraryMedia");
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Overridden because SQLiteOpenHelper's default onDowngrade throws; a downgrade also
            // rebuilds the empty table.
            onUpgrade(db, oldVersion, newVersion);
        }

        /**
         * Checks memory first, then the database, and copies a database hit into memory. It
         * returns null when there is no row or on any error, which is logged. The cursor is closed
         * in the finally block on every path.
         */
        private MediaInfo queryByPath(final String path) {
            MediaInfo mediaInfo;
            if ((mediaInfo = memoryCache.get(path)) == null) {
                Cursor cursor = null;
                try {
                    cursor = database.query("supportedLibraryMedia", PROJECTION,
                            "path=?", new String[]{path},
                            null, null, null, null);
                    // path is the primary key, so there is at most one row.
                    if (cursor.moveToFirst()) {
                        final long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("fileSize"));
                        final long lastModified = cursor.getLong(cursor.getColumnIndexOrThrow("lastModified"));
                        final int orientation = cursor.getInt(cursor.getColumnIndexOrThrow("orientation"));
                        final String mimeType = cursor.getString(cursor.getColumnIndexOrThrow("mimeType"));
                        final long duration = cursor.getLong(cursor.getColumnIndexOrThrow("duration"));
                        final int width = cursor.getInt(cursor.getColumnIndexOrThrow("width"));
                        final int height = cursor.getInt(cursor.getColumnIndexOrThrow("height"));
                        final int DisplayWidth = cursor.getInt(cursor.getColumnIndexOrThrow("displayWidth"));
                        final int DisplayHeight = cursor.getInt(cursor.getColumnIndexOrThrow("displayHeight"));
                        final boolean isSupported = cursor.getInt(cursor.getColumnIndexOrThrow("isSupported")) != 0;
                        final int failedCount = cursor.getInt(cursor.getColumnIndexOrThrow("failedCount"));
                        mediaInfo = new MediaInfo(path, fileSize, lastModified, orientation, mimeType, duration, new Size(width, height), new Size(DisplayWidth, DisplayHeight), isSupported, failedCount);
                        memoryCache.put(path, mediaInfo);
                        return mediaInfo;
                    }
                } catch (Exception e) {
                    LogUtils.logError(e);
                    return null;
                } finally {
                    IoUtil.closeQuietly(cursor);
                }
            }
            return mediaInfo;
        }
    }
}
