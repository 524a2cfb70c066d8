/*
 * Lists media codecs from the platform MediaCodecList. findEncoders keeps encoders whose names
 * start with "OMX." and that support the MIME type, compared case-insensitively. It holds back
 * names in the static blacklist set and returns those only when no other encoder matched.
 * getDecoderNames lists every non-encoder codec name, using the instance API on SDK 21 and up and
 * the static count/index API below that.
 */
package com.torletro.cesar.media;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MediaCodecUtil {
  // Encoders used only when no other encoder supports the type.
  private static final Set<String> encoderBlacklist;
  
  static List<MediaCodecInfo> findEncoders(String mimeType) {
    List<MediaCodecInfo> encoders = new ArrayList<>();
    List<MediaCodecInfo> blacklistedEncoders = new ArrayList<>();
    int count = MediaCodecList.getCodecCount();
    for (int i = 0; i < count; i++) {
      MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
      if (mediaCodecInfo.isEncoder()) {
        // Encoders without the "OMX." prefix are dropped here, even when they support the type, so
        // they never reach either list.
        if (!mediaCodecInfo.getName().startsWith("OMX.")) {
          Log.v("CodecUtil", "Skipping encoder: " + mediaCodecInfo.getName());
        } else {
          for (String type : mediaCodecInfo.getSupportedTypes()) {
            if (type.equalsIgnoreCase(mimeType)) {
              if (!encoderBlacklist.contains(mediaCodecInfo.getName())) {
                // The break stops after the first matching type, so a codec that lists the type
                // twice is added once.
                encoders.add(mediaCodecInfo);
                Log.v("CodecUtil", "Got encoder: " + mediaCodecInfo.getName());
                break;
              }
              Log.v("CodecUtil", "Got BlackList encoder: " + mediaCodecInfo.getName());
              blacklistedEncoders.add(mediaCodecInfo);
            }
          }
        }
      }
    }
    // The blacklist is a fallback: for example, if only "OMX.google.h264.encoder" supports the
    // type, that list is returned instead of an empty one.
    if (encoders.size() == 0 && blacklistedEncoders.size() != 0) {
      Log.v("CodecUtil", "Found no encoder. Using BlackList encoders. ");
      return blacklistedEncoders;
    } 
    return encoders;
  }
  
  public static List<String> getDecoderNames() {
    if (Build.VERSION.SDK_INT >= 21) {
      ArrayList<String> arrayList = new ArrayList<>();
      // Flag 0 is MediaCodecList.REGULAR_CODECS.
      for (MediaCodecInfo mediaCodecInfo : (new MediaCodecList(0)).getCodecInfos()) {
        if (!mediaCodecInfo.isEncoder())
          arrayList.add(mediaCodecInfo.getName()); 
      } 
      return arrayList;
    } 
    return getDecoderNamesLegacy();
  }
  
  @TargetApi(16)
  private static List<String> getDecoderNamesLegacy() {
    ArrayList<String> arrayList = new ArrayList<>();
    for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
      MediaCodecInfo mediaCodecInfo = MediaCodecList.getCodecInfoAt(i);
      if (!mediaCodecInfo.isEncoder())
        arrayList.add(mediaCodecInfo.getName()); 
    } 
    return arrayList;
  }
  
  static {
    // The set is unmodifiable, so its one name can change only here.
    String[] blacklistNames = new String[1];
    blacklistNames[0] = "OMX.google.h264.encoder";
    encoderBlacklist = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(blacklistNames)));
  }
}
