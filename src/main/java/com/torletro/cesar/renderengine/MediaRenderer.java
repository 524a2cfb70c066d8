package com.torletro.cesar.renderengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.torletro.cesar.frame.FrameRequest;
import com.torletro.cesar.glrender.GLRenderer;
import com.torletro.cesar.media.FrameSource;
import com.torletro.cesar.media.MediaSample;
import com.torletro.cesar.media.SampleSink;
import com.torletro.cesar.media.SampleSourceFactory;
import com.torletro.cesar.media.SampleSourceFactory.SampleType;
import com.torletro.cesar.media.TrackFrameDecoder;
import com.torletro.cesar.model.Cut;
import com.torletro.cesar.model.MediaAudio;
import com.torletro.cesar.model.MediaColorPattern;
import com.torletro.cesar.model.MediaDrawable;
import com.torletro.cesar.model.MediaImage;
import com.torletro.cesar.model.MediaItem2;
import com.torletro.cesar.model.MediaVideo;
import com.torletro.cesar.model.Segment;
import com.torletro.cesar.model.SegmentCut;
import com.torletro.cesar.model.SegmentItem;
import com.torletro.cesar.param.FrameTexture;
import com.torletro.cesar.param.PixelFrameTexture;
import com.torletro.cesar.render.FrameListener;
import com.torletro.cesar.source.DataSource;
import com.torletro.cesar.source.DecoderSource;
import com.torletro.cesar.source.PictureSource;
import com.torletro.cesar.timeline.TimelineUtils;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The media composition of the render engine: the cuts of the segment being rendered, each with
 * the source of its samples (a decoder of its video or sound track) and the texture that its
 * frames arrive in: a video cut's Surface texture, or a still picture's pixel texture. The
 * textures are made and released on the GL renderer that draws them; the engine asks the decoders
 * of composition.sources for their frames and samples, which reach the sample listeners.
 */
public class MediaRenderer {
    private static final String TAG = MediaRenderer.class.getSimpleName();
    private static final String DRAWABLE_SCHEME = "drawable://";
    /** Side of the texture that a colour pattern fills. */
    private static final int COLOR_SIZE = 16;

    /**
     * The cuts of the composition; cut i is read from source i (a decoder for a video or sound
     * cut, the pictures of an animated one, null for a still picture) and drawn from texture i (null for a sound cut).
     */
    public static final class Composition {
        public final List<Cut> cuts = new ArrayList<Cut>();
        public final List<DataSource> sources = new ArrayList<DataSource>();
        public final List<FrameTexture> textures = new ArrayList<FrameTexture>();
    }

    /**
     * Told of what the decoders of the composition's cuts write: each listener in turn until one
     * returns true (consumed).
     */
    public interface SampleListener {
        boolean onSample(Cut cut, FrameTexture texture, MediaSample sample);

        boolean onFormatChanged(Cut cut, FrameTexture texture, MediaFormat format);

        boolean onTrackEnd(Cut cut);
    }

    /**
     * How the opening of a segment's sources went.
     */
    public enum SegmentStatus {
        /** A source could not be opened; its cut stays in the composition without it, or not ready. */
        SOURCE_ERROR,
    }

    /**
     * Told once the sources of a segment are open: onStatus when one failed, else onComplete.
     */
    public interface SegmentCallback {
        void onStatus(SegmentStatus status);

        void onComplete();
    }

    public final Composition composition = new Composition();

    private final boolean previewMode;
    /** The segment of the last addSegment. */
    private volatile Segment current;
    private final List<SampleListener> listeners = new CopyOnWriteArrayList<SampleListener>();
    /** The renderer the textures were made on, where they are released. */
    private GLRenderer textureRenderer;
    /** Set by openSource when the cut's track is a silence rather than an error. */
    private boolean silentSource;

    /**
     * @param previewMode the decoders are opened for preview playback rather than for production
     */
    public MediaRenderer(boolean previewMode) {
        this.previewMode = previewMode;
    }

    public final void addSampleListener(SampleListener listener) {
        listeners.add(listener);
    }

    public final void removeSampleListener(SampleListener listener) {
        listeners.remove(listener);
    }

    /**
     * Makes the segment the current one: see compose.
     */
    public final void addSegment(Segment segment, GLRenderer renderer) {
        current = segment;
        compose(segment, renderer);
    }

    /**
     * Tells the callback, from a thread of its own (the caller waits for it holding the lock that
     * it is notified on), once the segment's sources are open. A segment that another one has
     * replaced as the current one since (the AudioRenderer hands its previous segment back once
     * the next one plays) keeps its cuts closed and is only reported on.
     */
    public final void addSegmentWithCallback(final Segment segment, final GLRenderer renderer, final SegmentCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (current != null && segment != current || compose(segment, renderer)) {
                    callback.onComplete();
                } else {
                    callback.onStatus(SegmentStatus.SOURCE_ERROR);
                }
            }
        }, TAG).start();
    }

    /**
     * Makes the composition hold the cuts of the segment: a cut new to it gets its source and,
     * when a renderer is given, its texture (video, image, colour pattern and drawable cuts); a
     * cut that the segment no longer holds leaves it, its decoder and texture released. The
     * textures are made and released through the renderer's task queue, so this is not called
     * on the renderer's own thread.
     *
     * @return false when a source could not be opened
     */
    private boolean compose(Segment segment, GLRenderer renderer) {
        List<Cut> cuts = new ArrayList<Cut>();
        for (SegmentItem item : segment.items) {
            if (item instanceof SegmentCut) {
                MediaItem2 media = ((SegmentCut) item).cut.getMediaItem();
                if (media instanceof MediaAudio || (renderer != null && isDrawn(media))) {
                    cuts.add(((SegmentCut) item).cut);
                }
            }
        }
        boolean failed = false;
        synchronized (composition) {
            for (int i = composition.cuts.size() - 1; i >= 0; i--) {
                if (!cuts.contains(composition.cuts.get(i))) {
                    close(i);
                }
            }
            if (renderer != null) {
                textureRenderer = renderer;
            }
            for (Cut cut : cuts) {
                if (!composition.cuts.contains(cut)) {
                    MediaItem2 media = cut.getMediaItem();
                    FrameTexture texture = null;
                    if (media instanceof MediaVideo) {
                        texture = createTexture(renderer);
                        if (!previewMode) {
                            texture.enableWaitForFrame();
                        }
                    } else if (!(media instanceof MediaAudio)) {
                        texture = createPictureTexture(renderer, media);
                    }
                    DataSource source = null;
                    if (media instanceof MediaVideo || media instanceof MediaAudio) {
                        silentSource = false;
                        source = openSource(cut, texture);
                        failed |= !silentSource && (source == null || !source.isReady());
                    } else if (media instanceof MediaImage && ((MediaImage) media).count > 1 && texture != null) {
                        source = openPictures((MediaImage) media, (PixelFrameTexture) texture);
                    }
                    composition.cuts.add(cut);
                    composition.sources.add(source);
                    composition.textures.add(texture);
                }
            }
        }
        return !failed;
    }

    /**
     * Starts a decoder of the cut's track from its in-time to its out-time, into the cut's
     * texture for a video. A decoder that cannot start is reported (its file missing, or not
     * decodable) and left not ready.
     */
    private DecoderSource openSource(Cut cut, FrameTexture texture) {
        SampleType type = cut.getMediaItem() instanceof MediaAudio ? SampleType.AUDIO : SampleType.VIDEO;
        double speed = cut.getTiming() != null ? cut.getTiming().speed : 1.0;
        DecoderSource source = null;
        try {
            source = new DecoderSource(new TrackFrameDecoder(cut.getMediaItem().getPath(), cut.getInTime(),
                    cut.getOutTime(), type, previewMode, speed));
            source.start(new CutSink(cut, texture), new AtomicBoolean(false));
        } catch (IOException | RuntimeException e) {
            String path = cut.getMediaItem().getPath();
            boolean found = path != null && new File(path).exists();
            // The sound of a video that has none is silence, not an error.
            if (found && type == SampleType.AUDIO && e instanceof InvalidParameterException) {
                silentSource = true;
                return source;
            }
            RenderErrorReporter.RenderError error = RenderErrorReporter.createError(found
                            ? RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_UNSUPPORTED
                            : RenderErrorReporter.RenderErrorCode.MEDIA_NOT_FOUND,
                    RenderErrorReporter.ErrorContext.EXTRA_NONE, path, e);
            error.mediaInfo = path;
            RenderErrorReporter.report(error);
        }
        return source;
    }

    /**
     * An animated image's frames in turn, each uploaded into the cut's texture as it is shown.
     */
    private PictureSource openPictures(MediaImage image, final PixelFrameTexture texture) {
        List<String> paths = new ArrayList<String>();
        for (int i = 0; i < image.count; i++) {
            paths.add(image.getPathAt(i));
        }
        FrameSource frames = SampleSourceFactory.create(paths, FrameTexture.queryMaxTextureSize(), image.duration / 1000L);
        frames.setListener(new FrameListener() {
            @Override
            public void onFrame(final Bitmap bitmap, final int width, final int height) {
                textureRenderer.post(new Runnable() {
                    @Override
                    public void run() {
                        texture.setLayout(width, height, width, height, new RectF(0f, 0f, 1f, 1f));
                        texture.storeBitmap(bitmap);
                        texture.updatePixelData();
                    }
                }, false);
            }
        });
        return new PictureSource(frames);
    }

    /**
     * Releases the decoder and the texture of cut i and removes it from the composition.
     */
    private void close(int index) {
        composition.cuts.remove(index);
        DataSource source = composition.sources.remove(index);
        final FrameTexture texture = composition.textures.remove(index);
        if (source instanceof DecoderSource) {
            ((DecoderSource) source).decoder.release();
        } else if (source instanceof PictureSource) {
            ((PictureSource) source).frames.release();
        }
        if (texture != null) {
            // Not waited for: a renderer that has ended takes its GL context, and the texture
            // with it.
            textureRenderer.post(new Runnable() {
                @Override
                public void run() {
                    texture.release();
                }
            }, true);
        }
    }

    /**
     * Closes every cut of the composition.
     */
    public final void stop() {
        synchronized (composition) {
            for (int i = composition.cuts.size() - 1; i >= 0; i--) {
                close(i);
            }
        }
    }

    /**
     * Where a cut's decoder writes: a video into its texture's Surface, the texture taking the
     * frame size; samples, formats and the end of the track go to the listeners.
     */
    private final class CutSink implements SampleSink {
        private Cut cut;
        private final FrameTexture texture;

        CutSink(Cut cut, FrameTexture texture) {
            this.cut = cut;
            this.texture = texture;
        }

        @Override
        public void start() {
        }

        @Override
        public void setFormat(MediaFormat format) {
            if (texture != null && format.containsKey(MediaFormat.KEY_WIDTH)) {
                int width = format.getInteger(MediaFormat.KEY_WIDTH);
                int height = format.getInteger(MediaFormat.KEY_HEIGHT);
                texture.setLayout(width, height, width, height, new RectF(0f, 0f, 1f, 1f));
            }
            for (SampleListener listener : listeners) {
                if (listener.onFormatChanged(cut, texture, format)) {
                    break;
                }
            }
        }

        @Override
        public Surface getSurface() {
            return texture != null ? texture.getSurface() : null;
        }

        @Override
        public void writeSample(MediaSample sample) {
            for (SampleListener listener : listeners) {
                if (listener.onSample(cut, texture, sample)) {
                    break;
                }
            }
            if (sample.isEndOfStream()) {
                for (SampleListener listener : listeners) {
                    if (listener.onTrackEnd(cut)) {
                        break;
                    }
                }
            }
        }

        /**
         * The decoder calls it after each frame it renders into the Surface; the texture takes
         * the frame in itself when the frame arrives. A production waits for it to arrive, so
         * that the frame drawn next holds it.
         */
        @Override
        public void stop() {
            if (!previewMode && texture != null) {
                texture.awaitTextureUpdated();
            }
        }

        @Override
        public void setListener(Cut listener) {
            cut = listener;
        }

        @Override
        public Cut getListener() {
            return cut;
        }
    }

    private static boolean isDrawn(MediaItem2 media) {
        return media instanceof MediaVideo || media instanceof MediaImage
                || media instanceof MediaColorPattern || media instanceof MediaDrawable;
    }

    /**
     * The texture needs the renderer's GL context, so it is made on its thread. It is the single
     * input of its cut's effect chain, which samples it as u_texture0.
     */
    private static FrameTexture createTexture(GLRenderer renderer) {
        final FrameTexture[] texture = new FrameTexture[1];
        renderer.post(new Runnable() {
            @Override
            public void run() {
                texture[0] = new FrameTexture(null);
                texture[0].setName("u_texture0");
            }
        }, false);
        renderer.setupTexture(texture[0]);
        return texture[0];
    }

    /**
     * A still picture (a photo, a drawable, a colour pattern) is uploaded once into a pixel
     * texture of its size, on the renderer's thread; a photo larger than the texture size limit is
     * decoded at a half, a quarter, ... of its size. Null when the picture cannot be read.
     */
    private static FrameTexture createPictureTexture(GLRenderer renderer, final MediaItem2 media) {
        final FrameTexture[] texture = new FrameTexture[1];
        renderer.post(new Runnable() {
            @Override
            public void run() {
                Bitmap picture = loadPicture(media, FrameTexture.queryMaxTextureSize());
                if (picture == null) {
                    Log.e(TAG, "createPictureTexture: cannot read " + media);
                    return;
                }
                PixelFrameTexture pixels = new PixelFrameTexture();
                pixels.setName("u_texture0");
                pixels.setLayout(picture.getWidth(), picture.getHeight(), picture.getWidth(), picture.getHeight(),
                        new RectF(0f, 0f, 1f, 1f));
                pixels.storeBitmap(picture);
                pixels.updatePixelData();
                texture[0] = pixels;
            }
        }, false);
        return texture[0];
    }

    private static Bitmap loadPicture(MediaItem2 media, int maxSize) {
        if (media instanceof MediaColorPattern) {
            Bitmap bitmap = Bitmap.createBitmap(COLOR_SIZE, COLOR_SIZE, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(((MediaColorPattern) media).color.value);
            return bitmap;
        }
        String path = media.getPath();
        if (path == null) {
            return null;
        }
        if (path.startsWith(DRAWABLE_SCHEME)) {
            Context context = App.getContext();
            int id = context.getResources().getIdentifier(path.substring(DRAWABLE_SCHEME.length()), "drawable",
                    context.getPackageName());
            return id == 0 ? null : BitmapFactory.decodeResource(context.getResources(), id);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        // A size limit of 0 (none reported) leaves the picture whole.
        while (maxSize > 0 && Math.max(options.outWidth, options.outHeight) / options.inSampleSize > maxSize) {
            options.inSampleSize *= 2;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Asks the source of each cut for its frame at the timeline time: a video's decoder for the
     * frame that it shows from then for durationUs, or the sync frame nearest to it when keyFrame
     * is set (a fast seek), an animated image for its picture. A decoder that fails is reported.
     */
    public final void requestFrames(long timeUs, long durationUs, boolean keyFrame) {
        List<Cut> cuts;
        List<DataSource> sources;
        synchronized (composition) {
            cuts = new ArrayList<Cut>(composition.cuts);
            sources = new ArrayList<DataSource>(composition.sources);
        }
        for (int i = 0; i < cuts.size(); i++) {
            Cut cut = cuts.get(i);
            long sourceUs = TimelineUtils.toContinuousTime(cut, timeUs, false, true, true);
            if (sources.get(i) instanceof PictureSource) {
                ((PictureSource) sources.get(i)).frames.requestFrame(sourceUs);
                continue;
            }
            if (!(sources.get(i) instanceof DecoderSource) || !sources.get(i).isReady()
                    || !(cut.getMediaItem() instanceof MediaVideo)) {
                continue;
            }
            try {
                ((DecoderSource) sources.get(i)).decoder.requestFrame(
                        FrameRequest.create(sourceUs, sourceUs + durationUs, keyFrame, true));
            } catch (IOException e) {
                RenderErrorReporter.RenderError error = RenderErrorReporter.createError(
                        RenderErrorReporter.RenderErrorCode.MEDIA_ERROR_UNSUPPORTED,
                        RenderErrorReporter.ErrorContext.EXTRA_NONE, e.getMessage(), e);
                error.mediaInfo = cut.getMediaItem().getPath();
                RenderErrorReporter.report(error);
            }
        }
    }

    public final boolean hasCut(Cut cut) {
        return indexOfCut(cut) != -1;
    }

    public final int indexOfCut(Cut cut) {
        synchronized (composition) {
            return composition.cuts.indexOf(cut);
        }
    }

    /**
     * @return the texture of the cut, or null when the composition does not hold it.
     */
    public final FrameTexture obtainTexture(Cut cut) {
        synchronized (composition) {
            int index = composition.cuts.indexOf(cut);
            return index < 0 ? null : composition.textures.get(index);
        }
    }
}
