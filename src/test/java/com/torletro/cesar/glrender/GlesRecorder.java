/*
 * Records GL calls made under Robolectric. Uniform locations are handed out by name, each uniform
 * value is stored under its name, and each draw call adds one to a counter. Tests call reset,
 * render, then read uniforms and draws. All three are static, so they keep their contents across
 * tests until reset runs.
 */
package com.torletro.cesar.glrender;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Test GPU: on top of Robolectric's GLES20 stand-in, records the uniforms set by name and counts
 * the draw calls.
 */
@Implements(GLES20.class)
public class GlesRecorder extends ShadowGLES20 {
    /**
     * A name's index in this list is the location returned for it. A name keeps its first index
     * whichever program asks, so the same name in two programs shares one entry.
     */
    static final List<String> locations = new ArrayList<String>();
    public static final Map<String, float[]> uniforms = new HashMap<String, float[]>();
    /**
     * Volatile because draws are counted on a GL thread while the test thread reads the count.
     */
    public static volatile int draws;

    public static void reset() {
        locations.clear();
        uniforms.clear();
        draws = 0;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        if (!locations.contains(name)) {
            locations.add(name);
        }
        return locations.indexOf(name);
    }

    private static void record(int location, float[] values) {
        // Locations not handed out here, such as -1, are ignored.
        if (location >= 0 && location < locations.size()) {
            uniforms.put(locations.get(location), values);
        }
    }

    @Implementation
    protected static void glUniform1f(int location, float x) {
        record(location, new float[] {x});
    }

    @Implementation
    protected static void glUniform1i(int location, int x) {
        // Ints are stored as floats, so a sampler bound to unit 1 reads back as 1f.
        record(location, new float[] {x});
    }

    @Implementation
    protected static void glUniform4f(int location, float x, float y, float z, float w) {
        record(location, new float[] {x, y, z, w});
    }

    @Implementation
    protected static void glDrawArrays(int mode, int first, int count) {
        draws++;
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, int offset) {
        draws++;
    }

    @Implementation
    protected static void glDrawElements(int mode, int count, int type, Buffer indices) {
        draws++;
    }
}
