package com.torletro.cesar.media.particle;

import android.util.Log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A particle template at run time: its emitters (layers) and their particle systems. The filter
 * sets it up for the view, then updates it to each frame's time; time runs in frames of
 * updateFps.
 */
public final class ParticleEngine {
    private static final String TAG = "ParticleEngine";

    public final List<Emitter2> emitters = new ArrayList<Emitter2>();
    public final List<Emitter> layers = new ArrayList<Emitter>();
    public final ResourceHelper resourceHelper = new ResourceHelper(this);
    public final Random random = new Random();
    /**
     * Length of the clip in frames; progressive emitters place their window in it.
     */
    public long frameCount;
    public float updateFps = 30.0f;
    private final List<ImageResource> resources = new ArrayList<ImageResource>();
    private long lastFrame = -1;

    public void addEffect(Emitter emitter) {
        emitter.setGroup(this);
        layers.add(emitter);
        emitter.onCreate();
    }

    /**
     * Registers an image of the template; its file is looked up in the template's folder.
     */
    public void addWaitingResource(ImageResource resource) {
        resource.path = resourceHelper.resolvePath(resource.name);
        resources.add(resource);
    }

    /**
     * Prepares the emitters for a view of the given size and a clip of durationUs.
     */
    public void setup(int viewWidth, int viewHeight, long durationUs) {
        frameCount = (long) (durationUs * updateFps / 1000000L);
        for (Emitter layer : layers) {
            layer.setAspectRatio(viewWidth, viewHeight);
        }
        restart();
    }

    private void restart() {
        lastFrame = -1;
        for (Emitter layer : layers) {
            layer.startParticles();
        }
    }

    /**
     * Moves every emitter and its particles to timeUs from the clip start. Going back in time
     * starts the simulation again from the beginning.
     */
    public void update(long timeUs) {
        long frame = (long) (timeUs * updateFps / 1000000L);
        if (frame < lastFrame) {
            restart();
        }
        // Each frame is simulated in turn, so particles spawn as they would during playback.
        for (long f = Math.max(lastFrame + 1, 0); f <= frame; f++) {
            for (Emitter layer : layers) {
                layer.update(f);
            }
        }
        lastFrame = Math.max(lastFrame, frame);
    }

    public void release() {
        for (Emitter2 emitter : emitters) {
            emitter.release();
        }
        for (ImageResource resource : resources) {
            resource.recycle();
        }
    }

    /**
     * Orders the layers back to front, by the depth of their start position.
     */
    public static final class LayerComparator implements Comparator<Emitter> {
        @Override
        public int compare(Emitter a, Emitter b) {
            return Float.compare(a.curve.start.z, b.curve.start.z);
        }
    }

    public void log(String format, Object... args) {
        Log.w(TAG, String.format(Locale.US, format, args));
    }
}
