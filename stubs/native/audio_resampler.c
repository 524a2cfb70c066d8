/*
 * Stand-in for the native library "AudioResampler" (libAudioResampler.so) that
 * com.torletro.cesar.renderengine.audio.AudioResampler loads. Resamples interleaved PCM by linear
 * interpolation and remixes its channels; the state carries over from one run to the next so that
 * chunks join without a gap. Samples of 1 (unsigned), 2, 3 or 4 bytes, little-endian.
 * Built by build/native.sh with the machine's gcc.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int inBps, inCh, inFreq;
    int outBps, outCh, outFreq;
    double step;   /* input frames per output frame */
    double pos;    /* position of the next output frame; 0 = prev frame */
    int havePrev;
    int prev[8];   /* last input frame of the previous run, after remixing */
} Resampler;

#define MAX_CH 8
#define FN(name) Java_com_torletro_cesar_renderengine_audio_AudioResampler_##name

static int readSample(const unsigned char *p, int bps) {
    switch (bps) {
        case 1: return ((int) p[0] - 128) << 8;
        case 3: return (short) (p[1] | (p[2] << 8));
        case 4: return (short) (p[2] | (p[3] << 8));
        default: return (short) (p[0] | (p[1] << 8));
    }
}

static void writeSample(unsigned char *p, int bps, int v) {
    if (v > 32767) v = 32767;
    if (v < -32768) v = -32768;
    switch (bps) {
        case 1: p[0] = (unsigned char) ((v >> 8) + 128); break;
        case 3: p[0] = 0; p[1] = v & 0xff; p[2] = (v >> 8) & 0xff; break;
        case 4: p[0] = 0; p[1] = 0; p[2] = v & 0xff; p[3] = (v >> 8) & 0xff; break;
        default: p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; break;
    }
}

/* Reads input frame k into out channels: copies, spreads or averages the input channels. */
static void readFrame(const Resampler *r, const unsigned char *in, int k, int *frame) {
    int inFrameBytes = r->inCh * r->inBps;
    int in_[MAX_CH];
    for (int c = 0; c < r->inCh; c++) in_[c] = readSample(in + k * inFrameBytes + c * r->inBps, r->inBps);
    for (int c = 0; c < r->outCh; c++) {
        if (r->outCh >= r->inCh) {
            frame[c] = in_[c % r->inCh];
        } else {
            int sum = 0, n = 0;
            for (int s = c; s < r->inCh; s += r->outCh) { sum += in_[s]; n++; }
            frame[c] = sum / n;
        }
    }
}

static int clampChannels(int ch) {
    return ch < 1 ? 1 : (ch > MAX_CH ? MAX_CH : ch);
}

JNIEXPORT jlong JNICALL FN(nativeCreate)(JNIEnv *env, jobject self) {
    Resampler *r = calloc(1, sizeof(Resampler));
    r->inBps = r->outBps = 2;
    r->inCh = r->outCh = 2;
    r->inFreq = r->outFreq = 48000;
    r->step = 1.0;
    return (jlong) (intptr_t) r;
}

JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jobject self, jlong h) {
    Resampler *r = (Resampler *) (intptr_t) h;
    if (!r) return;
    r->step = (r->inFreq > 0 && r->outFreq > 0) ? (double) r->inFreq / r->outFreq : 1.0;
    r->pos = 0;
    r->havePrev = 0;
}

JNIEXPORT void JNICALL FN(nativeRelease)(JNIEnv *env, jobject self, jlong h) {
    free((Resampler *) (intptr_t) h);
}

JNIEXPORT void JNICALL FN(nativeSetInByPS)(JNIEnv *env, jobject self, jlong h, jint v) { ((Resampler *) (intptr_t) h)->inBps = v; }
JNIEXPORT void JNICALL FN(nativeSetInCh)(JNIEnv *env, jobject self, jlong h, jint v) { ((Resampler *) (intptr_t) h)->inCh = clampChannels(v); }
JNIEXPORT void JNICALL FN(nativeSetInFreq)(JNIEnv *env, jobject self, jlong h, jint v) { ((Resampler *) (intptr_t) h)->inFreq = v; }
JNIEXPORT void JNICALL FN(nativeSetOutByPS)(JNIEnv *env, jobject self, jlong h, jint v) { ((Resampler *) (intptr_t) h)->outBps = v; }
JNIEXPORT void JNICALL FN(nativeSetOutCh)(JNIEnv *env, jobject self, jlong h, jint v) { ((Resampler *) (intptr_t) h)->outCh = clampChannels(v); }
JNIEXPORT void JNICALL FN(nativeSetOutFreq)(JNIEnv *env, jobject self, jlong h, jint v) { ((Resampler *) (intptr_t) h)->outFreq = v; }

/* Upper bound of the bytes that a run over inSize bytes writes. */
JNIEXPORT jint JNICALL FN(nativeEstimateOutputSize)(JNIEnv *env, jobject self, jlong h, jint inSize) {
    Resampler *r = (Resampler *) (intptr_t) h;
    long frames = inSize / (r->inCh * r->inBps);
    long outFrames = (long) ((frames + 1) / r->step) + 2;
    return (jint) (outFrames * r->outCh * r->outBps);
}

/* Resamples inSize bytes of inBuffer into outBuffer; returns the bytes written. */
JNIEXPORT jint JNICALL FN(nativeRun)(JNIEnv *env, jobject self, jlong h, jbyteArray inBuffer, jint inSize, jbyteArray outBuffer) {
    Resampler *r = (Resampler *) (intptr_t) h;
    if (!r) return 0;
    jsize inLength = (*env)->GetArrayLength(env, inBuffer);
    if (inSize > inLength) inSize = inLength;
    int frames = inSize / (r->inCh * r->inBps);
    if (frames <= 0) return 0;
    int outFrameBytes = r->outCh * r->outBps;
    int outCapacity = (*env)->GetArrayLength(env, outBuffer) / outFrameBytes;
    unsigned char *in = (unsigned char *) (*env)->GetByteArrayElements(env, inBuffer, NULL);
    unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, outBuffer, NULL);

    int a[MAX_CH], b[MAX_CH];
    if (!r->havePrev) {
        /* the first frame stands at position 0 */
        readFrame(r, in, 0, r->prev);
        r->havePrev = 1;
        r->pos = 1.0;
    }
    /* virtual frames: 0 = prev, k + 1 = input frame k */
    int written = 0;
    while (r->pos <= frames && written < outCapacity) {
        int i = (int) r->pos;
        double frac = r->pos - i;
        if (i == 0) memcpy(a, r->prev, sizeof(a)); else readFrame(r, in, i - 1, a);
        if (frac > 0 && i < frames) readFrame(r, in, i, b); else memcpy(b, a, sizeof(b));
        for (int c = 0; c < r->outCh; c++) {
            double v = a[c] + (b[c] - a[c]) * frac;
            writeSample(out + written * outFrameBytes + c * r->outBps, r->outBps, (int) (v < 0 ? v - 0.5 : v + 0.5));
        }
        written++;
        r->pos += r->step;
    }
    readFrame(r, in, frames - 1, r->prev);
    r->pos -= frames;

    (*env)->ReleaseByteArrayElements(env, inBuffer, (jbyte *) in, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, outBuffer, (jbyte *) out, 0);
    return written * outFrameBytes;
}
