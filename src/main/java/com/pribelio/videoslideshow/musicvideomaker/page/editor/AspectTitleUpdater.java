/*
 * Finds text clips on track 1 whose title effect has a "16_9" or "9_16" author tag. It then swaps
 * each clip's effect for its other-orientation variant, looked up by resource name in
 * AspectVariantMap. updateTitles calls findAspectClips first and then asks the provider for the
 * project again, so the indices it uses hold only if track 1 is unchanged in between.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.EffectDefinition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;

import java.util.ArrayList;
import java.util.List;

public final class AspectTitleUpdater {
    private ProjectProvider host;

    public interface ProjectProvider {
        ProjectEditor getProject();
    }

    public AspectTitleUpdater(ProjectProvider host) {
        this.host = host;
    }

    public final List<Integer> findAspectClips() {
        List<Integer> indices = new ArrayList();
        ProjectEditor project = host.getProject();
        int count = project.getClipCount(1);
        for (int i = 0; i < count; i++) {
            // The cast requires every clip on track 1 to be a TextClip; any other clip type throws
            // ClassCastException here.
            EffectDefinition tag = ((TextClip) project.getClipAt(1, i).clip).glfx;
            // Clips with a null effect are skipped. A tag is matched only on its author field.
            if (tag != null && ("16_9".equals(tag.author)
                    || "9_16".equals(tag.author))) {
                indices.add(Integer.valueOf(i));
            }
        }
        return indices;
    }

    public final void updateTitles() {
        List<Integer> titleIndices = findAspectClips();
        ProjectEditor project = host.getProject();
        for (int i = 0; i < titleIndices.size(); i++) {
            Clip c = project.getClipAt(1, titleIndices.get(i).intValue()).clip;
            if (c instanceof TextClip) {
                TextClip tc = (TextClip) c;
                // The variant name comes from the map, so "Unite2" becomes "Unite2_9_16" and back.
                // A resource name with no entry yields null, which is passed to getEffect as is.
                tc.glfx = GlfxManager.getEffect("Title", AspectVariantMap.variantNames.get(tc.glfx.resourceName));
            }
        }
    }
}
