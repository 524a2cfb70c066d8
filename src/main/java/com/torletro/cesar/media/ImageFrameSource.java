package com.torletro.cesar.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.torletro.cesar.render.FrameListener;
import com.torletro.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Shows each image for frameDurationMs, in order and looping. One image is decoded at a time on a
 * worker thread, and the next one is prefetched after each is shown.
 */
public class ImageFrameSource implements FrameSource {

	private static final String TAG = ImageFrameSource.class.getSimpleName();

	private final List<String> paths;
	// The maximum length of the decoded frame.
	private final int maxSize;
	// How long will this frame show.
	private final long frameDurationMs;

	private int decodingIndex;
	private boolean decoding;
	private volatile boolean cancelled;
	private boolean released;

	/**
	 * lock is used to paired lock/wait/notify.
	 */
	private final Object lock;

	// Used to decode frame.
	private Thread decodeThread;
	private final BitmapFactory.Options decodeOptions;
	// Index of current showing frame.
	private int shownIndex;
	private int decodedIndex;

	// We may re-use shown frame in next request.
	private Bitmap shownBitmap;
	private Bitmap decodedBitmap;

	private FrameListener listener = null;

	// Constructor for image source.
	ImageFrameSource(List<String> paths, int maxSize, long frameDurationMs) {
		synchronized (this) {
			shownIndex = -1;
			shownBitmap = null;
			decodeThread = null;
			decodedBitmap = null;
			decodedIndex = -1;
		}
		lock = new Object();
		decodingIndex = -1;
		decoding = false;
		released = false;
		decodeOptions = new BitmapFactory.Options();

		// Input images.
		this.paths = Collections.unmodifiableList(new ArrayList<String>(paths));
		this.maxSize = maxSize;
		this.frameDurationMs = frameDurationMs;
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
	public final synchronized boolean requestFrame(long timeUs)  {
		int numFrame = paths.size();
		// Example: with 3 paths, frameDurationMs 1000 and timeUs 5000000, the index is 5 % 3 = 2.
		// With timeUs -1000000, it is -1 + 3 = 2. paths must be non-empty, or the modulo throws
		// ArithmeticException.
		int requestedIndex = (int) (timeUs / 1000L / frameDurationMs) % numFrame;
		if (requestedIndex < 0) {
			requestedIndex += numFrame;
		}
		if (requestedIndex == shownIndex) {
			return false;
		}
		// Asks a decode of a different index to stop early through mCancel.
		if (-1 != decodingIndex && decodingIndex != requestedIndex) {
			decodeOptions.mCancel = true;
		}
		// Wait for old decoding thread end.
		synchronized (lock) {
			while (decodeThread != null && decoding) {
				try {
					lock.wait(2000000);
					if (decoding) {
						logError("requestFrame, waiting for DecodingThread time out");
						break;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// A prefetched decode that already matches skips a new decode.
		if (requestedIndex != decodedIndex && !cancelled) {
			startDecoding(requestedIndex);
		}
		// Wait for (re-)decoding end.
		synchronized (lock) {
			// Exits after one wake-up or timeout. A failed decode leaves decodedIndex unchanged,
			// which logs "time out" and returns false.
			while (requestedIndex != decodedIndex && !cancelled) {
				try {
					lock.wait(2000000);
					if (cancelled) {
						logError ("requestFrame, break decoding");
						break;
					} else if (requestedIndex != decodedIndex) {
						logError ("requestFrame, time out");
						break;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// decodedBitmap moves into shownBitmap, and decodedIndex resets to -1 so the next prefetch
		// is tracked freshly.
		if (requestedIndex == decodedIndex && !cancelled) {
			// Show frame.
			if (listener != null && decodedBitmap != null) {
				listener.onFrame(decodedBitmap, decodedBitmap.getWidth(), decodedBitmap.getHeight());
			}
			shownIndex = decodedIndex;
			shownBitmap = decodedBitmap;
			decodedBitmap = null;
			decodedIndex = -1;
			// Try decoding next frame.
			requestedIndex += 1;
			if (requestedIndex < paths.size()) {
				startDecoding(requestedIndex);
				return true;
			}
		}
		
		return false;
	}

	@Override
	public final void cancel() {
		cancelled = true;
		decodeOptions.mCancel = true;
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	public final synchronized void release() {
		// Waits for a running decode to finish before recycling both bitmaps.
		released = true;
		synchronized (lock) {
			while (decodeThread != null && decoding) {
				try {
					lock.wait(2000000);
					if (decoding) {
						logError("release, waiting for DecodingThread time out");
						break;
					}
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
		}
		if (shownBitmap != null) {
			if (!shownBitmap.isRecycled()) {
				shownBitmap.recycle();
			}
			shownBitmap = null;
		}
		if (decodedBitmap != null) {
			if (!decodedBitmap.isRecycled()) {
				decodedBitmap.recycle();
			}
			decodedBitmap = null;
		}
	}

	/**
	 * Start worker thread for decoding frame.
	 */
	private void startDecoding(final int index) {
		// Sets the decode cancel flag in the calling thread; a cancel() already issued keeps it set.
		decodeOptions.mCancel = cancelled;
		decodeThread = new Thread(new Runnable() {
			@Override
			public void run() {
				File file = null;
				File tempFile = null;
				// Default values for resize.
				String path = null;
				int width = -1;
				int height = -1;
				double ratio = 1.0d;

				// The whole decode runs under lock, so waiters see decoding, decodingIndex and
				// decodedIndex change together.
				synchronized (lock) {
					decoding = true;
					decodingIndex = index;

					if (released) {
						// Released, nothing to decode.
					} else if (index >= paths.size()) {
						// Index out of bounds, nothing to decode.
					} else {
						path = paths.get(index);
						if (!CommonUtils.isEmpty(path)) {
							tempFile = new File(path);
							if (tempFile.exists()) {
								file = tempFile;
							}
						}
					}

					// Use lightweight options to measure size. The options are shared between
					// decodes: the sample size of the last one must not shrink the bounds.
					if (file != null) {
						decodeOptions.inJustDecodeBounds = true;
						decodeOptions.inSampleSize = 1;
						path = file.getAbsolutePath();
						BitmapFactory.decodeFile(path, decodeOptions);
						if (!decodeOptions.mCancel) {
							width = decodeOptions.outWidth;
							height = decodeOptions.outHeight;

							// Pick a power-of-two sample size from the ratio to maxSize.
							ratio = (double) Math.max(width, height) / maxSize;
							if (ratio > 4.0d) {
								decodeOptions.inSampleSize = 8;
							} else if (ratio > 2.0d) {
								decodeOptions.inSampleSize = 4;
							} else if (ratio > 1.0d) {
								decodeOptions.inSampleSize = 2;
							} else {
								decodeOptions.inSampleSize = 1;
							}

							// Decode bitmap with inSampleSize set.
							decodeOptions.inJustDecodeBounds = false;
							decodeOptions.inDither = true;
							decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
							// Any earlier decoded bitmap that was never shown is recycled before
							// being replaced.
							if (decodedBitmap != null && !decodedBitmap.isRecycled()) {
								decodedBitmap.recycle();
							}
							if (!decodeOptions.mCancel) {
								try {
									decodedBitmap = BitmapFactory.decodeFile(path, decodeOptions);
								} catch (OutOfMemoryError error) {
									throw new OutOfMemoryError(CommonUtils.getMemoryInfo() 
											+ " Size:" + width + "x" + height 
											+ " Max:" + maxSize
											+ " SampleSize:" + decodeOptions.inSampleSize 
											+ " Path:" + path);
								}
								// decodedIndex advances only when decoding produced a bitmap.
								if (decodedBitmap != null) {
									decodedIndex = index;
								}
							}
						}
					}
					// These reset and the notify always run, even when nothing was decoded, so
					// waiters wake up.
					decodingIndex = -1;
					decoding = false;
					lock.notifyAll();
				}
			}
		});
		// Marked before the thread runs, so that a request coming first waits for it instead of
		// starting a second decode that would recycle the bitmap being shown.
		synchronized (lock) {
			decoding = true;
		}
		decodeThread.start();
	}

}
