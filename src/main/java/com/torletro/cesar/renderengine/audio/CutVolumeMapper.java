/*
 * Maps each audio cut in a segment to its playback volume. The volume is 1.0 unless the segment
 * cut has effects. In that case it is the first segment effect's volume, multiplied by the first
 * cut effect's volume when the cut has any, for example 0.5 * 0.8 = 0.4.
 */
package com.torletro.cesar.renderengine.audio;

import android.util.Log;

import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.MediaAudio;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.SegmentCut;
import com.torletro.cesar.model.SegmentEffectItem;
import com.torletro.cesar.model.SegmentItem;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class CutVolumeMapper {
    static Map<Cut, Double> buildCutVolumes(Segment segment) {
        // A null segment or a null item list is logged and gives null, not an empty map.
        if (segment == null) {
            Log.e("AudioComposer", "getAudioRendererObjList: null segment");
            return null;
        }
        List<SegmentItem> segmentItemList = segment.items;
        if (segmentItemList == null) {
            Log.e("AudioComposer", "getAudioRendererObjList: null segmentItemList");
            return null;
        }
        // Keys are compared by reference, so a cut that appears twice keeps the volume of its last
        // entry.
        Map<Cut, Double> volMap = new IdentityHashMap<>();
        for (SegmentItem segmentItem : segmentItemList) {
            if (segmentItem instanceof SegmentCut) {
                SegmentCut segmentCut = (SegmentCut) segmentItem;
                Cut cut = segmentCut.cut;
                // Cuts whose media is not audio are logged and left out of the map.
                if (!(cut.getMediaItem() instanceof MediaAudio)) {
                    Log.e("AudioComposer", "getAudioRendererObjList: cut.media is not MediaAudio... " + cut);
                } else {
                    double volume = 1.0;
                    if (segmentCut.effects.size() > 0) {
                        volume = segmentCut.effects.get(0).volume.value;
                        if (cut.getEffects() != null && cut.getEffects().size() > 0) {
                            volume = ((SegmentEffectItem) cut.getEffects().get(0)).volume.value * volume;
                        }
                    }
                    volMap.put(cut, Double.valueOf(volume));
                }
            }
        }
        return volMap;
    }
}
