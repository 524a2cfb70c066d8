package com.torletro.media.util;

import android.media.MediaCodecInfo;

/**
 * Byte sizes of raw frames in the codec color formats.
 */
public final class ColorFormatUtil {
    private ColorFormatUtil() {
    }

    /**
     * Bytes of one w x h frame: 12 bits a pixel for the YUV 4:2:0 formats, 16 for the 16-bit
     * ones, 32 for the rest (RGBA as read back from GL).
     */
    public static int getBufferSize(int colorFormat, int w, int h) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible:
                return w * h * 3 / 2;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible:
                return w * h * 2;
            default:
                return w * h * 4;
        }
    }
}
