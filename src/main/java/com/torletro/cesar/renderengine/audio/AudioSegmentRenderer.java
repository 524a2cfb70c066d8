/*
 * Turns the audio samples of one Cut into output-format PCM in outBuffer. setSample records a
 * sample and derives its time span from its byte size. renderSample narrows 24-bit input to 16-bit
 * and resamples it at the cut's speed, split into ramp-in, constant and ramp-out parts when the
 * speed ramps. fillUntil then trims or pads outBuffer so it lines up with a target time. The
 * resampler starts null and must be set before renderSample; speed holds the rate last given to
 * it, and release frees its native handle.
 */
package com.torletro.cesar.renderengine.audio;

import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.timing.CutTiming;

import java.util.Arrays;

class AudioSegmentRenderer {
    private static final String TAG = AudioSegmentRenderer.class.getSimpleName();
    Cut cut = null;
    AudioBuffer outBuffer = null;
    AudioBuffer silenceBuffer = null;
    AudioResampler resampler = null;
    MediaSample.AudioSample currentSample = null;
    int inSampleRate = 48000;
    int inChannels = 2;
    int inBytesPerSample = 2;
    int outSampleRate = 48000;
    int outChannels = 2;
    int outBytesPerSample = 2;
    /**
     * Start and end of the current sample in microseconds, both -1 when no sample is set.
     */
    long startTimeUs = -1;
    long endTimeUs = -1;
    /**
     * Speed last applied to the resampler; setSpeed reconfigures it only when this value changes.
     */
    private Double speed = Double.valueOf(1.0d);
    int pendingCount = -1;
    boolean needsSample;

    AudioSegmentRenderer(Cut c) {
        this.cut = c;
        this.outBuffer = new AudioBuffer();
        this.silenceBuffer = new AudioBuffer();
        // setSample(null) sets both times to -1 but also clears needsSample, so the flag is set
        // back to true on the next line.
        setSample(null);
        this.needsSample = true;
    }

    /**
     * Frees the native instance at most once: zeroing mInstance skips a second nativeRelease, and
     * once resampler is null, configureResampler does nothing.
     */
    final void release() {
        if (this.resampler != null) {
            AudioResampler resampler = this.resampler;
            if (resampler.mInstance != 0L) {
                resampler.nativeRelease(resampler.mInstance);
                resampler.mInstance = 0L;
            }
            this.resampler = null;
        }
    }

    final void configureResampler() {
        if (this.resampler != null) {
            // Input rate scaled by the playback speed, rounded down to a multiple of 4.
            int d = ((int) (((double) this.inSampleRate) * this.speed.doubleValue())) & -4;
            // For example, 44100 Hz at speed 1.5 gives 66150, which rounds down to 66148.
            this.resampler.nativeSetInFreq(this.resampler.mInstance, d);
            this.resampler.nativeSetInCh(this.resampler.mInstance, this.inChannels);
            // Input is declared 16-bit here because renderSample narrows 24-bit samples before
            // resampling.
            this.resampler.nativeSetInByPS(this.resampler.mInstance, 2);
            this.resampler.nativeSetOutFreq(this.resampler.mInstance, this.outSampleRate);
            this.resampler.nativeSetOutCh(this.resampler.mInstance, this.outChannels);
            this.resampler.nativeSetOutByPS(this.resampler.mInstance, this.outBytesPerSample);
            // nativeInit comes after the setters so the instance starts with the new rates and
            // formats.
            this.resampler.nativeInit(this.resampler.mInstance);
        }
    }

    final void setSample(MediaSample.AudioSample sample) {
        this.currentSample = sample;
        if (this.currentSample != null) {
            this.startTimeUs = sample.info.presentationTimeUs;
            // Duration is bytes divided by bytes per second, in long math: 19200 bytes at 48000
            // Hz, 2 channels and 2 bytes per sample gives 19200 * 1000000 / 192000 = 100000 us.
            this.endTimeUs = this.startTimeUs + ((((long) sample.info.size) * 1000000) / ((((long) this.inSampleRate) * ((long) this.inChannels)) * ((long) this.inBytesPerSample)));
        } else {
            this.startTimeUs = -1;
            this.endTimeUs = -1;
        }
        this.needsSample = false;
    }

    // Skips the output already due before timeUs, or pads silence in front when the sample starts later.
    final void fillUntil(long timeUs) {
        // A positive delta means timeUs lies past the sample start.
        long deltaUs = timeUs - this.startTimeUs;
        if (deltaUs >= 0L) {
            // Frames are truncated before scaling to bytes, so the skip is whole frames: 10000 us
            // at 48000 Hz stereo 16-bit is 480 frames, or 1920 bytes. Position is set from the
            // buffer start, relying on renderSample having reset it to 0.
            int skipBytes = (int) (this.outSampleRate * deltaUs / 1000000L) * this.outChannels * this.outBytesPerSample;
            this.outBuffer.position = skipBytes;
            // When the skip reaches past the buffered data, position moves to capacity and nothing
            // of this buffer is left.
            if (this.outBuffer.remaining() <= 0) {
                this.outBuffer.position = this.outBuffer.capacity;
            }
        } else if (deltaUs < 0L) {
            // The gap before the sample start uses the same conversion: a deltaUs of -5000 gives
            // 240 frames, or 960 bytes of padding.
            int padBytes = (int) (this.outSampleRate * -deltaUs / 1000000L) * this.outChannels * this.outBytesPerSample;
            int remaining = this.outBuffer.remaining();
            AudioBuffer padded = new AudioBuffer();
            padded.ensureCapacity(padBytes + remaining);
            padded.position = padBytes;
            // The remaining bytes are appended after the padding, then position returns to 0.
            padded.append(this.outBuffer, remaining);
            padded.position = 0;
            // outBuffer is replaced, so the old buffer's unread bytes survive only through the
            // copy.
            this.outBuffer = padded;
        }
    }

    /**
     * Double.equals compares values, so repeated calls with the same speed do not re-run the
     * native setup.
     */
    private void setSpeed(Double value) {
        if (!this.speed.equals(value)) {
            this.speed = value;
            configureResampler();
        }
    }

    /**
     * Requires currentSample and resampler to be set. Resampled bytes are appended to outBuffer,
     * and its position is reset to 0.
     */
    final void renderSample() {
        CutTiming timing = this.cut.getTiming();
        // With a speed ramp, the ramp-in and ramp-out parts are resampled at their average speed.
        if (!Double.valueOf(timing.speed).equals(1.0) && (0L != timing.rampInDurationUs || 0L != timing.rampOutDurationUs)) {
            AudioBuffer target = this.outBuffer;
            MediaSample.AudioSample sample = this.currentSample;
            byte[] data = sample.data;
            int offset = sample.info.offset;
            int size = sample.info.size;
            int bytesPerSample = this.inBytesPerSample;
            // An array that is exactly size bytes long, yet too short for offset plus size, is
            // taken as already starting at 0; otherwise this path keeps the offset and slices
            // later.
            if (offset != 0) {
                int end = offset + size;
                try {
                    if (data.length < end && data.length == size) {
                        data = Arrays.copyOfRange(data, 0, size);
                        offset = 0;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // Rethrown with the array length, the requested range and the sample label.
                    String message = "copyOfRange: length=" + data.length + "; from=" + offset + "; to=" + end + "; hint=" + sample.label;
                    throw new ArrayIndexOutOfBoundsException(message);
                }
            }
            int convertedSize;
            byte[] pcm;
            if (bytesPerSample == 3) {
                // Keep the two high bytes of each 24-bit sample.
                int sampleCount = size / bytesPerSample;
                convertedSize = sampleCount * 2;
                pcm = new byte[convertedSize];
                for (int n = 0; n < sampleCount; n++) {
                    // For n = 1 and offset 0, bytes 4 and 5 become pcm bytes 2 and 3.
                    pcm[n * 2] = data[n * 3 + offset + 1];
                    pcm[n * 2 + 1] = data[n * 3 + offset + 2];
                }
                // The narrowed copy starts at 0 and is 16-bit, so the later slices and frame math
                // use these values.
                offset = 0;
                bytesPerSample = 2;
            } else {
                convertedSize = size;
                pcm = data;
            }
            // For example, 19200 bytes of stereo 16-bit data is 4800 frames.
            long frameCount = convertedSize / this.inChannels / bytesPerSample;
            long rampInFrames = 0L;
            long rampOutFrames = 0L;
            // The ramp-in ends at the constant part's start, shifted by the cut's in time. With an
            // in time of 1000000, constantStartUs of 200000 and a sample starting at 1150000, the
            // ramp-in covers 50000 us, which is 2400 frames at 48000 Hz, capped at frameCount.
            long rampInEndUs = timing.constantStartUs + this.cut.getInTime();
            if (this.startTimeUs < rampInEndUs) {
                rampInFrames = (rampInEndUs - this.startTimeUs) * this.inSampleRate / 1000000L;
                if (rampInFrames > frameCount) {
                    rampInFrames = frameCount;
                }
            }
            // The ramp-out starts where the constant part ends, and the sample's frames after that
            // point go to the ramp-out.
            long rampOutStartUs = timing.constantStartUs + timing.constantDurationUs + this.cut.getInTime();
            if (this.endTimeUs > rampOutStartUs) {
                rampOutFrames = (this.endTimeUs - rampOutStartUs) * this.inSampleRate / 1000000L;
                if (rampOutFrames > frameCount) {
                    rampOutFrames = frameCount;
                }
            }
            // If both ramps together cover more than frameCount, this is negative and the constant
            // part is skipped.
            long constantFrames = frameCount - rampInFrames - rampOutFrames;
            int rampInOutSize;
            byte[] rampInOut;
            int consumed;
            if (rampInFrames > 0L) {
                // The ramp-in uses the mean of its start speed and the constant speed, for example
                // (1.0 + 2.0) / 2 = 1.5.
                setSpeed(Double.valueOf((timing.rampInStartSpeed + timing.speed) / 2.0));
                consumed = (int) (rampInFrames * this.inChannels * bytesPerSample);
                // With offset 0 the whole array is passed, but only the first consumed bytes are
                // read as input.
                byte[] input = offset == 0 ? pcm : Arrays.copyOfRange(pcm, offset, offset + consumed);
                // The output array is sized by the resampler's estimate for this input length.
                rampInOut = new byte[this.resampler.estimateOutputSize(consumed)];
                rampInOutSize = this.resampler.resample(input, consumed, rampInOut);
            } else {
                rampInOutSize = 0;
                rampInOut = null;
                consumed = 0;
            }
            byte[] constantOut;
            int constantOutSize;
            if (constantFrames > 0L) {
                setSpeed(Double.valueOf(timing.speed));
                int chunkSize = (int) (this.inChannels * constantFrames * bytesPerSample);
                // This slice begins right after the ramp-in bytes.
                byte[] input = Arrays.copyOfRange(pcm, offset + consumed, offset + consumed + chunkSize);
                constantOut = new byte[this.resampler.estimateOutputSize(chunkSize)];
                constantOutSize = this.resampler.resample(input, chunkSize, constantOut);
                // consumed now also counts the constant bytes, so the ramp-out slice begins after
                // them.
                consumed += chunkSize;
            } else {
                constantOutSize = 0;
                constantOut = null;
            }
            byte[] rampOutOut;
            int rampOutOutSize;
            if (rampOutFrames > 0L) {
                // The ramp-out uses the mean of the constant speed and its end speed.
                setSpeed(Double.valueOf((timing.speed + timing.rampOutEndSpeed) / 2.0));
                int chunkSize = (int) (rampOutFrames * this.inChannels * bytesPerSample);
                byte[] input = Arrays.copyOfRange(pcm, offset + consumed, consumed + offset + chunkSize);
                rampOutOut = new byte[this.resampler.estimateOutputSize(chunkSize)];
                rampOutOutSize = this.resampler.resample(input, chunkSize, rampOutOut);
            } else {
                rampOutOutSize = 0;
                rampOutOut = null;
            }
            int totalSize = rampInOutSize + constantOutSize + rampOutOutSize;
            target.ensureCapacity(totalSize);
            // Parts are appended in time order (ramp-in, constant, ramp-out), and an empty part is
            // skipped.
            if (rampInOutSize > 0) {
                target.append(rampInOut, 0, rampInOutSize);
            }
            if (constantOutSize > 0) {
                target.append(constantOut, 0, constantOutSize);
            }
            if (rampOutOutSize > 0) {
                target.append(rampOutOut, 0, rampOutOutSize);
            }
            // Resetting position lets fillUntil and readers work from the first byte.
            target.position = 0;
        } else {
            AudioBuffer target = this.outBuffer;
            MediaSample.AudioSample sample = this.currentSample;
            // Speed is set before conversion so the resampler matches the cut speed for this pass.
            setSpeed(Double.valueOf(this.cut.getTiming().speed));
            byte[] data = sample.data;
            int offset = sample.info.offset;
            int size = sample.info.size;
            if (offset != 0) {
                int end = offset + size;
                try {
                    if (data.length < end && data.length == size) {
                        data = Arrays.copyOfRange(data, 0, size);
                        offset = 0;
                    } else {
                        // The slice makes data start at the sample's first byte, so offset becomes
                        // 0 for the conversion below.
                        data = Arrays.copyOfRange(data, offset, end);
                        offset = 0;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    String message = "copyOfRange: length=" + data.length + "; from=" + offset + "; to=" + end + "; hint=" + sample.label;
                    throw new ArrayIndexOutOfBoundsException(message);
                }
            }
            int convertedSize;
            if (this.inBytesPerSample == 3) {
                // Keep the two high bytes of each 24-bit sample.
                int sampleCount = size / this.inBytesPerSample;
                convertedSize = sampleCount * 2;
                byte[] pcm = new byte[convertedSize];
                for (int n = 0; n < sampleCount; n++) {
                    pcm[n * 2] = data[n * 3 + offset + 1];
                    pcm[n * 2 + 1] = data[n * 3 + offset + 2];
                }
                data = pcm;
            } else {
                convertedSize = size;
            }
            // The estimate sizes the array for the resampler's output.
            int estimatedSize = this.resampler.estimateOutputSize(convertedSize);
            byte[] out = new byte[estimatedSize];
            int outSize = this.resampler.resample(data, convertedSize, out);
            // If the resampler reports more bytes than estimated, the array is lengthened to
            // outSize before appending.
            if (outSize > estimatedSize) {
                out = Arrays.copyOf(out, outSize);
            }
            target.ensureCapacity(outSize);
            target.append(out, 0, outSize);
            // Resetting position makes the appended bytes readable from the start.
            target.position = 0;
        }
    }
}
