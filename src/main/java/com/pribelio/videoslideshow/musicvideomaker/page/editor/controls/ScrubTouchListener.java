package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.torletro.util.MathUtils;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.ProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;

/**
 * Drag and scrub mechanism detects X-axis drag on the surface of video editor
 * view. Swipe left to go previous in timeline while swipe right to fast
 * forward.<br/>
 * Interface will display an overlay to indicate the duration and direction.
 * <p>
 * On swipe, playback will fast forward/backward to the leap time according
 * to X-axis dragging magnitude.
 */
public final class ScrubTouchListener
		implements View.OnTouchListener {
	/**
	 * onTouch uses literal 40, 50, 60 and 0 instead of these fields, so keep both in step.
	 */
	private final float touchSlop = 40.0F;
	private final float updateInterval = 50.0F;
	private final float verticalMargin = 0.0F;
	private final float horizontalMargin = 60.0F;
	private float lastX, lastY;
	private float downX, downY;
	private float viewWidth, viewHeight;
	private long startPosition;
	private boolean scrubbing;
	private float timePerPixel;
	private ScrubHost host;
	private long initialPosition;
	private long accumulatedDelta;
	private long lastUpdateTime;
	private boolean pressed;

	/**
	 * Scrub gesture will depend on the canvas of view and calculate the timeshift
	 * according to screen width.<br>
	 * Usage of this class is by touch the video editor view where the touch event
	 * will be sent here for processing.
	 * @param host is the controllers associated with the editor.
	 */
	public ScrubTouchListener(ScrubHost host) {
		this.startPosition = -1L;
		this.initialPosition = -1L;
		this.accumulatedDelta = 0L;
		this.lastUpdateTime = 0L;
		this.pressed = false;
		// One screen width of drag is 2,400,000 time units, which the hint shows as 2.4 s. On a
		// 1000 px screen that is 2400 per pixel.
		this.timePerPixel = 2400000.0F / DeviceUtils.getScreenWidth();

		this.host = host;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouch(View v, MotionEvent m) {
		boolean b = false;
		switch (m.getAction()) {
			case 0:
				this.pressed = true;
				this.viewWidth = v.getWidth();
				this.viewHeight = v.getHeight();
				this.downX = m.getX();
				this.downY = m.getY();
				this.lastX = this.downX;
				this.lastY = this.downY;
				// startPosition advances with each update, while initialPosition anchors the total
				// shown in the hint.
				this.startPosition = this.host.getCurrentTime();
				this.lastUpdateTime = 0L;
				this.initialPosition = this.host.getCurrentTime();
				TextHint h = this.host.getHint();
				if (h.enabled) {
					h.view.setText("");
				}
				break;
			case 2:
				float x = m.getX();
				float y = m.getY();
				// Scrubbing needs the finger inside 60 px side margins and past 40 px of
				// horizontal travel, unless it is already scrubbing.
				boolean scrub = 60.0F < x && x < this.viewWidth - 60.0F && 0.0F < y
						&& y < this.viewHeight - 0.0F && (Math.abs(x - this.downX) > 40.0F
						|| this.scrubbing);
				if (scrub) {
					if (!this.scrubbing) {
						this.scrubbing = true;
						// The anchor resets where scrubbing starts, so the slop distance itself
						// does not seek.
						this.downX = x;
						this.downY = y;
						this.lastX = this.downX;
						this.lastY = this.downY;
						this.host.getSeekCallbacks().onScrubStart();
					}
					// After scrubbing starts, lifting the finger no longer counts as a click.
					this.pressed = false;
					// At most one seek every 50 ms. lastX moves only here, so motion in between is
					// not lost.
					if (System.currentTimeMillis() - this.lastUpdateTime > 50.0F) {
						long seekDelta = (long) ((x - this.lastX) * this.timePerPixel);
						long minTime = this.host.getMinTime();
						long maxTime = this.host.getMaxTime();
						long newPosition = MathUtils.clamp(this.startPosition + seekDelta, minTime, maxTime);

						// The total is clamped relative to the start, so the hint never shows a
						// shift past min or max.
						minTime = this.host.getMinTime() - this.initialPosition;
						maxTime = this.host.getMaxTime() - this.initialPosition;
						this.accumulatedDelta = MathUtils.clamp(this.accumulatedDelta + seekDelta, minTime,
								maxTime);

						TextHint hint = this.host.getHint();
						// Floors to tenths of a second. 1,234,567 shows "+ 1.2" and -1,234,567
						// shows "- 1.3".
						double secs = Math.floor(this.accumulatedDelta * 1.0D / 1000000.0D * 10.0D)
								/ 10.0D;

						String msg = (secs >= 0.0D ? "+ " : "- ") + Math.abs(secs);
						hint.show(msg);
						if (this.host.getEditor() != null) {
							this.host.getEditor().onSeekTo(newPosition, this.host.getMaxTime());
						}

						this.host.getSeekCallbacks().onScrub(newPosition);
						this.startPosition = newPosition;
						this.lastX = x;
						this.lastY = y;
						this.lastUpdateTime = System.currentTimeMillis();
					}
				}
				break;
			case 1:
				// A plain tap clicks, a scrub ends with the last position, and anything else goes
				// unhandled.
				if (pressed) {
					v.performClick();
					b = true;
				} else if (scrubbing) {
					this.host.getSeekCallbacks().onSeekStop(this.startPosition);
					b = true;
				} else {
					b = false;
				}
				reset();
				break;
			case 3:
				if (scrubbing) {
					this.host.getSeekCallbacks().onSeekStop(this.startPosition);
				}
				reset();
				break;
			default:
		}

		return b;
	}

	/**
	 * Clears gesture state and hides the hint, whether the gesture ended or was cancelled.
	 */
	private void reset() {
		this.startPosition = -1L;
		this.accumulatedDelta = 0L;
		this.scrubbing = false;
		this.pressed = false;
		this.host.getHint().hide();
	}

	public interface ScrubHost {
		long getCurrentTime();

		long getMinTime();

		long getMaxTime();

		ProgressListener getEditor();

		PlaybackCallbacks getSeekCallbacks();

		TextHint getHint();
	}
}
