/*
 * Pans and pinch-zooms content inside a ViewportHost. State is a scale from 1 to 3 and a pixel
 * offset of the scaled content's top-left corner. applyTransform pushes both to the host as a
 * viewport, and currentRect turns them into the visible area as fractions of the content. Drags
 * move the offset within bounds set by mode, pinches rescale it, and on the last finger lift the
 * visible rect is snapped back before ZoomCallback.onZoomEnd receives it.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.torletro.util.MathUtils;

public final class ZoomTouchListener
		implements View.OnTouchListener {
	public static final RectF UNIT_RECT = new RectF(0.0F, 0.0F, 1.0F, 1.0F);
	public final PointF lastTouch;
	public final PointF offset;
	private final float minScale;
	private final float maxScale;
	private final ViewportHost viewport;
	/**
	 * -1 while no pointer is tracked; set on ACTION_DOWN and cleared on up or cancel.
	 */
	public int activePointerId;
	public float scale;
	/**
	 * 0 keeps content covering the view, 1 lets it slide until it clears an edge, and 2 leaves
	 * panning unbounded.
	 */
	public int mode;
	public boolean enabled;
	public ZoomCallback listener;
	private ScaleGestureDetector scaleDetector;

	public ZoomTouchListener(Context context, ViewportHost viewport) {
		this.minScale = 1.0F;
		this.maxScale = 3.0F;
		this.activePointerId = -1;
		this.lastTouch = new PointF(0.0F, 0.0F);
		this.scale = 1.0F;
		this.offset = new PointF(0.0F, 0.0F);
		this.mode = 0;

		this.viewport = viewport;
		this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener((byte) 0));
		this.enabled = viewport != null;
	}

	private RectF currentRect() {
		float w = this.viewport.getWidth();
		float h = this.viewport.getHeight();
		float x = -this.offset.x;
		float y = -this.offset.y;
		// Normalises the offset, e.g. width 1000, scale 2 and offset.x -500 give x 0.25 and right
		// 0.75.
		x = x / w / this.scale;
		y = y / h / this.scale;
		return new RectF(x, y, 1.0F / this.scale + x, 1.0F / this.scale + y);
	}

	public final void zoomToRect(RectF rect) {
		if (rect == null || !this.enabled) {
			return;
		}

		float w = this.viewport.getWidth();
		float h = this.viewport.getHeight();
		// Averages the zoom implied by the rect's width and height, e.g. 0.25..0.75 on both axes
		// gives 2; the offset then puts the rect's top-left at the view origin, -500 for width
		// 1000.
		this.scale = MathUtils.clamp((1.0F / (rect.right - rect.left) + 1.0F / (rect.bottom - rect.top)) / 2.0F,
				1.0F, 3.0F);
		float x = w * -rect.left * this.scale;
		float y = h * -rect.top * this.scale;
		this.offset.set(x, y);
		applyTransform();
	}

	public final void applyTransform() {
		int left = Math.round(this.offset.x);
		int top = Math.round(this.offset.y);
		int width = Math.round(this.scale * this.viewport.getWidth());
		int height = Math.round(this.scale * this.viewport.getHeight());
		currentRect();
		this.viewport.setViewport(left, top, width, height);
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public final boolean onTouch(View v, MotionEvent e) {
		if (!this.enabled) {
			return false;
		}

		// Feeding every event first lets onScale adjust scale and offset before the pan step below
		// reads them.
		this.scaleDetector.onTouchEvent(e);

		switch (e.getActionMasked()) {
			case 2: {
				int width = this.viewport.getWidth();
				int height = this.viewport.getHeight();
				// Mode 0 bounds: with width 1000 and scale 2, offset.x stays within -1000..0, so
				// content always fills the view.
				float minX = (1.0F - this.scale) * width;
				float minY = (1.0F - this.scale) * height;
				float maxX = 0.0F;
				float maxY = 0.0F;
				switch (this.mode) {
					case 2: {
						minX = Float.NEGATIVE_INFINITY;
						minY = Float.NEGATIVE_INFINITY;
						maxX = Float.POSITIVE_INFINITY;
						maxY = Float.POSITIVE_INFINITY;
						break;
					}
					case 1: {
						// Mode 1 lets the offset reach one scaled width left or one view width
						// right, where the content just clears the view.
						minX = -this.scale * width;
						minY = height * -this.scale;
						maxX = width;
						maxY = height;
					}
					default: {
						break;
					}
				}
				RectF bounds = new RectF(minX, minY, maxX, maxY);

				int pinterIndex = e.findPointerIndex(this.activePointerId);
				PointF newTouch = new PointF(e.getX(pinterIndex), e.getY(pinterIndex));
				float dx = newTouch.x - this.lastTouch.x;
				float dy = newTouch.y - this.lastTouch.y;

				// Limits the step so that offset plus step stays inside bounds.
				float clampX = MathUtils.clamp(dx, bounds.left - this.offset.x, bounds.right - this.offset.x);
				float clampY = MathUtils.clamp(dy, bounds.top - this.offset.y, bounds.bottom - this.offset.y);
				// Panning is skipped during a pinch or with several fingers, but lastTouch still
				// moves, so the next single-finger drag does not jump.
				if ((!this.scaleDetector.isInProgress()) && (e.getPointerCount() == 1)) {
					this.offset.offset(clampX, clampY);
					applyTransform();
				}
				this.lastTouch.set(newTouch.x, newTouch.y);
				if (this.listener != null) {
					this.listener.onZoomChanged(currentRect());
				}
				break;
			}
			case 0: {
				this.lastTouch.set(e.getX(), e.getY());
				this.activePointerId = e.getPointerId(0);
				break;
			}
			// If the tracked finger lifts, tracking passes to index 1 when index 0 lifted and to
			// index 0 otherwise, and lastTouch resets to that finger so the offset does not jump.
			case 6: {
				int index = e.getActionIndex();
				if (e.getPointerId(index) == this.activePointerId) {
					int newIndex = index == 0 ? 1 : 0;
					this.lastTouch.set(e.getX(newIndex), e.getY(newIndex));
					this.activePointerId = e.getPointerId(newIndex);
				}
				break;
			}
			case 3: {
				this.activePointerId = -1;
				break;
			}
			// ACTION_UP snaps the visible rect back before reporting it.
			case 1: {
				this.activePointerId = -1;
				RectF curRect = currentRect();
				RectF newRect = new RectF(curRect);
				if (this.mode != 2) {
					if (this.mode == 0) {
						// Moves the rect into the unit square and keeps its size, e.g. -0.1..0.4
						// becomes 0..0.5 and 0.7..1.2 becomes 0.5..1.
						if (newRect.left < 0.0F) {
							float width = newRect.right - newRect.left;
							newRect.left = 0.0F;
							newRect.right = width;
						}
						if (newRect.right > 1.0F) {
							newRect.left = Math.max(0.0F, newRect.left - (newRect.right - 1.0F));
							newRect.right = 1.0F;
						}
						if (newRect.top < 0.0F) {
							float height = newRect.bottom - newRect.top;
							newRect.top = 0.0F;
							newRect.bottom = height;
						}
						if (newRect.bottom > 1.0F) {
							newRect.top = Math.max(0.0F, newRect.top - (newRect.bottom - 1.0F));
							newRect.bottom = 1.0F;
						}
					} else if (this.mode == 1) {
						// Only a rect lying wholly outside the unit square is moved, until it
						// touches the square, e.g. -0.8..-0.3 becomes -0.5..0.
						if (newRect.right < 0.0F) {
							newRect.left -= newRect.right;
							newRect.right = 0.0F;
						}
						if (newRect.left > 1.0F) {
							float width = newRect.right + 1.0F - newRect.left;
							newRect.left = 1.0F;
							newRect.right = width;
						}
						if (newRect.bottom < 0.0F) {
							newRect.top -= newRect.bottom;
							newRect.bottom = 0.0F;
						}
						if (newRect.top > 1.0F) {
							float height = newRect.bottom + 1.0F - newRect.top;
							newRect.top = 1.0F;
							newRect.bottom = height;
						}
					}
				}
				if (!curRect.equals(newRect)) {
					// Converts the normalised shift back to pixels: with scale 2 and width 1000,
					// left going from -0.1 to 0 gives -200, taking offset.x from 200 to 0.
					float finalDx =
							this.scale * (curRect.left - newRect.left) * this.viewport.getWidth();
					float finalDy = (curRect.top - newRect.top) * this.scale * this.viewport
							.getHeight();
					this.offset.offset(finalDx, finalDy);
					applyTransform();
				}
				if (this.listener != null) {
					// Receives the snapped rect even when nothing moved.
					this.listener.onZoomEnd(newRect);
				}
				break;
			}
			default: {}
		}
		return true;
	}

	public interface ZoomCallback {
		void onZoomChanged(RectF rectF);

		void onZoomEnd(RectF rectF);
	}

	private final class ScaleListener
			extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private ScaleListener() {
		}

		ScaleListener(byte b0) {
			this();
		}

		@Override
		public final boolean onScale(ScaleGestureDetector d) {
			if (!ZoomTouchListener.this.enabled) {
				return false;
			}
			float prevScale = ZoomTouchListener.this.scale;
			// Clamping makes scale exactly 1.0 when a pinch goes below it, which onScaleEnd tests
			// for.
			ZoomTouchListener.this.scale *= d.getScaleFactor();
			ZoomTouchListener.this.scale = MathUtils.clamp(ZoomTouchListener.this.scale,
					ZoomTouchListener.this.minScale, ZoomTouchListener.this.maxScale);

			// Shifts by half the size change, e.g. from offset 0, a change from scale 1 to 2 at
			// width 1000 moves offset.x by -500, showing 0.25..0.75.
			float dx = 0.5F * (prevScale - ZoomTouchListener.this.scale) * ZoomTouchListener
					.this.viewport.getWidth();
			float dy = 0.5F * (prevScale - ZoomTouchListener.this.scale) *
					ZoomTouchListener.this.viewport
					.getHeight();

			ZoomTouchListener.this.offset.offset(dx, dy);
			ZoomTouchListener.this.applyTransform();
			return true;
		}

		@Override
		public final void onScaleEnd(ScaleGestureDetector d) {
			if (!ZoomTouchListener.this.enabled) {
				return;
			}

			// A pinch that ends fully zoomed out in mode 0 clears any leftover pan and reports the
			// whole content.
			if (ZoomTouchListener.this.scale == 1.0F) {
				if (ZoomTouchListener.this.mode == 0) {
					ZoomTouchListener.this.offset.set(0.0F, 0.0F);
					ZoomTouchListener.this.applyTransform();
					if (ZoomTouchListener.this.listener != null) {
						ZoomTouchListener.this.listener.onZoomChanged(ZoomTouchListener.UNIT_RECT);
					}
				}
			}
		}
	}
}
