package com.torletro.cesar.playback;

import android.os.Message;

import com.torletro.cesar.media.Producer;

/**
 * Forwards producer events to the controller's handler as codes 500 to 503. These skip send(), so
 * handleMessage sees a null movie for them.
 */
public final class PlaybackController$2 implements Producer.ProgressListener {
	public PlaybackController$2(PlaybackController controller) {
		super();
		this.controller = controller;
	}

	@Override
	public final void onProgress(int progress) {
		Message message = this.controller.handler.obtainMessage(500, progress, 0);
		this.controller.handler.sendMessage(message);
	}

	@Override
	public final void onStart() {
		Message message = this.controller.handler.obtainMessage(502);
		this.controller.handler.sendMessage(message);
	}

	@Override
	public final void onComplete() {
		Message message = this.controller.handler.obtainMessage(503);
		this.controller.handler.sendMessage(message);
	}

	@Override
	public final void onPreparing(int progress) {
		// Preparing progress uses code 501, which handleMessage routes to onProgress.
		Message message = this.controller.handler.obtainMessage(501, progress, 0);
		this.controller.handler.sendMessage(message);
	}

	final PlaybackController controller;
}
