package com.torletro.cesar.renderengine;

import com.torletro.cesar.glrender.GLRenderer;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.MediaColorPattern;
import com.torletro.cesar.model.MediaDrawable;
import com.torletro.cesar.model.MediaImage;
import com.torletro.cesar.model.MediaItem2;
import com.torletro.cesar.model.MediaVideo;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.SegmentCut;
import com.torletro.cesar.model.SegmentItem;
import com.torletro.cesar.param.FrameTexture;

import java.util.ArrayList;
import java.util.List;

/**
 * The media composition of the render engine: the cuts of the segment being rendered, each with
 * the texture that its frames arrive in. The textures are made and released on the GL renderer
 * that draws them.
 */
public class MediaRenderer {
    private static final String TAG = MediaRenderer.class.getSimpleName();

    /**
     * The cuts of the composition; cut i is drawn from texture i.
     */
    public static final class Composition {
        public final List<Cut> cuts = new ArrayList<Cut>();
        public final List<FrameTexture> textures = new ArrayList<FrameTexture>();
    }

    public final Composition composition = new Composition();

    /**
     * Makes the composition hold the drawn cuts of the segment (video, image, colour pattern and
     * drawable cuts): a cut new to it gets a texture with its Surface, a cut that the segment no
     * longer holds leaves it and its texture is released.
     */
    public final void addSegment(Segment segment, final GLRenderer renderer) {
        List<Cut> cuts = new ArrayList<Cut>();
        for (SegmentItem item : segment.items) {
            if (item instanceof SegmentCut && isDrawn(((SegmentCut) item).cut.getMediaItem())) {
                cuts.add(((SegmentCut) item).cut);
            }
        }
        synchronized (composition) {
            for (int i = composition.cuts.size() - 1; i >= 0; i--) {
                if (!cuts.contains(composition.cuts.get(i))) {
                    composition.cuts.remove(i);
                    final FrameTexture texture = composition.textures.remove(i);
                    renderer.post(new Runnable() {
                        @Override
                        public void run() {
                            texture.release();
                        }
                    }, false);
                }
            }
            for (Cut cut : cuts) {
                if (!composition.cuts.contains(cut)) {
                    composition.cuts.add(cut);
                    composition.textures.add(createTexture(renderer));
                }
            }
        }
    }

    private static boolean isDrawn(MediaItem2 media) {
        return media instanceof MediaVideo || media instanceof MediaImage
                || media instanceof MediaColorPattern || media instanceof MediaDrawable;
    }

    /**
     * The texture needs the renderer's GL context, so it is made on its thread. It is the single
     * input of its cut's effect chain, which samples it as u_texture0.
     */
    private static FrameTexture createTexture(GLRenderer renderer) {
        final FrameTexture[] texture = new FrameTexture[1];
        renderer.post(new Runnable() {
            @Override
            public void run() {
                texture[0] = new FrameTexture(null);
                texture[0].setName("u_texture0");
            }
        }, false);
        renderer.setupTexture(texture[0]);
        return texture[0];
    }

    public final int indexOfCut(Cut cut) {
        synchronized (composition) {
            return composition.cuts.indexOf(cut);
        }
    }

    /**
     * @return the texture of the cut, or null when the composition does not hold it.
     */
    public final FrameTexture obtainTexture(Cut cut) {
        synchronized (composition) {
            int index = composition.cuts.indexOf(cut);
            return index < 0 ? null : composition.textures.get(index);
        }
    }
}
