package com.torletro.cesar.player;

import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.torletro.cesar.glrender.SurfaceRenderer;
import com.torletro.cesar.model.Movie;
import com.torletro.cesar.playback.PlaybackController;
import com.torletro.cesar.renderengine.RenderEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays a movie on a window, the editor's preview: a PlaybackController in its normal playback
 * mode, whose render engine draws on the surface given at the size given. Positions are in
 * microseconds. The listeners are told on the looper of the thread that made the player.
 */
public class MoviePlayer {
    private static final String TAG = MoviePlayer.class.getSimpleName();

    public interface PlayerListener {
        /** A load or a seek has landed: its frame is drawn. */
        void onReady();

        /** A frame of the playback is drawn. */
        void onProgress();

        void onBuffering();

        /** The playback reached the end of the movie and stopped there. */
        void onCompletion();

        /** The playback met an error. */
        void onStopped();
    }

    private final PlaybackController controller;
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<PlayerListener>();

    /**
     * @param portrait the movie stands upright; the surface the caller gives has its shape
     */
    public MoviePlayer(boolean portrait) {
        controller = new PlaybackController(App.getContext(), PlaybackController.PlaybackMode.PLAYBACK_NORMAL, false);
        controller.completionListener = new PlaybackController.CompletionCallback() {
            @Override
            public void onCompletion(Movie movie) {
                for (PlayerListener listener : listeners) {
                    listener.onReady();
                }
            }
        };
        controller.statusListener = new PlaybackController.StatusCallback() {
            @Override
            public void onStatus(Movie movie) {
                for (PlayerListener listener : listeners) {
                    listener.onProgress();
                }
            }
        };
        controller.endListener = new PlaybackController.EndCallback() {
            @Override
            public void onEnd(Movie movie) {
                for (PlayerListener listener : listeners) {
                    listener.onCompletion();
                }
            }
        };
        controller.errorListener = new PlaybackController.ErrorCallback() {
            @Override
            public void onError(Movie movie) {
                for (PlayerListener listener : listeners) {
                    listener.onStopped();
                }
            }
        };
    }

    public void addListener(PlayerListener listener) {
        listeners.add(listener);
    }

    public void setSurface(SurfaceTexture texture, Surface surface) {
        controller.renderEngine.setRenderer(new SurfaceRenderer(texture, surface, TAG));
    }

    public void setSize(int width, int height) {
        controller.renderEngine.setSize(width, height);
    }

    /**
     * The movie stays paused at the position.
     */
    public void load(Movie movie, long positionUs) {
        controller.loadTracks(movie);
        synchronized (controller.lock) {
            controller.renderEngine.load(movie, controller.videoTracks, controller.audioTracks);
        }
        controller.renderEngine.start();
        controller.seek(positionUs, true);
    }

    public void play() {
        controller.play();
    }

    public void pause() {
        controller.renderEngine.setStatus(RenderEngine.RenderStatus.RENDER_STATUS_PAUSE, 0, false);
    }

    /** A fast seek: to the sync frame near the position. */
    public void seek(long positionUs) {
        controller.seek(positionUs, false);
    }

    public void seek(long positionUs, boolean exactFrame) {
        controller.seek(positionUs, exactFrame);
    }

    public long getCurrentPosition() {
        return controller.renderEngine.getPosition();
    }

    public long getDuration() {
        return controller.renderEngine.getDuration();
    }

    public void release() {
        controller.release();
        controller.renderEngine.dispose();
    }
}
