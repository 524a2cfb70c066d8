/*
 * Wraps a native resampler held by the handle mInstance, which every native call takes. The
 * renderer in this package sets the input and output rate, channels and bytes per sample, then
 * calls nativeInit, then sizes its output with estimateOutputSize before calling resample;
 * nativeRelease frees the handle.
 */
package com.torletro.cesar.renderengine.audio;

import nativebridge.annotation.AccessedByNative;

public class AudioResampler {
    // Handle of the native resampler instance.
    @AccessedByNative
    long mInstance;

    AudioResampler() {
        this.mInstance = 0L;
        this.mInstance = nativeCreate();
    }

    public final int resample(byte[] inBuffer, int inSize, byte[] outBuffer) {
        // The renderer reads the result as the number of bytes written into outBuffer.
        return nativeRun(this.mInstance, inBuffer, inSize, outBuffer);
    }

    public final int estimateOutputSize(int inSize) {
        return nativeEstimateOutputSize(this.mInstance, inSize);
    }

    private native long nativeCreate();

    native void nativeInit(long instance);

    native void nativeRelease(long instance);

    private native int nativeRun(long instance, byte[] inBuffer, int inSize, byte[] outBuffer);

    native void nativeSetInByPS(long instance, int bytesPerSample);

    native void nativeSetInCh(long instance, int channels);

    native void nativeSetInFreq(long instance, int sampleRate);

    native void nativeSetOutByPS(long instance, int bytesPerSample);

    native void nativeSetOutCh(long instance, int channels);

    native void nativeSetOutFreq(long instance, int sampleRate);

    private native int nativeEstimateOutputSize(long instance, int inSize);

    static {
        System.loadLibrary("AudioResampler");
    }
}
