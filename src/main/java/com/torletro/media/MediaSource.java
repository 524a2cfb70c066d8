/*
 * Carries a file path and its properties, fixed once built: the Builder gathers them and build()
 * takes an unmodifiable copy of the map, so later edits to the builder's map never reach a built
 * source.
 */
package com.torletro.media;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A media file to open, with the extractor properties asked for it (such as
 * "CL-Use-FFmpeg-Extractor").
 */
public final class MediaSource {
    public final String path;
    public final Map<String, String> properties;

    private MediaSource(String path, Map<String, String> properties) {
        this.path = path;
        this.properties = properties;
    }

    public static final class Builder {
        private final String path;
        public Map<String, String> properties;

        public Builder(String path) {
            this.path = path;
        }

        public MediaSource build() {
            // A null map becomes the empty map, so properties is never null.
            Map<String, String> copy = properties == null
                    ? Collections.<String, String>emptyMap()
                    : Collections.unmodifiableMap(new HashMap<>(properties));
            return new MediaSource(path, copy);
        }
    }
}
