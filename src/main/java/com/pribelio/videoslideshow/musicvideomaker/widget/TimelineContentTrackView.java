/*
 * Lays out one track of timeline items, resizing each TimelineScalableView child whenever the zoom
 * of the enclosing TimelineHorizontalScrollView changes. On attach, it walks up the parent chain
 * to that scroll view, takes its scaler and registers a listener; on detach, it unregisters and
 * drops the scaler. On a scale change, each child's width is taken from the time bounds its broker
 * reports, converted to pixels, and the widths are accumulated so each child ends at its end
 * time's pixel.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

public class TimelineContentTrackView extends LinearLayout {

  private static final String TAG = TimelineContentTrackView.class.getSimpleName();

  public TimelineContentTrackView(Context context) {
    this(context, null, 0);
  }

  public TimelineContentTrackView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public TimelineContentTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

  }

  /**
   * Set only while attached under a TimelineHorizontalScrollView; null otherwise.
   */
  private AdSizeCalculator scaler;

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Detach clears the scaler, so the listener is added once per attach.
    if (scaler == null) {
      ViewParent parent = getParent();
      while (parent != null) {
        if (parent instanceof TimelineHorizontalScrollView) {
          break;
        }
        parent = parent.getParent();
      }
      // No ancestor of the required type was found, so no scaler is kept and scale changes are
      // never received.
      if (parent == null) {
        Log.w(TAG, "The view should within the scroll view");
      } else {
        scaler = ((TimelineHorizontalScrollView) parent).getScaler();
        scaler.listeners.add(scaleListener);
      }
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();

    if (scaler != null) {
      if (scaler.listeners.contains(scaleListener)) {
        scaler.listeners.remove(scaleListener);
      }
      scaler = null;
    }
  }

  private AdSizeCalculator.Listener scaleListener = new AdSizeCalculator.Listener() {
    @Override
    public void onScaleChanged() {
      // offset holds the summed widths of the scalable children placed so far, in child order.
      final int childCount = getChildCount();
      long offset = 0;
      if (childCount != 0) {
        for (int i = 0; i < childCount; i++) {
          View child = getChildAt(i);
          if (child instanceof TimelineScalableView) {
            TimelineScalableView scalableChild = (TimelineScalableView) child;
            AdSizeCalculator currentScaler = scaler;
            // The current width is kept, and still added to offset, when the broker or its bounds
            // are missing.
            int width = scalableChild.getLayoutParams().width;
            if (scalableChild.broker != null) {
              long[] timeRange = scalableChild.broker.getScaledBounds(scalableChild);
              if (timeRange != null) {
                // Size the child so that it ends at the pixel of its end time
                long startPx = Math.round(timeRange[0] * (1.0 / currentScaler.scale));
                double end = timeRange[1];
                // The expression reduces to end pixel minus offset; with scale 0.5 (2 px per time
                // unit), bounds [100, 400] and offset 300, startPx is 200, the end pixel is 800,
                // and the width becomes 800 - 200 - 100 = 500.
                width = Math.max((int) (Math.round(1.0 / currentScaler.scale * end) - startPx - (offset - startPx)), 0);
                ViewGroup.LayoutParams layoutParams = scalableChild.getLayoutParams();
                layoutParams.width = width;
                scalableChild.setLayoutParams(layoutParams);
              } else {
                Log.w(TimelineScalableView.TAG, "Broker didn't provide timestamp");
              }
            } else {
              Log.w(TimelineScalableView.TAG, "Broker is unavailable.");
            }
            offset += width;
          } else {
            // Such a child adds nothing to offset, so widths computed for later children ignore
            // the space it takes.
            Log.w(TAG, "Not scalable view was host in track. it would affect position of following views");

          }
        }
      }
    }

    @Override
    public void onViewportChanged() {
      final int childCount = getChildCount();
      if (childCount != 0) {
        for (int i = 0; i < childCount; i++) {
          View child = getChildAt(i);
        }
      }
    }
  };
}
