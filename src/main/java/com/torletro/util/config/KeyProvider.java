package com.torletro.util.config;

/**
 * Something identified by a fixed string key, e.g. a stored setting or feature flag.
 */
public interface KeyProvider {
    String getKey();
}
