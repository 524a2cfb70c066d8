package com.torletro.cesar.playback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torletro.cesar.media.Producer;
import com.torletro.cesar.model.MediaStream;
import com.torletro.cesar.model.Movie;
import com.torletro.cesar.model.MovieValidator;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.TrackSplitter;
import com.torletro.cesar.renderengine.RenderEngine;
import com.torletro.cesar.renderengine.RenderErrorReporter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class for controlling playback of media timelines
 */
public class PlaybackController {
	/** Tag */
	private static final String TAG = PlaybackController.class.getSimpleName();

	/**
	 * Playback mode.
	 */
	public enum PlaybackMode {
		/** No mode set. */
		NONE,
		/** Normal playback. */
		PLAYBACK_NORMAL,
		/** Looping playback. */
		PLAYBACK_REPEAT,
		/** Production mode; the render engine is not used. */
		PRODUCTION,
	}

	/** Current playback mode. */
	public PlaybackMode mode = PlaybackMode.NONE;

	/** Application context. */
	public final Context context;
	/** Handler for callbacks. */
	public final EventHandler handler;
	/** The render engine. */
	public RenderEngine renderEngine = null;
	/** The producer. */
	public Producer mediaPlayer = null;
	/** Validator for the whole movie. */
	public final MovieValidator timeline = new MovieValidator();

	/**
	 * A tracks for video frame sequencing.
	 */
	public List<Segment> videoTracks = null;
	/**
	 * A tracks for audio frame sequencing.
	 */
	public List<Segment> audioTracks = null;
	/**
	 * A thread-safe lock for both video/audio tracks.
	 */
	public final Object lock = new Object();

	/**
	 * The debug flag.
	 */
	public boolean debug;

	private PlaybackExtension extension;

	/** Interface for playback callbacks. */
	public interface PlaybackExtension {
	}

	/** Interface for callback of playback starts. */
	public interface StartCallback {
		/**
		 * Callback when playback starts.
		 *
		 * @param movie the movie has started
		 */
		public void onStart(Movie movie);
	}

	/** Interface for callback of playback ends. */
	public interface EndCallback {
		/**
		 * Callback when playback ends.
		 *
		 * @param movie the movie has ended
		 */
		public void onEnd(Movie movie);
	}

	/** Interface for callback of playback completions. */
	public interface CompletionCallback {
		/**
		 * Callback when playback completes.
		 *
		 * @param movie the movie has completed
		 */
		public void onCompletion(Movie movie);
	}

	/** Interface for callbacks of playback errors. */
	public interface ErrorCallback {
		/**
		 * Callback on playback error.
		 *
		 * @param movie the movie has error
		 */
		public void onError(Movie movie);
	}

	/** Interface for callback of playback statuses. */
	public interface StatusCallback {
		/**
		 * Callback on playback status change.
		 *
		 * @param movie the current movie for status
		 */
		public void onStatus(Movie movie);
	}

	/** Interface for callback of playback volume or progress changes. */
	public interface ProgressCallback {
		/**
		 * Callback on playback volume change.
		 *
		 * @param vol the volume value
		 * @return true, if volume change is handled
		 */
		public boolean onVolume(int vol);

		/**
		 * Callback on playback progress.
		 *
		 * @param progress the time progress
		 * @return true, if progress is handled
		 */
		public boolean onProgress(int progress);
	}

	/** The start listener. */
	public StartCallback startListener;

	/** The end listener. */
	public EndCallback endListener;

	/** The completion listener. */
	public CompletionCallback completionListener;

	/** The volume listener. */
	public ProgressCallback volumeListener;

	/** The status listener. */
	public StatusCallback statusListener;

	/** The error listener. */
	public ErrorCallback errorListener;

	/**
	 * Instantiates a new playback controller.
	 *
	 * @param context the media context
	 * @param mode the playback mode
	 * @param debug the debug flag
	 */
	public PlaybackController(Context context, PlaybackMode mode, boolean debug) {
		this.context = context;

		// create handler
		Looper myLooper = Looper.myLooper();
		// Callbacks run on the looper of the thread that builds the controller, or on the main
		// looper if that thread has none. The handler is null only when neither looper exists.
		if (myLooper != null) {
			this.handler = new EventHandler(this, myLooper);
		}
		else {
			Looper mainLooper = Looper.getMainLooper();
			this.handler = mainLooper != null ? new EventHandler(this, mainLooper) : null;
		}

		// set mode
		this.debug = debug;
		// The mode starts as NONE, so any other requested mode goes through setup here. Passing
		// NONE leaves the render engine null.
		if (this.mode != mode) {
			// prepare for mode
			if (PlaybackMode.PRODUCTION == mode) {
				// Production mode keeps no render engine, so play and seek do nothing and
				// isPlaying reports false. Its producer's events come back through the handler as
				// codes 500 to 503, with no movie.
				if (renderEngine != null) {
					renderEngine.dispose();
					renderEngine = null;
				}
				mediaPlayer = new Producer();
				mediaPlayer.progressListener = new Producer.ProgressListener() {
					@Override
					public void onProgress(int progress) {
						handler.sendMessage(handler.obtainMessage(500, progress, 0));
					}

					@Override
					public void onStart() {
						handler.sendMessage(handler.obtainMessage(502));
					}

					@Override
					public void onComplete() {
						handler.sendMessage(handler.obtainMessage(503));
					}

					@Override
					public void onPreparing(int progress) {
						handler.sendMessage(handler.obtainMessage(501, progress, 0));
					}
				};
			}
			else {
				// Any current producer is released before the render engine is set up.
				this.release();
				if (PlaybackMode.PRODUCTION == this.mode) {
					throw new IllegalArgumentException("Production mode cannot use RenderEngine.");
				}
				if (renderEngine == null) {
					renderEngine = new RenderEngine(context, this.debug);
					// Two seconds, if read as microseconds as the field name indicates.
					renderEngine.timeoutUs = 2000000;
					// Render engine events come back through the handler, so the listeners run on
					// the handler's looper. The event code becomes message.what, and the movie
					// travels in the handler's identity map.
					renderEngine.callback = new RenderEngine.RenderCallback() {
						@Override
						public boolean onEvent(Movie movie, int event) {
							Message message = handler.obtainMessage(event, 0, 0);
							return handler.send(message, movie);
						}
					};
					// The field has no initializer and nothing can set it before the constructor
					// returns, so the engine starts with false.
					renderEngine.setAutoPlay(this.autoPlay);
				}
			}

			// change mode
			this.mode = mode;
		}
	}

	/** Flag for auto playback. */
	public boolean autoPlay;

	private int lastProgress;

	/** A class for playback callbacks. */
	public final class EventHandler extends Handler {
		/**
		 * Keyed by identity, so each queued Message finds its own movie. Only messages queued
		 * through send() have an entry.
		 */
		private final Map<Message, Movie> pendingMessages;
		private final PlaybackController owner;

		/**
		 * Instantiates a new event handler.
		 *
		 * @param owner the owner of this handler
		 * @param looper the looper of this handler
		 */
		public EventHandler(PlaybackController owner, Looper looper) {
			super(looper);
			this.pendingMessages = Collections.synchronizedMap(new IdentityHashMap<Message, Movie>());
			this.owner = owner;
		}

		/**
		 * Queues a message together with its movie.
		 *
		 * @param message the message to be sent
		 * @param movie the movie for the message
		 * @return true, if the message was placed in the queue
		 */
		public final boolean send(Message message, Movie movie) {
			// The entry is stored before queuing so that handleMessage can find it.
			this.pendingMessages.put(message, movie);
			return super.sendMessage(message);
		}

		@Override
		public final void handleMessage(Message message) {
			// Messages queued with plain sendMessage, such as the producer events 500 to 503, have
			// no entry and deliver a null movie.
			Movie movie = this.pendingMessages.get(message);
			this.pendingMessages.remove(message);

			switch (message.what) {
			// events from the render engine
			case 0:
				break;
			case 1:
				if (startListener != null) {
					startListener.onStart(movie);
				}
				break;
			case 2:
				if (endListener != null) {
					endListener.onEnd(movie);
				}
				// In repeat mode an end event rewinds to 0 with force and starts again, so
				// playback loops until the mode changes.
				if (PlaybackMode.PLAYBACK_REPEAT == mode) {
					owner.seek(0, true);
					owner.play();
				}
				break;
			case 4:
				if (completionListener != null) {
					completionListener.onCompletion(movie);
				}
				break;
			case 5:
				if (statusListener != null) {
					statusListener.onStatus(movie);
				}
				break;
			case 6:
				if (errorListener != null) {
					errorListener.onError(movie);
				}
				break;
			case 7:
				if (extension != null) {
				}
				break;
			// events from the producer
			case 500:
				// lastProgress is shared with code 501, so a value equal to the last one delivered
				// by either code is dropped. For example, preparing 40 followed by progress 40
				// reports only the preparing.
				if (lastProgress != message.arg1) {
					lastProgress = message.arg1;
					if (volumeListener != null) {
						volumeListener.onProgress(message.arg1);
					}
				}
				break;
			case 501:
				if (lastProgress != message.arg1) {
					lastProgress = message.arg1;
					if (volumeListener != null) {
						// The preparing progress goes to onVolume on the same volumeListener that
						// receives the progress of code 500.
						volumeListener.onVolume(message.arg1);
					}
				}
				break;
			case 502:
				if (startListener != null) {
					startListener.onStart(movie);
				}
				break;
			case 503:
				if (endListener != null) {
					endListener.onEnd(movie);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * A filter interface for applying rendering error.
	 */
	public interface RenderFilter {
		/**
		 * Apply filter.
		 *
		 * @param error the render error
		 * @return true, if any filter is applied
		 */
		public boolean applyFilter(RenderErrorReporter.RenderError error);
	}

	/**
	 * A callback interface for filtering errors of render engine service.
	 */
	public interface FailureCallback {
		/**
		 * On failure of render engine.
		 *
		 * @param ex the problem exception
		 */
		public void onFailure(Exception ex);
	}

	/**
	 * Hook failure callback for any rendering error.
	 *
	 * @param callback the callback
	 */
	public static void setFailureCallback(FailureCallback callback) {
		// This is a static hook, so it covers every controller and the last caller wins.
		RenderErrorReporter.failureCallback = callback;
	}

	/**
	 * Hook render filters for any rendering error.
	 *
	 * @param filter the filter
	 */
	public final void setRenderFilter(RenderFilter filter) {
		RenderErrorReporter.renderFilter = filter;
		// A weak reference, so the reporter's static field does not keep this controller alive.
		// Only the last controller to call this is held.
		RenderErrorReporter.controller = new WeakReference<PlaybackController>(this);
	}

	/**
	 * Start playback.
	 */
	public final void play() {
		if (renderEngine != null) {
			renderEngine.start();
			// The engine is started and marked running before the play status is set at time 0
			// with force.
			renderEngine.running = true;
			renderEngine.setStatus(RenderEngine.RenderStatus.RENDER_STATUS_PLAY, 0, true);
		}
	}

	/**
	 * Seek to the clock time.
	 *
	 * @param timestamp the clock time in usec
	 * @param force the force flag for render engine
	 */
	public final void seek(long timestamp, boolean force) {
		if (renderEngine != null) {
			renderEngine.setStatus(RenderEngine.RenderStatus.RENDER_STATUS_SEEK, timestamp, force);
		}
	}

	/**
	 * Check if the playback is active.
	 *
	 * @return true if playing or rendering
	 */
	public final boolean isPlaying() {
		boolean ret = false;
		if (renderEngine == null) {
			ret = false;
		}
		else {
			ret = renderEngine.isRendering();
		}
		return ret;
	}

	/**
	 * Release movie to render after playback.
	 */
	public final void release() {
		if (this.mediaPlayer != null) {
			Producer player = this.mediaPlayer;
			// An unfinished producer has its pending what=1 messages removed and what=2 posted to
			// it. The reference is cleared either way.
			if (player.finished == false) {
				player.handler.removeMessages(1);
				player.handler.sendEmptyMessage(2);
			}
			this.mediaPlayer = null;
		}
	}

	/**
	 * Load MediaStream(s) to 2 tracks for video/audio sequencing.
	 *
	 * @param lastUpdateProject the project
	 * @return true, if it is success
	 */
	public final boolean loadTracks(Movie lastUpdateProject) {

		// Both track lists are replaced under the lock, so readers holding the same lock see them
		// change together. The project must be non-null. The video stream is added first, so it
		// lands at index 0 and audio at index 1. The method always returns true.
		synchronized (lock) {
			List<MediaStream> medias = new ArrayList<MediaStream>();

			medias.add(lastUpdateProject.videoStream);
			medias.add(lastUpdateProject.audioStream);

			List<List<Segment>> tracks = TrackSplitter.splitTracks(medias);
			this.videoTracks = tracks.get(0);
			this.audioTracks = tracks.get(1);
		}

		return true;
	}
}
