package com.pribelio.videoslideshow.musicvideomaker.page.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Fragment;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.page.storyboard.TimelineClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.widget.MovieView;
import com.torletro.cesar.player.MoviePlayer;

/**
 * Plays a movie on a MovieView through the engine's MoviePlayer, in one of two modes.
 *
 * Picker preview ("Preview_MediaItem"): the picked video opens full screen; the host takes it to
 * a corner window above the storyboard ("Anchor_Height"), from where a tap or an upward fling
 * expands it again and a sideways fling sends it away. The host implements
 * PreviewFullScreenListener and PreviewBackListener.
 *
 * Full-screen player ("Full_Screen_Player"): plays the project the host (a PlayerFragmentListener)
 * hands over, full screen only; its back button closes the preview.
 *
 * In full screen a tap on the movie plays or pauses it and the bar below seeks.
 */
public class MediaPreviewFragment extends Fragment {
    private static final long ANIMATION_DURATION_MS = 400L;

    public enum PreviewState {
        VANISH,
        CORNER,
        CORNERING,
        FULL_SCREEN,
        BACKING_TO_FULL_SCREEN,
        VANISHING,
    }

    public enum PreviewTarget {
        CORNER,
        FULL_SCREEN,
    }

    public interface PreviewBackListener {
        void onPreviewBackPressed();
    }

    public interface PreviewFullScreenListener {
        void onPreviewEnterFullScreen();

        void onPreviewExitFullScreen();

        void onPreviewClosed();
    }

    /**
     * The host of the full-screen player: it hands over the project to play and closes the preview.
     */
    public interface PlayerFragmentListener {
        void hidePreview();

        ProjectEditor getPreviewResult();
    }

    public PreviewState state = PreviewState.VANISH;
    /** The window that moves between the corner and the full screen. */
    public View previewView;
    public MovieView playerView;
    public final Rect fullScreenBounds = new Rect();
    public final Rect cornerBounds = new Rect();
    public Animation animation;
    public boolean animationEnabled = true;

    private PreviewTarget target = PreviewTarget.FULL_SCREEN;
    private View rootView;
    private View backButton;
    private SeekBar seekBar;
    private boolean fullScreenPlayer;
    private int anchorHeight;
    private MediaItem mediaItem;
    private ProjectEditor project;

    private MoviePlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int surfaceWidth, surfaceHeight;
    private boolean playing = false;
    private boolean playWhenReady = true;

    public MediaPreviewFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        fullScreenPlayer = args.getBoolean("Full_Screen_Player", false);
        anchorHeight = args.getInt("Anchor_Height", 0);
        mediaItem = args.getParcelable("Preview_MediaItem");
        animationEnabled = Settings.Global.getFloat(inflater.getContext().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) > 0f;

        rootView = inflater.inflate(R.layout.fragment_media_preview, container, false);
        previewView = rootView.findViewById(R.id.mediaPreviewWindow);
        playerView = (MovieView) rootView.findViewById(R.id.mediaPreviewMovie);
        backButton = rootView.findViewById(R.id.mediaPreviewBack);
        seekBar = (SeekBar) rootView.findViewById(R.id.mediaPreviewSeekBar);

        playerView.getTextureView().setSurfaceTextureListener(surfaceListener);
        playerView.setOnTouchListener(playPauseListener);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity host = getActivity();
                if (fullScreenPlayer && host instanceof PlayerFragmentListener) {
                    ((PlayerFragmentListener) host).hidePreview();
                } else if (host instanceof PreviewBackListener) {
                    ((PreviewBackListener) host).onPreviewBackPressed();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(seekListener);
        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    measureBounds();
                    // A window moving on its own keeps its animation's bounds.
                    if (animation == null || animation.hasEnded()) {
                        applyBounds(target == PreviewTarget.CORNER ? cornerBounds : fullScreenBounds);
                    }
                }
            }
        });

        project = fullScreenPlayer ? hostProject() : projectOf(mediaItem);
        updateAspect();
        enterFullScreen();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (player != null && playing) {
            player.pause();
            playing = false;
        }
    }

    @Override
    public void onDestroyView() {
        releasePlayer();
        super.onDestroyView();
    }

    /**
     * Plays another item in place of the current one, from its start.
     */
    public void setMediaItem(MediaItem item) {
        mediaItem = item;
        project = projectOf(item);
        updateAspect();
        measureBounds();
        playWhenReady = true;
        loadMovie();
    }

    /**
     * Takes the corner window back to full screen.
     */
    public void expand() {
        if (state != PreviewState.CORNER && state != PreviewState.CORNERING) {
            return;
        }
        if (animation != null) {
            animation.setAnimationListener(null);
            previewView.clearAnimation();
        }
        setTarget(PreviewTarget.FULL_SCREEN);
        setTouchListener(false, null);
        if (!animationEnabled) {
            enterFullScreen();
            return;
        }
        state = PreviewState.BACKING_TO_FULL_SCREEN;
        animation = new PreviewAnimation(previewView, currentBounds(), fullScreenBounds);
        animation.setDuration(ANIMATION_DURATION_MS);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                enterFullScreen();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        previewView.startAnimation(animation);
    }

    /**
     * Where the window goes when the screen is laid out again.
     */
    public void setTarget(PreviewTarget target) {
        this.target = target;
    }

    /**
     * Hands the window's touches to listener (the host's gestures in the corner) while enabled;
     * disabled, they play and pause the movie.
     */
    public void setTouchListener(boolean enabled, View.OnTouchListener listener) {
        previewView.setOnTouchListener(enabled ? listener : null);
        playerView.setOnTouchListener(enabled ? listener : playPauseListener);
    }

    /**
     * The view's bounds in screen coordinates.
     */
    public static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    //////////////////////////////////////////////////////////////////////////////////

    /**
     * Animates the window from one set of bounds (relative to the preview's frame) to another.
     */
    public class PreviewAnimation extends Animation {
        private final View view;
        private final Rect from;
        private final Rect to;
        private final Rect bounds = new Rect();

        public PreviewAnimation(View view, Rect from, Rect to) {
            this.view = view;
            this.from = new Rect(from);
            this.to = new Rect(to);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            bounds.set(Math.round(from.left + (to.left - from.left) * interpolatedTime),
                    Math.round(from.top + (to.top - from.top) * interpolatedTime),
                    Math.round(from.right + (to.right - from.right) * interpolatedTime),
                    Math.round(from.bottom + (to.bottom - from.bottom) * interpolatedTime));
            setBounds(view, bounds);
        }
    }

    /**
     * Ends the preview when the host's fling-away animation ends.
     */
    public static class HideAnimatorListener extends AnimatorListenerAdapter {
        private final MediaPreviewFragment fragment;

        public HideAnimatorListener(MediaPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            fragment.state = PreviewState.VANISHING;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            fragment.state = PreviewState.VANISH;
            fragment.releasePlayer();
            Activity host = fragment.getActivity();
            if (host instanceof PreviewFullScreenListener) {
                ((PreviewFullScreenListener) host).onPreviewClosed();
            }
        }
    }

    /**
     * Settles the window in the corner when the host's full-screen-to-corner animation ends.
     */
    public static class FullScreenExitListener implements Animation.AnimationListener {
        private final MediaPreviewFragment fragment;

        public FullScreenExitListener(MediaPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            fragment.state = PreviewState.CORNERING;
            fragment.showControls(false);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            fragment.state = PreviewState.CORNER;
            fragment.applyBounds(fragment.cornerBounds);
            Activity host = fragment.getActivity();
            if (host instanceof PreviewFullScreenListener) {
                ((PreviewFullScreenListener) host).onPreviewExitFullScreen();
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    //////////////////////////////////////////////////////////////////////////////////

    private void enterFullScreen() {
        state = PreviewState.FULL_SCREEN;
        setTarget(PreviewTarget.FULL_SCREEN);
        applyBounds(fullScreenBounds);
        showControls(true);
        playerView.setKeepScreenOn(true);
        Activity host = getActivity();
        if (host instanceof PreviewFullScreenListener) {
            ((PreviewFullScreenListener) host).onPreviewEnterFullScreen();
        }
    }

    private void showControls(boolean shown) {
        backButton.setVisibility(shown ? View.VISIBLE : View.GONE);
        seekBar.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private ProjectEditor hostProject() {
        Activity host = getActivity();
        return host instanceof PlayerFragmentListener ? ((PlayerFragmentListener) host).getPreviewResult() : null;
    }

    /**
     * A one-clip project of the item, standing as the item stands.
     */
    private static ProjectEditor projectOf(MediaItem item) {
        if (item == null) {
            return null;
        }
        ProjectEditor editor = new ProjectEditor();
        TimelineClip clip = TimelineClip.create(item, item.isLandscape());
        editor.insertClip(0, 0, clip.entry);
        editor.setAspectRatio(clip.entry.isRotatedSideways() ? 2 : 0);
        return editor;
    }

    // A wide-aspect project stands upright (9:16).
    private boolean isPortrait() {
        return project != null && project.isWideAspect();
    }

    private void updateAspect() {
        playerView.setDisplayAspectRatio(isPortrait() ? 9.0 / 16.0 : 16.0 / 9.0);
    }

    /**
     * The full screen is the whole frame; the corner window takes two fifths of its width (or a
     * third of its height when upright) at the bottom right, above the anchor.
     */
    private void measureBounds() {
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        fullScreenBounds.set(0, 0, width, height);
        double aspect = isPortrait() ? 9.0 / 16.0 : 16.0 / 9.0;
        int cornerWidth = width * 2 / 5;
        int cornerHeight = (int) Math.round(cornerWidth / aspect);
        if (cornerHeight > height / 3) {
            cornerHeight = height / 3;
            cornerWidth = (int) Math.round(cornerHeight * aspect);
        }
        int margin = Math.round(16 * getResources().getDisplayMetrics().density);
        int bottom = Math.max(cornerHeight, height - anchorHeight - margin);
        cornerBounds.set(width - margin - cornerWidth, bottom - cornerHeight, width - margin, bottom);
    }

    private Rect currentBounds() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
        int width = params.width >= 0 ? params.width : rootView.getWidth();
        int height = params.height >= 0 ? params.height : rootView.getHeight();
        return new Rect(params.leftMargin, params.topMargin, params.leftMargin + width, params.topMargin + height);
    }

    private void applyBounds(Rect bounds) {
        if (bounds.isEmpty()) {
            // Not laid out yet: the window fills the frame until it is.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) previewView.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.leftMargin = 0;
            params.topMargin = 0;
            previewView.requestLayout();
            return;
        }
        setBounds(previewView, bounds);
    }

    private static void setBounds(View view, Rect bounds) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.gravity = Gravity.TOP | Gravity.START;
        params.leftMargin = bounds.left;
        params.topMargin = bounds.top;
        params.width = bounds.width();
        params.height = bounds.height();
        view.requestLayout();
    }

    //////////////////////////////////////////////////////////////////////////////////

    private void loadMovie() {
        if (player == null || project == null) {
            return;
        }
        playing = false;
        player.load(project.buildMainTimeline(), 0L);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        playing = false;
    }

    private void togglePlayback() {
        if (player == null) {
            return;
        }
        if (playing) {
            player.pause();
            playing = false;
        } else {
            // A movie played to its end starts again.
            if (player.getCurrentPosition() >= player.getDuration()) {
                player.seek(0L, true);
            }
            player.play();
            playing = true;
        }
    }

    private final View.OnTouchListener playPauseListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP && state == PreviewState.FULL_SCREEN) {
                togglePlayback();
            }
            return true;
        }
    };

    private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (fromUser && player != null) {
                player.seek(player.getDuration() * progress / bar.getMax());
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    };

    private final MoviePlayer.PlayerListener playerListener = new MoviePlayer.PlayerListener() {
        @Override
        public void onReady() {
            if (playWhenReady && player != null) {
                playWhenReady = false;
                player.play();
                playing = true;
            }
        }

        @Override
        public void onProgress() {
            if (player != null && player.getDuration() > 0) {
                seekBar.setProgress((int) (seekBar.getMax() * player.getCurrentPosition() / player.getDuration()));
            }
        }

        @Override
        public void onBuffering() {
        }

        @Override
        public void onCompletion() {
            playing = false;
            seekBar.setProgress(seekBar.getMax());
        }

        @Override
        public void onStopped() {
            playing = false;
        }
    };

    private final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
            surfaceTexture = texture;
            surface = new Surface(texture);
            surfaceWidth = width;
            surfaceHeight = height;
            releasePlayer();
            player = new MoviePlayer(isPortrait());
            player.addListener(playerListener);
            player.setSurface(surfaceTexture, surface);
            player.setSize(surfaceWidth, surfaceHeight);
            loadMovie();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            surfaceWidth = width;
            surfaceHeight = height;
            if (player != null) {
                player.setSize(width, height);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
            releasePlayer();
            if (surface != null) {
                surface.release();
                surface = null;
            }
            surfaceTexture = null;
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture texture) {
        }
    };
}
