package com.torletro.media.codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up the decoders of the device.
 */
public final class CodecUtils {
    private CodecUtils() {
    }

    /**
     * Returns the decoders that support the MIME type, in the platform's order, or an empty list.
     */
    public static List<MediaCodecInfo> findCodecInfos(String mime) {
        List<MediaCodecInfo> found = new ArrayList<>();
        if (mime == null) {
            return found;
        }
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    found.add(info);
                    break;
                }
            }
        }
        return found;
    }
}
