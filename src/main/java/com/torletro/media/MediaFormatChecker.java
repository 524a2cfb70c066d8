/*
 * Probes a media path once, at construction. HTTP or HTTPS paths are only tagged as network
 * sources. Local paths must exist and are read for size, duration, container MIME type and whether
 * they have video or audio tracks. Fields start at sentinel values (-1 numbers, empty strings,
 * false flags) and keep them whenever a probe step is skipped or fails; the codec MIME strings
 * stay empty. A static helper returns the first codec info that CodecUtils reports for a codec
 * name.
 */
package com.torletro.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.torletro.media.codec.CodecUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class MediaFormatChecker {
    public String mimeContainer;

    private final String mimeVideoCodec;

    private final String mimeAudioCodec;

    private int sourceType;

    private long fileSize;

    private long durationUs;

    private boolean hasVideo;
    private boolean hasAudio;

    /**
     * Int constants for where the media comes from; the constructor sets sourceType to one of
     * them.
     */
    static final class SourceType {
        public static final int kindNone = 1;

        public static final int kindFile = 2;

        public static final int kindContent = 3;

        public static final int kindNetwork = 4;

        private final static int kinds[] = new int[]{
                kindNone,
                kindFile,
                kindContent,
                kindNetwork,
        };

        protected SourceType() {
        }
    }

    public MediaFormatChecker(final String path) throws IOException {
        sourceType = SourceType.kindNone;

        // -1 means unknown, and network sources keep it.
        durationUs = -1;
        fileSize = -1;

        mimeContainer = "";
        mimeVideoCodec = "";
        mimeAudioCodec = "";

        hasVideo = false;
        hasAudio = false;

        boolean isNetworkUri = false;

        // A null path does not count as a network URI, so it takes the file branch.
        if (null != path) {
            if (path.startsWith("http://") || path.startsWith("https://"))
                isNetworkUri = true;
        }

        if (isNetworkUri) {
            sourceType = SourceType.kindNetwork;
        } else {
            File file = new File(path);
            // Missing local files fail at once, with the path as the message; network URLs are
            // never checked.
            if (!file.exists()) {
                throw new IOException(path);
            }

            sourceType = SourceType.kindFile;

            fileSize = file.length();

            // MediaMetadataRetriever needs API 10 or later; below that only the file size is
            // filled in.
            if (Build.VERSION.SDK_INT >= 10) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();

                try {
                    if (null != path)
                        retriever.setDataSource(path);
                    else
                        retriever.setDataSource((Context) null, (Uri) null);

                    if (durationUs <= 0) {
                        // The duration comes as milliseconds in text, so "1500" becomes 1,500,000
                        // µs. If the key is absent or not numeric, the parse throws, the catch
                        // logs it, and the MIME type and track flags keep their defaults.
                        durationUs = 1000L * Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                    }

                    mimeContainer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);

                    // A flag is true whenever the retriever returns any value for its key.
                    hasVideo = null != retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    hasAudio = null != retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);

                } catch (Throwable t) {
                    Log.w("MediaFormatChecker", "init exception ", t);
                } finally {
                    // Running release in finally frees the retriever even after a failed probe.
                    retriever.release();
                }
            }

            Log.d("MediaFormatChecker", "mFileSize: " + Long.toString(fileSize));
            Log.d("MediaFormatChecker", "mDurationUS: " + Long.toString(durationUs));
            Log.d("MediaFormatChecker", "mMIMEContainer: " + mimeContainer);
            Log.d("MediaFormatChecker", "mMIMEVideoCodec: ");
            Log.d("MediaFormatChecker", "mMIMEAudioCodec: ");
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static MediaCodecInfo findCodecInfo(final String codec) {
        List<MediaCodecInfo> codecFoundList = CodecUtils.findCodecInfos(codec);
        if (!codecFoundList.isEmpty()) {
            return codecFoundList.get(0);
        }

        return null;
    }
}
