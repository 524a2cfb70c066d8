package com.torletro.cesar.source;

/**
 * Where the samples of one cut come from.
 */
public abstract class DataSource {
    /** True once the source delivers samples. */
    public abstract boolean isReady();
}
