/*
 * Holds a fixed, read-only two-way table between each title effect's resource name and its 9:16
 * counterpart, so one lookup flips a title in either direction.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 标题特效在 16:9 与 9:16 版本之间的双向对应表。
 */
public final class AspectVariantMap {
    public static final Map<String, String> variantNames;

    static {
        Map<String, String> variants = new HashMap<>();
        // Each pair is entered twice, once per direction. A new title needs both puts, or it flips
        // only one way.
        variants.put("Clover_01", "Clover_01_9_16");
        variants.put("Clover_01_9_16", "Clover_01");
        variants.put("Fashion_Glitter", "Fashion_Glitter_9_16");
        variants.put("Fashion_Glitter_9_16", "Fashion_Glitter");
        variants.put("Movie_Opening_03", "Movie_Opening_03_9_16");
        variants.put("Movie_Opening_03_9_16", "Movie_Opening_03");
        variants.put("Unite2", "Unite2_9_16");
        variants.put("Unite2_9_16", "Unite2");
        variants.put("Wedding_Secrets", "Wedding_Secrets_9_16");
        variants.put("Wedding_Secrets_9_16", "Wedding_Secrets");

        // Once wrapped, callers can read the map, but any put throws
        // UnsupportedOperationException.
        variantNames = Collections.unmodifiableMap(variants);
    }
}
