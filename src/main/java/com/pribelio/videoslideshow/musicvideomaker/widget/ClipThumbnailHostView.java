/*
 * Draws a horizontal strip of square thumbnails sampled from a video or picture clip. The setters,
 * size changes and attaching to a window all call requestRefresh, which queues a single
 * refreshTask on the handler. That task computes one timestamp per view height of width, each
 * rounded to a whole second. Only when that list differs from the last one does it cancel the
 * running ThumbnailCache load and start a new one with this view as listener. onThumbnail turns
 * one bitmap into a repeating background, and onFrame fills child image views by index.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torletro.util.CommonUtils;
import com.torletro.util.Size;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.thumbnail.ThumbnailCache;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.BitmapUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

public class ClipThumbnailHostView extends LinearLayout implements View.OnLayoutChangeListener, ThumbnailCache.ThumbnailListener {
    private static final String TAG = ClipThumbnailHostView.class.getSimpleName();
    private String sourcePath;
    private String fileName;
    /**
     * Both bounds start at -1 until a setter or setVideoClip supplies them.
     */
    private long inTimeUs;
    private long outTimeUs;
    private VideoClip videoClip;
    /**
     * Passed to the load request as the picture flag; it comes from isImage or from
     * VideoClip.isPicture().
     */
    private boolean frameFlag;
    /**
     * True until setVideoClip runs; its value at refresh time goes into each ThumbnailRequest.
     */
    private boolean firstLoad;
    /**
     * Rotation or clip orientation, forwarded unchanged to the load request.
     */
    private int mode;
    /**
     * Set by requestRefresh and cleared by refreshTask, so a task that runs with nothing pending
     * does no work.
     */
    private boolean refreshPending;
    /**
     * Future of the current ThumbnailCache load; it is cancelled with interruption when a newer
     * list replaces it, or when the view detaches before the load is done.
     */
    private Future pendingTask;
    /**
     * Timestamps of the latest requested load, in microseconds rounded to whole seconds; onFrame
     * checks each delivered frame against it by index.
     */
    private ArrayList<Long> timestampsUs;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that created
     * the view.
     */
    private Handler handler;

    public ClipThumbnailHostView(Context context) {
        this(context, null, 0);
    }

    public ClipThumbnailHostView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ClipThumbnailHostView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.sourcePath = null;
        this.fileName = null;
        this.inTimeUs = -1;
        this.outTimeUs = -1;
        this.videoClip = null;
        this.frameFlag = false;
        this.mode = 0;
        this.firstLoad = true;
        this.refreshPending = false;
        this.pendingTask = null;
        this.timestampsUs = new ArrayList();
        this.addOnLayoutChangeListener(this);
        this.handler = new Handler();
    }

    /**
     * Acts only when the path changes, so a call with the same path but a new isImage or rotation
     * leaves those unchanged. Clearing videoClip sends the next refresh down the plain in-to-out
     * spacing. newSrc must be non-null whenever it differs, since new File(null) throws.
     */
    public final void setVideoPath(String newSrc, boolean isImage, int rotation) {
        if (!CommonUtils.isEqual(this.sourcePath, newSrc)) {
            this.sourcePath = newSrc;
            this.fileName = (new File(newSrc)).getName();
            this.videoClip = null;
            this.frameFlag = isImage;
            this.mode = rotation;
            this.requestRefresh();
        }

    }

    /**
     * Each time bound refreshes only on a real change, so passing the current value again queues
     * nothing.
     */
    public void setInTimeUs(long newValue) {
        if (this.inTimeUs != newValue) {
            this.inTimeUs = newValue;
            this.requestRefresh();
        }

    }

    public void setOutTimeUs(long newValue) {
        if (this.outTimeUs != newValue) {
            this.outTimeUs = newValue;
            this.requestRefresh();
        }

    }

    /**
     * Copies every field from the clip but, unlike the other setters, queues no refresh, so the
     * new values apply on the next size change, attach or setter call. The clip is read at once,
     * so a null argument throws. It also clears firstLoad for all later requests.
     */
    public final void setVideoClip(VideoClip newValue) {
        this.videoClip = newValue;
        this.sourcePath = this.videoClip.filePath;
        this.fileName = (new File(this.sourcePath)).getName();
        this.inTimeUs = this.videoClip.inTimeUs;
        this.outTimeUs = this.videoClip.outTimeUs;
        this.frameFlag = this.videoClip.isPicture();
        this.mode = this.videoClip.orientation;
        this.firstLoad = false;
    }

    /**
     * Refreshes only when width or height changes: moving from left 0, right 100 to left 10, right
     * 110 keeps the width at 100 and queues nothing.
     */
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        Size newSize = new Size(right - left, bottom - top);
        Size oldSize = new Size(oldRight - oldLeft, oldBottom - oldTop);
        if (!newSize.equals(oldSize)) {
            this.requestRefresh();
        }

    }

    /**
     * Removing the queued task before posting it again keeps at most one refreshTask waiting, so
     * several setter calls in one pass lead to a single recomputation with the final values.
     */
    private void requestRefresh() {
        this.refreshPending = true;
        this.handler.removeCallbacks(this.refreshTask);
        this.handler.post(this.refreshTask);
    }

    // Rounds a time in microseconds to the nearest whole second.
    private static long roundToSecondUs(long timeUs) {
        // Adding half a second before the truncating division rounds halves up: 1,499,999 gives
        // 1,000,000 and 1,500,000 gives 2,000,000.
        return ((long) ((int) ((500000L + timeUs) / 1000000L))) * 1000000L;
    }

    /**
     * Reports a change when the sizes differ or any pair differs under compareTo. Two equal lists,
     * including two empty ones, give false, so no new load starts.
     */
    private static boolean timestampsChanged(ArrayList<Long> l0, ArrayList<Long> l1) {
        if (l0.size() == l1.size()) {
            int size = Math.min(l0.size(), l1.size());

            for (int i = 0; i < size; i++) {
                if (l0.get(i).compareTo(l1.get(i)) != 0) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    /**
     * Runs on the handler's looper and reads the view's size at that moment, so the count follows
     * the latest layout.
     */
    private final Runnable refreshTask = new Runnable() {
        public final void run() {
            if (ClipThumbnailHostView.this.refreshPending) {
                ClipThumbnailHostView.this.refreshPending = false;
                // One square thumbnail per view height across the width.
                double ratio = ClipThumbnailHostView.this.getHeight() == 0 ? Double.NaN : Math.max(ClipThumbnailHostView.this.getWidth() * 1.0F / ClipThumbnailHostView.this.getHeight(), 1.0F);
                // Truncates toward zero: width 1000 and height 300 give a ratio of 3.33 and 3
                // thumbnails. A view of zero height gives NaN, which fails the check below and
                // yields an empty list.
                int count = (int) ratio;
                ArrayList<Long> newTimestampsUs = new ArrayList(count);
                int index;
                if (ratio > 0.0D) {
                    // With time shifts, evenly spaced positions across getDuration() are mapped
                    // through getSourceTime and then offset by inTimeUs; otherwise the in-to-out
                    // range is split directly.
                    if (ClipThumbnailHostView.this.videoClip != null && ClipThumbnailHostView.this.videoClip.hasTimeShifts()) {
                        double step = (double) ClipThumbnailHostView.this.videoClip.getDuration() / ratio;

                        for (index = 0; index < count; ++index) {
                            long startUs = ClipThumbnailHostView.this.inTimeUs;
                            long sourceTimeUs = ClipThumbnailHostView.this.videoClip.getSourceTime((long) step * index);
                            newTimestampsUs.add(roundToSecondUs(sourceTimeUs + startUs));
                        }
                    } else {
                        // The step divides by the ratio, not the count: in 0, out 10,000,000 and
                        // ratio 3.33 give a step near 3,003,003, so the samples 0, 3,003,003 and
                        // 6,006,006 round to 0, 3,000,000 and 6,000,000.
                        double step = (double) (ClipThumbnailHostView.this.outTimeUs - ClipThumbnailHostView.this.inTimeUs) / ratio;

                        for (index = 0; index < count; ++index) {
                            long timeUs = (long) ((double) ClipThumbnailHostView.this.inTimeUs + (double) index * step);
                            newTimestampsUs.add(roundToSecondUs(timeUs));
                        }
                    }
                }

                // An unchanged list starts no load, for example after a resize that keeps the same
                // count and rounded times, so the children already shown stay.
                if (timestampsChanged(ClipThumbnailHostView.this.timestampsUs, newTimestampsUs)) {
                    ClipThumbnailHostView.this.timestampsUs = newTimestampsUs;
                    // The old load is cancelled before the new one starts, and any frames it still
                    // delivers fail onFrame's timestamp check.
                    if (ClipThumbnailHostView.this.pendingTask != null) {
                        ClipThumbnailHostView.this.pendingTask.cancel(true);
                    }

                    ClipThumbnailHostView.this.pendingTask = ThumbnailCache.loadAsync(new ThumbnailCache.ThumbnailRequest(ClipThumbnailHostView.this.sourcePath, ClipThumbnailHostView.this.frameFlag, ClipThumbnailHostView.this.mode, ClipThumbnailHostView.this.timestampsUs, ClipThumbnailHostView.this, ClipThumbnailHostView.this.firstLoad));
                }
            }

        }
    };

    @Override
    public final void onThumbnail(final Bitmap thumbnail) {
        // Both listener callbacks hand their work to App.runOnUiThread before touching views or
        // timestampsUs.
        App.runOnUiThread(new Runnable() {
            public final void run() {
                int height = ClipThumbnailHostView.this.getHeight();
                Rect region;
                Bitmap scaled;
                int i;
                Bitmap croped;
                // Landscape or square input is scaled by height and a centred, height-wide window
                // is cut out: a scaled width of 400 with height 300 keeps columns 50 to 350.
                if (thumbnail.getWidth() >= thumbnail.getHeight()) {
                    scaled = BitmapUtils.scaleBitmap(thumbnail, 0, height);
                    region = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());
                    i = region.left;
                    region.left = i + (scaled.getWidth() - height) / 2;
                    region.right = region.left + height;
                    croped = BitmapUtils.cropBitmap(scaled, region);
                } else {
                    // For portrait input, scales to the view width and crops a height-tall square
                    // from the middle: top = (scaledHeight - height) / 2.
                    i = (int) ((float) height * 1.0F * (float) thumbnail.getHeight() / (float) thumbnail.getWidth());
                    // With height 300 and a 300 by 600 thumbnail, i is 600, so the crop keeps rows
                    // 150 to 450.
                    scaled = BitmapUtils.scaleBitmap(thumbnail, 0, i);
                    region = new Rect(0, 0, scaled.getWidth(), scaled.getHeight());
                    int top = region.top;
                    region.top = top + (scaled.getHeight() - height) / 2;
                    region.bottom = region.top + height;
                    croped = BitmapUtils.cropBitmap(scaled, region);
                }

                BitmapDrawable drawable = new BitmapDrawable(ClipThumbnailHostView.this.getResources(), croped);
                // Repeating along X lets the one square fill the whole strip width behind the
                // child views.
                drawable.setTileModeX(Shader.TileMode.REPEAT);
                ClipThumbnailHostView.this.setBackground(drawable);
            }
        });
    }

    @Override
    public final void onFrame(final int frameIndex, final long timestampUs, final Bitmap frame) {
        App.runOnUiThread(new Runnable() {
            public final void run() {
                // A frame is used only if its index is inside the current list and its timestamp
                // equals the one stored there, so frames from a replaced load are ignored.
                if (frameIndex < ClipThumbnailHostView.this.timestampsUs.size() && timestampUs == ((Long) ClipThumbnailHostView.this.timestampsUs.get(frameIndex)).longValue()) {
                    int childCount = ClipThumbnailHostView.this.getChildCount();
                    int height = ClipThumbnailHostView.this.getHeight();
                    // An index past the existing children creates a new height-by-height view,
                    // which goes at the end of the row at position childCount.
                    if (frameIndex >= childCount) {
                        ClipThumbnailHostView.ThumbnailImageView imageView = new ClipThumbnailHostView.ThumbnailImageView(ClipThumbnailHostView.this.getContext());
                        imageView.frameTimestampUs = ((Long) ClipThumbnailHostView.this.timestampsUs.get(frameIndex)).longValue();
                        imageView.setLayoutParams(new ViewGroup.LayoutParams(height, height));
                        imageView.setImageBitmap(frame);
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        if (childCount >= ClipThumbnailHostView.this.getChildCount()) {
                            ClipThumbnailHostView.this.addView(imageView);
                        } else {
                            ClipThumbnailHostView.this.addView(imageView, childCount);
                        }
                    } else {
                        // An existing child is rebound only when its stored timestamp differs, so
                        // a frame delivered again leaves the image as it is.
                        ClipThumbnailHostView.ThumbnailImageView imageView = (ClipThumbnailHostView.ThumbnailImageView) ClipThumbnailHostView.this.getChildAt(frameIndex);
                        if (imageView == null) {
                            Log.w(TAG, "No view at specific position: " + frameIndex);
                        } else if (imageView.frameTimestampUs != ((Long) ClipThumbnailHostView.this.timestampsUs.get(frameIndex)).longValue()) {
                            imageView.frameTimestampUs = ((Long) ClipThumbnailHostView.this.timestampsUs.get(frameIndex)).longValue();
                            imageView.setImageBitmap(frame);
                        }
                    }

                    // After the last frame, drop views left over from a longer list.
                    if (frameIndex == ClipThumbnailHostView.this.timestampsUs.size() - 1) {
                        // Removing from the end keeps the lower indices valid: a list shrinking
                        // from 5 to 3 entries removes children 4 and 3.
                        for (int i = ClipThumbnailHostView.this.getChildCount() - 1; i > frameIndex; --i) {
                            ClipThumbnailHostView.this.removeViewAt(i);
                        }
                    }
                }

            }
        });
    }

    /**
     * Starts size-change refreshes again and refreshes, which restarts a load cancelled at detach.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.addOnLayoutChangeListener(this);
        this.requestRefresh();
    }

    /**
     * Stops layout callbacks and any queued refresh. An unfinished load is cancelled and the list
     * emptied, so the next refresh sees a change. A finished load keeps its list, so a later
     * refresh with the same timestamps starts nothing.
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.removeOnLayoutChangeListener(this);
        this.handler.removeCallbacks(this.refreshTask);
        if (this.pendingTask != null) {
            if (!this.pendingTask.isDone()) {
                this.pendingTask.cancel(true);
                this.timestampsUs = new ArrayList();
            }

            this.pendingTask = null;
        }

    }

    /**
     * Holds the timestamp its bitmap came from, so onFrame can tell whether a reused view already
     * shows the right frame.
     */
    private static final class ThumbnailImageView extends AppCompatImageView {
        private long frameTimestampUs;

        ThumbnailImageView(Context context) {
            super(context);
        }
    }
}
