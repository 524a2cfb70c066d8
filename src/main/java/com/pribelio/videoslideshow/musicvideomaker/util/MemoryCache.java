package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.ComponentCallbacks2;
import android.util.LruCache;

/**
 * A named in-memory cache of the most recently used entries. It empties itself when the system
 * asks the app to trim its memory.
 */
public class MemoryCache<K, V> {
    private static final int MAX_ENTRIES = 512;

    private final String name;
    private final LruCache<K, V> cache = new LruCache<>(MAX_ENTRIES);
    // Kept as a field: the listener registers itself with the application on construction.
    private final MemoryTrimListener trimListener = new MemoryTrimListener() {
        @Override
        public void onTrimMemory(int level) {
            if (level >= ComponentCallbacks2.TRIM_MEMORY_BACKGROUND) {
                cache.evictAll();
            }
        }
    };

    public MemoryCache(String name) {
        this.name = name;
    }

    public V get(K key) {
        return cache.get(key);
    }

    public void put(K key, V value) {
        cache.put(key, value);
    }

    @Override
    public String toString() {
        return name + cache;
    }
}
