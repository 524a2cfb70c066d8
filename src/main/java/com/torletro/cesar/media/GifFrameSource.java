package com.torletro.cesar.media;

import android.graphics.Bitmap;
import android.util.Log;

import com.torletro.cesar.media.animationGIF.GifDecoder;
import com.torletro.cesar.render.FrameListener;

import java.util.Locale;

/**
 * Maps a playback time to a GIF frame. Only metadata (size, delays, loop count) is read on a
 * background thread at construction; frames are decoded on first request and cached.
 */
public class GifFrameSource implements FrameSource {

	private static final String TAG = GifFrameSource.class.getSimpleName();

	private String path = null;
	// The maximum length of the decoded frame.
	private final int maxSize;

	private GifDecoder decoder = null;
	private int frameCount;
	private long totalDurationUs;
	private int loopCount;
	// frameStartUs[n] is start time of frame n.
	// frameStartUs[frameCount] is the total duration.
	// DO not modify this array.
	private long[] frameStartUs;
	private boolean ready = false;
	private int currentIndex = -1;

	private FrameListener listener = null;

	/**
	 * lock is used to paired lock/wait/notify.
	 */
	private final Object lock = new Object();
	private boolean started = false;
	private boolean released = false;
	private volatile boolean cancelled = false;

	public GifFrameSource(String path, int maxSize) {
		this.path = path;
		this.maxSize = maxSize;
		// The whole setup holds lock, and ready is set on both the success and failure paths, so
		// getIndex can never see half-built timing data. After a failure frameCount is 0 and every
		// time maps to index 0.
		new Thread(new Runnable() {
			@Override
			public void run() {
				int index;
				long adjustedDuration;
				synchronized (lock) {
					decoder = new GifDecoder();
					try {
						boolean decoderReady = true;
						GifDecoder gif = decoder;
						gif.path = path;
						gif.handle = gif.nativeInit();
						if (!gif.nativeLoad(gif.handle, path)) {
							gif.nativeClose(gif.handle);
							decoder = null;
							decoderReady = false;
						} else {
							gif.originalWidth = gif.width = gif.nativeGetWidth(gif.handle);
							gif.originalHeight = gif.height = gif.nativeGetHeight(gif.handle);
							// Scale down to maxSize, keeping even dimensions.
							int longest = Math.max(gif.width, gif.height);
							if (maxSize > 0 && longest > maxSize) {
								float scale = (float) maxSize / longest;
								// "& ~1" clears the low bit so both sides are even. For example,
								// 1000x603 with maxSize 500 gives scale 0.5, so 301.5 truncates to
								// 301 and then becomes 300.
								gif.width = (int) (gif.originalWidth * scale) & ~1;
								gif.height = (int) (scale * gif.originalHeight) & ~1;
							}
							gif.frameCount = gif.nativeGetFrameCount(gif.handle);
							gif.loopCount = gif.nativeGetLoopCount(gif.handle);
							gif.frames = new Bitmap[gif.frameCount];
							gif.delays = new int[gif.frameCount];
							for (index = 0; index < gif.frameCount; index++) {
								gif.frames[index] = null;
								int delay = gif.nativeGetDelay(gif.handle, index);
								// Frames without a positive delay default to 100.
								if (delay <= 0) {
									delay = 100;
								}
								gif.delays[index] = delay;
							}
						}
						if (decoderReady) {
							frameCount = decoder.frameCount;
							// Frame start time include start and duration.
							frameStartUs = new long[frameCount + 1];
							// Frame start time is accumulated duration.
							long accumulated = 0;
							for (index = 0; index < frameCount; index++) {
								// Delays are in ms and are scaled to µs, so a delay of 100 becomes
								// 100000.
								adjustedDuration = decoder.frameCount == 0
										? -1L
										: decoder.delays[index % decoder.frameCount] * 1000;
								// Current frame start time.
								frameStartUs[index] = accumulated;
								accumulated += adjustedDuration;
							}
							// Total duration.
							totalDurationUs = accumulated;
							// End time of the last frame.
							frameStartUs[frameCount] = accumulated;
							loopCount = decoder.loopCount;
						} else {
							logError("Error to read GIF file");
							releaseDecoder();
						}
					} catch (Exception e) {
						logError("  Fail to setup decoder: %s", e.getMessage());
						releaseDecoder();
					}
					ready = true;
					lock.notifyAll();
				}
			}
		}).start();
	}

	/**
	 * Log Error information, this will be logged in any version.
	 */
	private void logError(String message, Object... args) {
		Log.e(TAG, "[" + this.hashCode() + "] " + String.format(Locale.US, message, args));
	}

	@Override
	public final synchronized void setListener(FrameListener listener)  {
		this.listener = listener;
	}

	@Override
	public final synchronized boolean requestFrame(long timeUs) {
		// Index of @timeUs.
		int index = getIndex(timeUs);
		// A repeat request for the same index returns false and does not notify the listener.
		if (index == currentIndex) {
			return false;
		} else {
			currentIndex = index;
			Bitmap bitmap = null;
			final GifDecoder decoder = GifFrameSource.this.decoder;
			// The decoder is gone after a failed load: no frame then.
			if (decoder != null && decoder.frameCount != 0) {
				final int frameIndex = currentIndex % decoder.frameCount;
				final Bitmap frame;
				// A decoded frame is scaled to decoder.width x decoder.height once and then cached
				// per index.
				if (decoder.frames[frameIndex] == null) {
					frame = decoder.nativeGetFrame(decoder.handle, frameIndex);
					int w = frame.getWidth();
					int h = frame.getHeight();
					if (w != decoder.width || h != decoder.height) {
						w = decoder.width;
						h = decoder.height;
						bitmap = Bitmap.createScaledBitmap(frame, w, h, false);
					} else {
						bitmap = frame;
					}
					decoder.frames[frameIndex] = bitmap;
				}
				bitmap = decoder.frames[frameIndex];
			}
			if (listener != null && bitmap != null) {
				listener.onFrame(bitmap, decoder.width, decoder.height);
			}
			// True while the frame is not the last one of a loop.
			return (index + 1 < frameCount);
		}
	}

	@Override
	public final void cancel() {
		cancelled = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public final synchronized void release() {
		released = true;
		releaseDecoder();
	}

	/**
	 * Get the index of @time.
	 */
	private int getIndex(final long time) {
		int result = 0;
		synchronized (lock) {
			while (!ready && !cancelled) {
				try {
					// The timeout is 2,000,000 ms. cancel() wakes the loop and ends it.
					lock.wait(2000000);
					if (cancelled) {
						logError("getIndex, break decoding");
						break;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			if (frameCount == 0 || totalDurationUs == 0) {
				return result;
			}
			// Find out what we should show for time.
			long limitedTime;
			long adjusted;
			// loopCount 0 means loop forever. Otherwise, going past loopCount loops pins to the
			// last frame. For example, with a total of 150000, loopCount 2 and time 350000, loops
			// is 2 and limitedTime is 149999.
			int loops = (int) (time / totalDurationUs);
			if (loopCount != 0 && (loops >= loopCount || loops < 0)) {
				// Show last frame.
				limitedTime = totalDurationUs - 1;
			} else {
				// For a negative time, adjusted shifts the time to a positive value before the
				// modulo. With a total of 150000, time -50000 gives adjusted -150000 and
				// limitedTime 100000.
				if (time < 0) {
					int remain = loops - 1;
					adjusted = remain * totalDurationUs;
				} else {
					adjusted = 0;
				}
				// EX1: |--b-->|---B--->|-c->|--d-->|  time = 100
				//      if totalDurationUs is 65:
				//      B--->|-c->|--d-->|
				//      >>> output 100 - 65 = 35
				//
				limitedTime = (time - adjusted) % totalDurationUs;
			}
			int frameId = 0;
			// Finds the first frame whose end time is past limitedTime. frameStartUs[frameCount]
			// bounds the last frame.
			while (frameId < frameCount && limitedTime >= frameStartUs[frameId + 1]) {
				frameId++;
			}
			result = frameId;
			return result;
		}
	}

	/**
	 * Release the decoder and reset the frame information.
	 */
	private void releaseDecoder() {
		if (decoder != null) {
			decoder.nativeClose(decoder.handle);
		}
		decoder = null;
		frameCount = 0;
		totalDurationUs = 0;
		frameStartUs = null;
	}
}
