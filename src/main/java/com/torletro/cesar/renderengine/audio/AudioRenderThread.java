package com.torletro.cesar.renderengine.audio;

import android.media.AudioTrack;

/**
 * Feeds buffers from an AudioBufferSource into an AudioTrack on its own thread. lock guards state,
 * and run blocks while state is 1 or 2. Only startPlayback sets state 3.
 */
public class AudioRenderThread extends Thread {
    private static final String TAG = AudioRenderThread.class.getSimpleName();
    private long positionOffsetUs = 0;
    private final Object lock = new Object();
    private int state = 1;
    private boolean stopped = false;
    private final AudioTrack track = createAudioTrack();
    private final AudioBufferSource source;

    public AudioRenderThread(AudioBufferSource source) {
        super("AudioRenderer");
        this.source = source;
    }

    private static AudioTrack createAudioTrack() {
        int sampleRate = 48000;
        int channelConfig = 12;
        int audioFormat = 2;
        int minBufferSize = AudioTrack.getMinBufferSize(48000, 12, 2);
        try {
            // The buffer is never smaller than 19200 bytes, even when the platform minimum is
            // lower.
            return new AudioTrack(3, sampleRate, channelConfig, audioFormat, Math.max(minBufferSize, 19200), 1);
        } catch (IllegalArgumentException e) {
            // The rethrow adds minBufferSize to the message.
            throw new IllegalArgumentException(e.getLocalizedMessage() + ": " + minBufferSize, e);
        }
    }

    @Override
    public void run() {
        while (!this.stopped) {
            synchronized (this.lock) {
                while ((this.state == 2 || this.state == 1) && !this.stopped) {
                    try {
                        this.lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
            // stopped is checked again after waking, so shutdown ends the loop without pulling
            // another buffer.
            if (this.stopped) {
                break;
            }
            AudioBuffer buffer = this.source.nextBuffer();
            if (buffer == null) {
            } else if (buffer.data == null) {
                // A buffer with no data and flag value 4 marks the end of the stream. The track
                // pauses and the source is notified.
                if ((buffer.mode & 4) == 4) {
                    if (this.track.getState() == AudioTrack.STATE_INITIALIZED) {
                        this.track.pause();
                    }
                    this.source.onEndOfStream();
                }
            } else {
                try {
                    // Writes only the unread part: remaining() bytes starting at position.
                    this.track.write(buffer.data.array(), buffer.position, buffer.remaining());
                } catch (Exception e2) {
                }
            }
        }
        // Under the monitor that every other method of the track holds, so none of them meets a
        // track released half-way through.
        synchronized (this) {
            this.track.release();
        }
    }

    final synchronized void startPlayback() {
        synchronized (this.lock) {
            this.state = 3;
            if (this.track.getState() == AudioTrack.STATE_INITIALIZED) {
                this.track.play();
            }
            // Only this wakes run. pause and reset just change state, which keeps run waiting.
            this.lock.notifyAll();
        }
    }

    public final synchronized void pause() {
        synchronized (this.lock) {
            this.state = 2;
            if (this.track.getState() == AudioTrack.STATE_INITIALIZED) {
                this.track.pause();
            }
        }
    }

    final synchronized int getPlaybackState() {
        int i;
        synchronized (this.lock) {
            i = this.state;
        }
        return i;
    }

    final synchronized void reset() {
        synchronized (this.lock) {
            this.state = 1;
            if (this.track.getState() == AudioTrack.STATE_INITIALIZED) {
                this.track.pause();
                this.track.flush();
            }
        }
    }

    /**
     * Head position in frames is converted to µs and added to the seek offset. For example, 96000
     * frames at 48000 Hz plus 2000000 gives 4000000 µs. Returns 0 if the track throws.
     */
    final synchronized long getPlaybackPositionUs() {
        long result;
        result = 0;
        try {
            result = this.positionOffsetUs + ((long) ((((double) this.track.getPlaybackHeadPosition()) / ((double) this.track.getSampleRate())) * 1000000.0d));
        } catch (Throwable th) {
        }
        return result;
    }

    final synchronized void shutdown() {
        // stopped is set before the notify, so the woken run loop exits. run releases the track
        // once it leaves the loop, so no write reaches a released track.
        this.stopped = true;
        synchronized (this.lock) {
            reset();
            this.lock.notify();
        }
    }

    public final synchronized void seekTo(long positionUs) {
        // This offset is added to every later position reading. The track is paused for flush,
        // which discards the audio queued before the seek, and resumes if it was playing.
        this.positionOffsetUs = positionUs;
        if (this.track.getState() == AudioTrack.STATE_INITIALIZED) {
            this.track.pause();
            this.track.flush();
            if (this.state == 3) {
                this.track.play();
            }
        }
    }
}
