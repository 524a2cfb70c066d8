/*
 * Drives the editor's movie preview: a TextureView surface is bound to a MoviePlayer that is
 * created when the surface appears and released when it is destroyed, while position and duration
 * are cached in atomics. play() and pause() start and stop playback; one Timer runs an end-check
 * task while playing (progress updates, stop at trim end) and a progress task during seeks that
 * applies deferred scrub positions. Touches on the frame, container and movie view are routed to
 * overrides, zoom or gestures; scrub events arrive through seekListener and switcher events
 * through playbackListener. Still frames load asynchronously into an overlay image. release()
 * drops the player and cancels the timer.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.cesar.model.Movie;
import com.torletro.cesar.player.MoviePlayer;
import com.torletro.util.Size;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.PlaybackCallbacks;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ScrubTouchListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherController;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.TextHint;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.TrimState;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ViewState;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ViewportHost;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ZoomTouchListener;
import com.pribelio.videoslideshow.musicvideomaker.thumbnail.ThumbnailCache;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.util.BitmapUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.MovieView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class MoviePlayerController {
    private static final String TAG = MoviePlayerController.class.getSimpleName();



    /**
     * The one progress task allowed to act; a replaced task sees it no longer matches this field
     * and does nothing on its runs.
     */
    private ProgressTask progressTask;
    /**
     * Guards creating, releasing and using the player between the UI thread and the timer thread.
     */
    private final Object playerLock = new Object();
    /**
     * Timeline last built by loadClip; stopAt reloads it at the stop position.
     */
    private Movie currentClip;
    private CheckBox rotateCheckBox;


    /**
     * Views hidden by setupDebugViews.
     */
    private final int[] debugViewIds = new int[] {
            R.id.Debug_R90_LT,
            R.id.Debug_R90_RT,
            R.id.Debug_R90_LV,
            R.id.Debug_R90_Rotate,
            R.id.Debug_R90_RV,
            R.id.Debug_R90_LB,
            R.id.Debug_R90_LB_MV,
            R.id.Debug_R90_BH,
            R.id.Debug_R90_RB_MV,
            R.id.Debug_R90_RB};
    /**
     * Hides each of these views found in the movie frame and only logs ids that are absent, so
     * layouts without them still work.
     */
    final void setupDebugViews() {

        rotateCheckBox = (CheckBox) movieFrame.findViewById(R.id.Debug_R90_Rotate);
        View view;
        for(int id : debugViewIds) {
            view = movieFrame.findViewById(id);
            if(view == null) {
                Log.v(TAG, "DEBUG_R90 - Cannot find view id = " + id + ", Did RD added it?");
            }
            else {
                view.setVisibility(View.GONE);
            }
        }
    }
    /**
     * For portrait on a controller built for landscape, the parent becomes a screenH square and
     * the frame is turned 90 degrees and shifted into it; the frame is then sized to the screen
     * and the bottom view collapsed. Otherwise all sizes go back to MATCH_PARENT, the bottom view
     * to savedHeight, and translation and rotation are cleared.
     */
    public final void applyRotation(boolean portrait) {
            boolean landscape = !this.portrait;
            int screenW = DeviceUtils.getScreenWidth();
            int screenH = DeviceUtils.getScreenHeight();
            View parentView = (View) movieFrame.getParent();
            if (portrait) {
                if (landscape) {
                    parentView.getLayoutParams().width = screenH;
                    parentView.getLayoutParams().height = screenH;
                    // Rotation turns the view about its centre, so shifting by half the size
                    // difference realigns it: width 1080 and height 1920 give dx 420 and, with a
                    // bottom view, dy 840, so the frame moves by (-420, -420).
                    int dx = (screenH - screenW) / 2;
                    int dy = bottomView == null ? 0 : (screenH - screenW);
                    movieFrame.setTranslationX(-dx);
                    movieFrame.setTranslationY(dx - dy);
                    movieFrame.setRotation(90);
                }

                // Size follows the construction orientation: a portrait controller gets screenW by
                // screenH, a landscape one screenH by screenW.
                movieFrame.getLayoutParams().width = this.portrait ? screenW : screenH;
                movieFrame.getLayoutParams().height = this.portrait ? screenH : screenW;
                if (bottomView != null) {
                    bottomView.getLayoutParams().height = 0;
                }
            } else {
                parentView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                parentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                movieFrame.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
                movieFrame.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                if (bottomView != null) {
                    bottomView.getLayoutParams().height = savedHeight;
                }
                movieFrame.setTranslationX(0);
                movieFrame.setTranslationY(0);
                movieFrame.setRotation(0);
            }
    }

    /**
     * Caches the editor's duration and the start position, builds the movie for the selected track
     * and keeps it for stopAt. With a player, it loads the movie there, marks playback as not
     * started, stops the end timer and refreshes the switcher; without one, the next surface's
     * onResume loads it through stopAt.
     */
    public final void loadClip(ProjectEditor editor, long second, int selectedTrack) {
       durationUs.set(editor.getDuration());
        currentPositionUs.set(second);
        Movie movie = editor.buildTimelineForTrack(selectedTrack);
        this.currentClip = movie;
        if(player != null) {
            player.load(movie, second);
            resetPlaybackFlags();
            activeSwitcher.update();
        }
    }
    // =============================================================================================
    // Helpers
    // =============================================================================================
    private boolean isActivityGone() {
        // True once the weak reference is cleared (release does this) or the activity is finishing
        // or destroyed; it gates player creation and thumbnail delivery.
        return this.activityRef.get() == null || this.activityRef.get().isFinishing() || this.activityRef.get().isDestroyed();
    }

    // =============================================================================================
    // Release
    // =============================================================================================
    public final void release() {
        // Clearing the reference first makes every later isActivityGone true, so a surface
        // arriving afterwards creates no player.
        this.activityRef.clear();
        releasePlayer();
        cancelProgressTimer();
        stopEndTimer();
        // Cancelling the timer stops all its scheduled tasks; with timer null, startProgressTimer
        // and startEndTimer schedule nothing.
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Held under the lock so a timer task holding it never uses a player that is being released.
     */
    private void releasePlayer() {
        synchronized (this.playerLock) {
            if (this.player != null) {
                this.player.release();
                this.player = null;
            }
        }
    }

    /**
     * Lower bound of playback and scrubbing: the trim start while trimming is active, else 0.
     */
    long getStartPosition() {
        return this.trimState.active ? this.trimState.startTime : 0L;
    }

    /**
     * Upper bound: the trim end while trimming is active, else getDuration().
     */
    private long getEndPosition() {
        return this.trimState.active ? this.trimState.endTime : getDuration();
    }

    /**
     * One still-frame request for the thumbnail cache; rotation and matchContainer are set after
     * construction and read by frameListener when the bitmap arrives.
     */
    final class Cut {
        String path;
        boolean isVideo;
        int sourceType;
        /**
         * Positions to extract; showFrame puts exactly one.
         */
        List<Long> timestamps;
        int width;
        int height;
        int rotation;
        boolean matchContainer;

        private Cut(String path, boolean isVideo, int sourceType, List<Long> timestamps, int width, int height) {
            this.path = path;
            this.isVideo = isVideo;
            this.sourceType = sourceType;
            this.timestamps = timestamps;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Null until a surface is available and the activity is alive; released and nulled on surface
     * destruction, on a new surface, and on release.
     */
    MoviePlayer                  player;
    PanelListener                callback;
    /**
     * Receives progress, playback updates and tracking start; every use checks it for null.
     */
    public ProgressListener listener;
    Cut                          cut;
    EditorRefreshListener refreshListener;
    ThumbnailCache.ThumbnailListener thumbnailListener;
    /**
     * These three overrides are set by setTouchTarget and take the touches of the movie frame, the
     * container and the movie view.
     */
    View.OnTouchListener         frameOverride;
    View.OnTouchListener         containerOverride;
    View.OnTouchListener         movieOverride;
    /**
     * Orientation given at construction; selects the display aspect ratio, the player's mode and
     * the sizing in adjustVideoSize and applyRotation.
     */
    boolean                      portrait;
    final View                   movieFrame;
    final ImageView              overlayImage;
    final MovieView              movieView;
    final ViewGroup              container;
    final View                   bottomView;
    /**
     * The switcher refreshed on state changes; setTimeline replaces it and switchToPreview
     * restores defaultSwitcher.
     */
    SwitcherController activeSwitcher;
    SwitcherController defaultSwitcher;
    final ScrubTouchListener scrubTouchListener;
    final TextHint                         textHint;
    private final ViewState                viewState;
    private TimerTask                      endTask;
    private Timer                          timer;
    /**
     * Weak so the controller does not keep the activity alive; cleared by release.
     */
    private final WeakReference<BaseActivity> activityRef;
    /**
     * Set when a seek starts during playback; onSeekFinished then resumes, or stays paused at the
     * end.
     */
    private boolean resumeAfterSeek;
    /**
     * Makes onReady seek to 0 only on the first ready report in the controller's life, as nothing
     * resets it.
     */
    private boolean seekEnded = false;

    /*package*/
    final TrimState trimState = new TrimState();
    final ZoomTouchListener zoomTouchListener;
    GestureDetector gestureDetector;
    /**
     * When true, container touches go to zoomTouchListener instead of the container override.
     */
    boolean zoomMode = false;

    /**
     * Finds all views under the activity and movie frame and wires the layout, surface and touch
     * listeners before any surface can arrive. The display aspect is 9:16 in portrait and 16:9
     * otherwise. Both switchers share playbackListener; the timer thread made here lives until
     * release.
     */
    public MoviePlayerController(BaseActivity activity, boolean isPortrait, int rootLayoutId, int movieViewId, int switchControllerId, int viewStateId, int bottomViewId) {
        this.activityRef = new WeakReference<>(activity);
        this.portrait = isPortrait;
        this.movieFrame = activity.findViewById(rootLayoutId);
        this.movieFrame.addOnLayoutChangeListener(layoutListener);
        this.movieFrame.setOnTouchListener(frameTouchListener);
        this.bottomView = activity.findViewById(bottomViewId);
        this.overlayImage = movieFrame.findViewById(R.id.editorROIImage);
        this.movieView = movieFrame.findViewById(movieViewId);
        this.movieView.getTextureView().setSurfaceTextureListener(surfaceListener);
        this.movieView.setOnTouchListener(movieTouchListener);
        this.movieView.setDisplayAspectRatio(isPortrait ? 0.5625D : 1.77777779102325439);
        this.container = (ViewGroup) this.movieView.getParent();
        this.container.setOnTouchListener(containerTouchListener);
        this.activeSwitcher = new SwitcherController(playbackListener);
        this.defaultSwitcher = new SwitcherController(playbackListener);
        this.viewState = new ViewState(this.movieFrame.findViewById(viewStateId));
        // The scrub listener reaches the controller only through scrubHost.
        this.scrubTouchListener = new ScrubTouchListener(scrubHost);

        this.textHint = new TextHint((TextView) this.movieFrame.findViewById(switchControllerId));
        this.zoomTouchListener = new ZoomTouchListener(activity, layoutHost);
        this.timer = new Timer("MovieController_Timer");
        setupDebugViews();
    }

    /**
     * Last size reported by the surface; stored even while resizing, so HeightAnimation can apply
     * it when it ends.
     */
    int surfaceWidth = 0;
    int surfaceHeight = 0;

    // =============================================================================================
    // Size
    // =============================================================================================
    final void adjustVideoSize(Size size) {
        int w = size.width;
        int h = size.height;
        boolean portrait = size.getRatio() <= 0.5625D;
        if (!this.portrait && !portrait) {
            h = (int) (9.0F * size.width / 16.0F);
        } else {
            w = (int) (9.0F * size.height / 16.0F);
        }

        // Clearing the low bit rounds down to even: 1011 becomes 1010.
        w &= 0xFFFFFFFE;
        h &= 0xFFFFFFFE;
        if (container.getLayoutParams().width != w || container.getLayoutParams().height != h) {
            this.container.getLayoutParams().width = w;
            this.container.getLayoutParams().height = h;
            this.container.requestLayout();
        }
    }

    /**
     * Only real size changes of the movie frame call adjustVideoSize, with the frame's new size.
     */
    private final View.OnLayoutChangeListener layoutListener = new View.OnLayoutChangeListener() {
        public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            Size size = new Size(right - left, bottom - top);
            Size oldSize = new Size(oldRight - oldLeft, oldBottom - oldTop);
            if (!size.equals(oldSize)) {
                adjustVideoSize(size);
            }
        }
    };

    /**
     * True while the texture surface exists; with a non-null player it makes isPlayerReady true.
     * Atomic because timer threads read it.
     */
    private final AtomicBoolean surfaceReady = new AtomicBoolean(false);
    /**
     * Cached position in microseconds, written by seeks, pauses, progress and the end check;
     * getCurrentPosition prefers it.
     */
    private final AtomicLong currentPositionUs = new AtomicLong(0L);
    private final AtomicLong durationUs = new AtomicLong(0);
    /**
     * Ties the player's lifetime to the texture: each new texture gets a fresh player, and a
     * destroyed one releases it.
     */
    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        private Surface surface = null;
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            new StringBuilder("Available: ").append(width).append("x").append(height);
            MoviePlayerController.this.surfaceReady.set(true);
            // Drops any player left from an earlier texture before a new one is made, so at most
            // one exists.
            releasePlayer();
            if(!isActivityGone()) {
                synchronized (playerLock) {
                    player = new MoviePlayer(portrait);
                    player.addListener(MoviePlayerController.this.playerListener);
                }
            }
            // Skipped when the activity is gone, since then no player was created.
            if(player != null) {
                this.surface = new Surface(texture);
                MoviePlayerController.this.player.setSurface(texture, this.surface);
                MoviePlayerController.this.surfaceWidth = width;
                MoviePlayerController.this.surfaceHeight = height;
                MoviePlayerController.this.player.setSize(width, height);
                // onResume reloads the current clip at the cached position and resumes if a resume
                // was deferred while no surface existed.
                MoviePlayerController.this.onResume();
            }
        }

        public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            new StringBuilder("SizeChanged: ").append(width).append("x").append(height);
            MoviePlayerController.this.surfaceWidth = width;
            MoviePlayerController.this.surfaceHeight = height;
            // While resizing, the new size is only stored; HeightAnimation passes it to the player
            // when its animation ends.
            if(player != null && !resizing) {
                player.setSize(width, height);
            }
        }

        public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            MoviePlayerController.this.surfaceReady.set(false);
            if(this.surface != null) {
                this.surface.release();
                this.surface = null;
            }
            // onDestroy applies any pause deferred by pauseIfPlaying and releases the player.
            MoviePlayerController.this.onDestroy();
            return false;
        }

        public final void onSurfaceTextureUpdated(SurfaceTexture texture) {

        }
    };

    /**
     * True after a load, reset or pause and until play() actually starts the player.
     */
    private boolean started = true;
    /**
     * Player callbacks that keep the cached position, the switcher and the listener in step with
     * the player.
     */
    private final MoviePlayer.PlayerListener playerListener = new MoviePlayer.PlayerListener() {

        // Seeks to 0, showing the exact frame, on the first ready report only.
        public final void onReady() {
            if(!MoviePlayerController.this.seekEnded) {
                MoviePlayerController.this.seekInternal(0L, false, true);
                MoviePlayerController.this.seekEnded = true;
            }
        }

        public final void onProgress() {
            if (MoviePlayerController.this.player == null) {
                return;
            }
            // Refreshes the cached position so getCurrentPosition agrees with the player.
            MoviePlayerController.this.currentPositionUs.set(MoviePlayerController.this.player.getCurrentPosition());
            if(listener != null) {
                listener.onProgressChanged(MoviePlayerController.this.player.getCurrentPosition(), MoviePlayerController.this.player.getDuration());
            }
        }

        public final void onBuffering() {
            if(callback != null && started) {

            }
        }

        public final void onCompletion() {
            // On reaching the end, the player rewinds to the trim start, or to 0, and stays
            // paused, as after a load: the switcher shows play and the panel is closed.
            stopAt(getStartPosition());
            started = true;
            activeSwitcher.update();
            if(callback != null) {
                callback.onPanelClose();
            }
            if(listener != null) {
                // Reports the start position with the player's duration, or the cached one if no
                // player remains.
                listener.onPlaybackUpdate(getStartPosition(), player != null ? player.getDuration() : getDuration());
            }
            if(listener != null) {
                listener.onTrackingStart();
            }
        }

        public final void onStopped() {
            if(callback != null) {

            }
        }
    };
    /**
     * While true, surface size changes are stored but not passed to the player; HeightAnimation
     * clears it on its final step.
     */
    boolean resizing = false;
    /**
     * Bottom view height restored by applyRotation when leaving portrait.
     */
    int savedHeight = 0;
    /**
     * Consumes a touch only when an override is set and it handles the touch.
     */
    private final View.OnTouchListener frameTouchListener = new View.OnTouchListener() {
        public final boolean onTouch(View view, MotionEvent event) {
            return frameOverride != null && frameOverride.onTouch(view, event);

        }
    };

    /**
     * Zoom mode takes priority over any container override.
     */
    private final View.OnTouchListener containerTouchListener = new View.OnTouchListener() {
        public final boolean onTouch(View view, MotionEvent event) {
            if (MoviePlayerController.this.zoomMode) {
                return MoviePlayerController.this.zoomTouchListener.onTouch(view, event);
            } else {
                return MoviePlayerController.this.containerOverride != null && MoviePlayerController.this.containerOverride.onTouch(view, event);
            }
        }
    };
    /**
     * An override from setTouchTarget wins over the gesture detector; with neither, the touch is
     * not consumed.
     */
    private final View.OnTouchListener movieTouchListener = new View.OnTouchListener() {
        public final boolean onTouch(View view, MotionEvent event) {
            if(MoviePlayerController.this.movieOverride != null) {
                return MoviePlayerController.this.movieOverride.onTouch(view, event);
            }
            else if(MoviePlayerController.this.gestureDetector != null) {
                return MoviePlayerController.this.gestureDetector.onTouchEvent(event);
            }
            else {
                return false;
            }
        }
    };
    /**
     * Sends every touch to the scrub listener and always consumes it, so a view it is set on gets
     * no other touch handling.
     */
    private final View.OnTouchListener forwardTouchListener = new View.OnTouchListener() {
        public final boolean onTouch(View view, MotionEvent event) {
            MoviePlayerController.this.scrubTouchListener.onTouch(view, event);
            return true;
        }
    };
    /**
     * Lets the zoom listener read the container size, switch between the movie view and the
     * overlay image, and place the overlay.
     */
    ViewportHost                           layoutHost                 = new ViewportHost() {
        public final int getWidth() {
            return MoviePlayerController.this.container.getWidth();
        }

        public final int getHeight() {
            return MoviePlayerController.this.container.getHeight();
        }

        // In zoom mode the movie is hidden and the overlay shown only if zoom is enabled; outside
        // zoom mode the argument is ignored, the movie shown and the overlay removed.
        public final void setZoomEnabled(boolean zoomEnabled) {
            if(zoomMode) {
                movieView.setVisibility(View.INVISIBLE);
                overlayImage.setVisibility(zoomEnabled?View.VISIBLE:View.GONE);
            }
            else {
                movieView.setVisibility(View.VISIBLE);
                overlayImage.setVisibility(View.GONE);
            }
        }

        // Places the overlay through margins, so its layout params must be MarginLayoutParams or
        // the cast throws.
        public final void setViewport(int x, int y, int width, int height) {
            Point point = new Point(x, y);
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) MoviePlayerController.this.overlayImage.getLayoutParams();
            layoutParams.leftMargin = point.x;
            layoutParams.topMargin = point.y;
            layoutParams.width = width;
            layoutParams.height = height;
            MoviePlayerController.this.overlayImage.setLayoutParams(layoutParams);
        }
    };
    /**
     * Receives frames requested by loadCut; a thumbnail is rotated for the current cut on the
     * delivering thread, then shown on the UI thread.
     */
    private ThumbnailCache.ThumbnailListener frameListener = new ThumbnailCache.ThumbnailListener() {
        public final void onThumbnail(Bitmap thumbnail) {
            if(!isActivityGone()) {
                if(cut != null) {
                    // A rotation whose last digit is 2 loses that 2 and is passed with the flag
                    // set: 92 gives 90 flagged, 2 gives 0 flagged and is still rotated, 90 gives
                    // 90 unflagged, and 0 skips rotation.
                    boolean b = cut.rotation % 10 == 2;
                    int rotation = (b?-2:0) + cut.rotation;
                    if(rotation != 0 || b) {
                        thumbnail = BitmapUtils.rotateBitmap(thumbnail, rotation, b);
                    }
                }

                final Bitmap finalThumbnail = thumbnail;
                App.runOnUiThread(new Runnable() {
                    public void run() {
                        // Checked again because the activity can finish between posting and
                        // running.
                        if(isActivityGone()) {
                            return;
                        }
                        overlayImage.setImageDrawable(new BitmapDrawable(activityRef.get().getResources(), finalThumbnail));
                        // matchContainer copies the container's layout width and height onto the
                        // overlay.
                        if(cut != null && cut.matchContainer) {
                            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) overlayImage.getLayoutParams();
                            ViewGroup.LayoutParams containerParams = container.getLayoutParams();
                            params.width = containerParams.width;
                            params.height = containerParams.height;
                            overlayImage.setLayoutParams(params);
                        }
                        if(thumbnailListener != null) {
                            thumbnailListener.onThumbnail(finalThumbnail);
                        }
                    }
                });
            }
        }

        // Frame results are passed on unchanged, without rotation or a thread switch.
        public final void onFrame(int requestId, long position, Bitmap bitmap) {
            if(MoviePlayerController.this.thumbnailListener != null) {
                MoviePlayerController.this.thumbnailListener.onFrame(requestId, position, bitmap);
            }
        }
    };
    /**
     * Bounds scrubbing to the trim window, or the whole movie, and routes seek events to
     * seekListener.
     */
    private ScrubTouchListener.ScrubHost scrubHost = new ScrubTouchListener.ScrubHost() {
        public final PlaybackCallbacks getSeekCallbacks() {
            return MoviePlayerController.this.seekListener;
        }

        public final TextHint getHint() {
            return MoviePlayerController.this.textHint;
        }

        public final ProgressListener getEditor() {
            return MoviePlayerController.this.listener;
        }

        public final long getMinTime() {
            return getStartPosition();
        }

        public final long getMaxTime() {
            return getEndPosition();
        }

        public final long getCurrentTime() {
            return getCurrentPosition();
        }
    };
    /**
     * Maps scrub gestures onto the seek path: a start pauses and arms the progress task, moves
     * seek, and a stop finalises and may resume.
     */
    public PlaybackCallbacks seekListener = new PlaybackCallbacks() {
        public final void onSeekStart() {
            // Arms a task that seeks with the exact frame; onScrubStart arms a fast one instead.
            restartPlayback(false);
        }

        public final void onScrubStart() {
            restartPlayback(true);
        }

        public final void onSeekProgress(long position) {
            seekTo(position);
        }

        public final void onScrub(long position) {
            // Scrubbing always takes the deferred task path, with no immediate seek.
            seekPosition(position, true);
        }

        public final void onSeekStop(long position) {
            onSeekFinished(position);
        }

        public final void onSeekTo(long position) {
            seekInternal(position, false, true);
        }
    };

    /**
     * Hiding the switcher plays and reports the panel open; showing it pauses and reports it
     * closed. isFirstShown is true while not playing.
     */
    public SwitcherPanel.SwitcherHost playbackListener = new SwitcherPanel.SwitcherHost() {
        public final ProgressListener getEditor() {
            return MoviePlayerController.this.listener;
        }

        public final void onHide() {
            MoviePlayerController.this.play();
            if(MoviePlayerController.this.callback != null) {
                MoviePlayerController.this.callback.onPanelOpen();
            }
        }

        public final void onShow() {
            MoviePlayerController.this.pause();
            if(MoviePlayerController.this.callback != null) {
                MoviePlayerController.this.callback.onPanelClose();
            }
        }

        public final boolean isFirstShown() {
            return MoviePlayerController.this.started;
        }
    };

    /**
     * Replaces any task with a new one that first runs after 50 ms and then every 10 ms; does
     * nothing once release has nulled the timer.
     */
    private void startProgressTimer(boolean seek) {
        cancelProgressTimer();
        if (this.timer == null) {
            return;
        }
        progressTask = new ProgressTask(seek);
        this.timer.schedule(progressTask, 50L, 10L);
    }

    private void cancelProgressTimer() {
        if(progressTask != null) {
            progressTask.cancel();
            progressTask = null;
        }
    }

    /**
     * Makes the default switcher active, shows it and gives it the scrub listener.
     */
    final void switchToPreview() {
        activeSwitcher = defaultSwitcher;
        defaultSwitcher.switcher.setVisibility(View.VISIBLE);
        defaultSwitcher.switcher.setOnTouchListener(scrubTouchListener);
        defaultSwitcher.update();
    }

    /**
     * A null switcher restores the default; otherwise the given one becomes active and the default
     * is hidden if enabled.
     */
    public final void setTimeline(SwitcherController switcher) {
        if(switcher == null) {
            switchToPreview();
        }
        else {
            activeSwitcher = switcher;
            activeSwitcher.update();
            if(defaultSwitcher.enabled) {
                defaultSwitcher.switcher.setVisibility(View.GONE);
            }
        }

    }

    /**
     * For the controller's own three views the forwarder is stored as an override so their
     * listeners stay in place, keeping zoom routing on the container; any other view gets the
     * forwarder directly.
     */
    public final void setTouchTarget(View view) {
        if(view == movieView) {
            movieOverride = forwardTouchListener;
        }
        else if(view == container) {
            containerOverride = forwardTouchListener;
        }
        else if(view == movieFrame) {
            frameOverride = forwardTouchListener;
        }
        else {
            view.setOnTouchListener(forwardTouchListener);
        }
    }

    /**
     * Shows one still frame of a media file in the overlay image (the zoom views): the frame at
     * timeUs of a video, or the picture, turned by rotation as loadCut's listener reads it.
     * matchContainer gives the overlay the container's size.
     */
    final void showFrame(String path, boolean isPicture, int sourceType, long timeUs, int width, int height,
                         int rotation, boolean matchContainer) {
        // The cut is kept in this.cut so frameListener can apply its rotation and matchContainer
        // when the bitmap arrives.
        List<Long> timestamps = new ArrayList<>();
        timestamps.add(timeUs);
        Cut frame = new Cut(path, isPicture, sourceType, timestamps, width, height);
        frame.rotation = rotation;
        frame.matchContainer = matchContainer;
        this.cut = frame;
        loadCut(frame);
    }

    /**
     * Clears the overlay first so the previous frame is not shown while the new one loads; the
     * request asks the cache for the cut's size.
     */
    final void loadCut(Cut cut) {
        this.overlayImage.setImageDrawable(null);
        ThumbnailCache.loadAsync(new ThumbnailCache.ThumbnailRequest(cut.path, cut.isVideo, cut.sourceType, cut.timestamps, frameListener, true)
                .setSize(cut.width, cut.height));
    }

    /**
     * play() sets playing false while pause() and stopAt set it true, so resumeIfNeeded plays only
     * when it is false; pausePending and pendingResume hold a pause or resume asked for while no
     * player was ready.
     */
    private boolean playing = true;
    private volatile boolean pausePending = false;
    private volatile boolean pendingResume = false;
    /**
     * Starts the end check after 10 ms and then every 100 ms, unless one already runs or the timer
     * is gone; synchronized with stopEndTimer so at most one endTask exists.
     */
    private synchronized void startEndTimer() {
        if(this.timer == null || this.endTask != null) {

        }
        else {
            this.endTask = new EndCheckTask();
            this.timer.schedule(this.endTask, 10L, 100L);
        }
    }

    /**
     * Clearing endTask also makes a task already running, or its posted update, stop, since both
     * compare against this field.
     */
    private synchronized void stopEndTimer() {
        if(this.endTask != null) {
            this.endTask.cancel();
        }
        this.endTask = null;
    }

    /**
     * Pauses, caches the position and, with a ready player and a clip, reloads the clip there so
     * the shown frame matches. Without a ready player only the cache and flag change, and the next
     * onResume applies them.
     */
    private void stopAt(long position) {
        Log.d(TAG, "stopMovie & stay at " + position + " us");
        pause();
        this.currentPositionUs.set(position);
        if (!isPlayerReady()) {
            this.playing = true;
        } else if(this.currentClip != null) {
            this.player.load(this.currentClip, position);
        }
    }

    private long lastSeek = -1;
   /**
    * Applies the latest scrub position from the timer thread. The first tick after each new
    * position only sets hasTicked, so a position is sought one period later; zero positions and
    * repeats of its last seek are skipped.
    */
   private final class ProgressTask extends TimerTask {
        boolean hasTicked;
        private long lastSeek = -1;
        long position = -1;
        private boolean fastSeek = true;

       ProgressTask(boolean fastSeek) {
           this.fastSeek = fastSeek;
       }

        public final void run() {
            if(progressTask == this) {
                if(isPlayerReady() && hasTicked && position > 0 && position != lastSeek) {
                    // currentFrame is the inverse of fastSeek, given to the player's two-argument
                    // seek.
                    seekInternal(position, false, !fastSeek);
                    lastSeek = position;
                }
                hasTicked = true;
            }
        }
    }

    /**
     * Resets jump tracking and arms a progress task; if playing (started false), it pauses and
     * marks the playback for resuming when the seek finishes.
     */
    final void restartPlayback(boolean seek) {
        lastSeek = -1;
        startProgressTimer(seek);
        if(!this.started) {
            resumeAfterSeek = true;
            pause();
        }
    }
    // Jumps of at least 300 ms seek at once; smaller moves are left to the progress task.
    final void seekTo(long position) {
        // With no earlier seek, or a move under 300 000 us, it keeps a fast task and defers; from
        // 1 000 000 a move to 1 200 000 defers, while 1 500 000 seeks at once and switches to an
        // exact-frame task.
        if(lastSeek < 0 || Math.abs(position - lastSeek) < 300000L) {
            if(progressTask == null || !progressTask.fastSeek) {
                cancelProgressTimer();
                startProgressTimer(true);
            }
            seekPosition(position, true);
        }
        else {
            if(progressTask == null || progressTask.fastSeek) {
                cancelProgressTimer();
                startProgressTimer(false);
            }
            seekPosition(position, false);
        }
    }

    /**
     * Records the position for jump detection and hands it to the task, resetting hasTicked so it
     * waits a tick; with fastSeek false it also seeks immediately through the player's
     * one-argument seek.
     */
    final void seekPosition(long position, boolean fastSeek) {
        lastSeek = position;
        if(!fastSeek) {
            seekInternal(position, true, true);
        }
        if(progressTask != null) {
            progressTask.hasTicked = false;
            progressTask.position = position;
        }
    }

    /**
     * Stops the task and seeks exactly to the final position unless it lies before the start. If
     * playback ran when the seek began, it resumes, or at or past the end stays paused, refreshes
     * the switcher and closes the panel.
     */
    final void onSeekFinished(long position) {
        lastSeek = -1;
        cancelProgressTimer();
        long start = getStartPosition();
        long end = getEndPosition();
        if(position >= start) {
            seekInternal(position, false, true);
        }
        if(this.resumeAfterSeek) {
            if(getCurrentPosition() >= end) {
                pause();
                activeSwitcher.update();
                if(callback != null && started) {
                    callback.onPanelClose();
                }
            }
            else {
                play();
            }
            this.resumeAfterSeek = false;
        }
    }

    private boolean isPlayerReady() {
        return player != null && surfaceReady.get();
    }

    /**
     * Runs on the timer thread while playing: reads position and duration under the lock, then
     * stops at the trim start once the trim end is reached, or else posts a progress update to the
     * UI thread.
     */
    private final class EndCheckTask extends TimerTask {
        public final void run() {
            if(endTask != this) {
            }
            else {
                long position;
                long duration;
                synchronized (playerLock) {
                    if(!isPlayerReady()) {
                        return;
                    }
                    position = player.getCurrentPosition();
                    duration = player.getDuration();
                    currentPositionUs.set(position);

                }
                if (trimState.active && position >= trimState.endTime) {
                    if(endTask != null) {
                        // Cancelling first stops further checks; the UI runnable then rewinds,
                        // clicks the switcher's second view and reports as onCompletion does.
                        cancel();
                        App.runOnUiThread(new Runnable() {
                            public void run() {
                                stopAt(getStartPosition());
                                activeSwitcher.getSecondView().performClick();
                                if(callback != null) {
                                    callback.onPanelClose();
                                }
                                if(listener != null) {
                                    listener.onPlaybackUpdate(getStartPosition(), player != null ? player.getDuration() : getDuration());
                                }
                                if(listener != null) {
                                    listener.onTrackingStart();
                                }
                            }
                        });
                    }
                }
                else {
                    App.runOnUiThread(new Runnable() {
                        public void run() {
                            // Drops the update if the end timer was stopped after it was posted,
                            // e.g. by a pause.
                            if(endTask == null) {

                            }
                            else {
                                if (listener != null) {
                                    listener.onPlaybackUpdate(position, duration);
                                }
                            }
                        }
                    });
                }
            }
        }
    }



    /**
     * Updates the cached position even with no ready player, so a later onResume restarts there;
     * fastSeek picks the one-argument seek, else seek(pos, currentFrame).
     */
    final void seekInternal(long pos, boolean fastSeek, boolean currentFrame) {
        currentPositionUs.set(pos);
        synchronized (playerLock) {
            if(isPlayerReady()) {
                if (fastSeek) {
                    player.seek(pos);
                } else {
                    player.seek(pos, currentFrame);
                }
            }
        }
    }
    /**
     * Marks playback as not started and stops the end check, as after a pause.
     */
    private void resetPlaybackFlags() {
        started = true;
        stopEndTimer();
    }

    /**
     * Pauses, or defers the pause if no player is ready, before removing the movie view from the
     * container.
     */
    public final void detachView() {
        pauseIfPlaying();
        if(movieView.getParent() != null) {
            this.container.removeView(movieView);
        }
    }

    /**
     * Re-adds the movie view beneath the container's other children, then resumes if it was
     * playing, or defers that until a player is ready.
     */
    public final void attachView() {
        if(movieView.getParent() == null) {
            this.container.addView(movieView, 0);
        }
        resumeIfNeeded();
    }

    /**
     * After pause, playing takes the earlier value of started, so false means playback was
     * running; with no ready player the pause is deferred to onDestroy.
     */
    private synchronized void pauseIfPlaying() {
        if(isPlayerReady()) {
            boolean b = started;
            pause();
            playing = b;
            pausePending = false;
        }
        else {
            pausePending = true;
        }
    }

    private synchronized void resumeIfNeeded() {
        if(isPlayerReady()) {
            if(!playing) {
                play();
            }
            pendingResume = false;
        }
        else {
            pendingResume = true;
        }
    }

    /**
     * Called by surfaceListener when the texture is destroyed.
     */
    public final synchronized void onDestroy() {
        if(pausePending) {
            pauseIfPlaying();
        }
        releasePlayer();
    }

    /**
     * Keeps playing across stopAt, which overwrites it, so a pending resume sees the state saved
     * by pauseIfPlaying.
     */
    public final synchronized void onResume() {
        boolean b = playing;
        stopAt(currentPositionUs.get());
        playing = b;
        if(pendingResume) {
            resumeIfNeeded();
        }
    }

    /**
     * Does nothing without a ready player. Within 60 000 us of the end it rewinds to the start and
     * starts 100 ms later: with end 10 000 000, position 9 950 000 rewinds. new Handler() needs a
     * looper on the calling thread; readiness is rechecked when the runnable runs.
     */
    final void play() {
        playing = false;
        if (isPlayerReady()) {
            movieView.setKeepScreenOn(true);
            long start = getStartPosition();
            long end = getEndPosition();
            int delay = 0;
            if (getCurrentPosition() >= end -60000L) {
                seekInternal(start, false, true);
                delay = 100;
            }
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if(!isPlayerReady()) {

                    }
                    else {
                        player.play();
                        started = false;
                        // The switcher shows pause also when playback was not started by it.
                        activeSwitcher.update();
                        startEndTimer();
                    }
                }
            }, delay);
        }
    }

    /*package*/ final void pause() {
        // The player's position is cached before pausing so later reads and onResume restart
        // there; flags and the end timer reset even without a ready player.
        movieView.setKeepScreenOn(false);
        if (isPlayerReady()) {
            currentPositionUs.set(player.getCurrentPosition());
            player.pause();
        }
        started = true;
        playing = true;
        stopEndTimer();
    }

    // The cached position wins whenever it differs from the player's.
    final long getCurrentPosition() {
        // With no player the position read is 0, so any nonzero cached value is returned.
        long position = player == null?0:player.getCurrentPosition();
        if(position != currentPositionUs.get()) {
            return currentPositionUs.get();
        }
        return position;
    }

    /**
     * Same rule as getCurrentPosition: the duration cached by loadClip wins over the player's when
     * they differ.
     */
    final long getDuration() {
        long duration = player == null?0:player.getDuration();
        if(duration != durationUs.get()) {
            return durationUs.get();
        }
        return duration;
    }
}
