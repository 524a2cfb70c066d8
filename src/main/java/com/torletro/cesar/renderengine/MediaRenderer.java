package com.torletro.cesar.renderengine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.util.Log;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.torletro.cesar.glrender.GLRenderer;
import com.torletro.cesar.model.Cut;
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

import java.util.ArrayList;
import java.util.List;

/**
 * The media composition of the render engine: the cuts of the segment being rendered, each with
 * the texture that its frames arrive in: a video cut's Surface texture, or a still picture's
 * pixel texture. The textures are made and released on the GL renderer that draws them.
 */
public class MediaRenderer {
    private static final String TAG = MediaRenderer.class.getSimpleName();
    private static final String DRAWABLE_SCHEME = "drawable://";
    /** Side of the texture that a colour pattern fills. */
    private static final int COLOR_SIZE = 16;

    /**
     * The cuts of the composition; cut i is drawn from texture i.
     */
    public static final class Composition {
        public final List<Cut> cuts = new ArrayList<Cut>();
        public final List<FrameTexture> textures = new ArrayList<FrameTexture>();
    }

    public final Composition composition = new Composition();

    /**
     * Makes the composition hold the drawn cuts of the segment (video, image, colour pattern and
     * drawable cuts): a cut new to it gets its texture, a cut that the segment no longer holds
     * leaves it and its texture is released.
     */
    public final void addSegment(Segment segment, final GLRenderer renderer) {
        List<Cut> cuts = new ArrayList<Cut>();
        for (SegmentItem item : segment.items) {
            if (item instanceof SegmentCut && isDrawn(((SegmentCut) item).cut.getMediaItem())) {
                cuts.add(((SegmentCut) item).cut);
            }
        }
        synchronized (composition) {
            for (int i = composition.cuts.size() - 1; i >= 0; i--) {
                if (!cuts.contains(composition.cuts.get(i))) {
                    composition.cuts.remove(i);
                    final FrameTexture texture = composition.textures.remove(i);
                    if (texture == null) {
                        continue;
                    }
                    renderer.post(new Runnable() {
                        @Override
                        public void run() {
                            texture.release();
                        }
                    }, false);
                }
            }
            for (Cut cut : cuts) {
                if (!composition.cuts.contains(cut)) {
                    MediaItem2 media = cut.getMediaItem();
                    composition.cuts.add(cut);
                    composition.textures.add(media instanceof MediaVideo ? createTexture(renderer)
                            : createPictureTexture(renderer, media));
                }
            }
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
