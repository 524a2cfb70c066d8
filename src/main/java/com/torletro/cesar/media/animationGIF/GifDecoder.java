package com.torletro.cesar.media.animationGIF;

import android.graphics.Bitmap;

import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Decodes the frames of a GIF file through Glide's GIF decoder. A handle from nativeInit names one
 * open file; GifFrameSource fills the public fields from the native* calls.
 */
public class GifDecoder {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, com.bumptech.glide.gifdecoder.GifDecoder> decoders = new HashMap<>();

    public String path;
    public long handle;
    public int width;
    public int height;
    public int originalWidth;
    public int originalHeight;
    public int frameCount;
    public int loopCount;
    public Bitmap[] frames;
    public int[] delays;

    private static final com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider bitmapProvider =
            new com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider() {
                @Override
                public Bitmap obtain(int width, int height, Bitmap.Config config) {
                    return Bitmap.createBitmap(width, height, config);
                }

                @Override
                public void release(Bitmap bitmap) {
                }
            };

    public long nativeInit() {
        return nextHandle.getAndIncrement();
    }

    /** Reads and parses the file; false when it is missing or not a GIF. */
    public boolean nativeLoad(long handle, String path) {
        byte[] data;
        try {
            data = Files.readAllBytes(new File(path).toPath());
        } catch (IOException | RuntimeException e) {
            return false;
        }
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        if (header.getStatus() != com.bumptech.glide.gifdecoder.GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            return false;
        }
        com.bumptech.glide.gifdecoder.GifDecoder decoder = new com.bumptech.glide.gifdecoder.GifDecoder(bitmapProvider);
        decoder.setData(header, data);
        synchronized (decoders) {
            decoders.put(handle, decoder);
        }
        return true;
    }

    public void nativeClose(long handle) {
        com.bumptech.glide.gifdecoder.GifDecoder decoder;
        synchronized (decoders) {
            decoder = decoders.remove(handle);
        }
        if (decoder != null) {
            decoder.clear();
        }
    }

    public int nativeGetWidth(long handle) {
        return decoder(handle).getWidth();
    }

    public int nativeGetHeight(long handle) {
        return decoder(handle).getHeight();
    }

    public int nativeGetFrameCount(long handle) {
        return decoder(handle).getFrameCount();
    }

    public int nativeGetLoopCount(long handle) {
        return decoder(handle).getLoopCount();
    }

    /** Delay of frame index in ms. */
    public int nativeGetDelay(long handle, int index) {
        return decoder(handle).getDelay(index);
    }

    /**
     * Frame index as shown. GIF frames build on the ones before them, so the decoder runs on from
     * its current frame, or from the first one for an earlier frame.
     */
    public Bitmap nativeGetFrame(long handle, int index) {
        com.bumptech.glide.gifdecoder.GifDecoder decoder = decoder(handle);
        synchronized (decoder) {
            if (decoder.getCurrentFrameIndex() >= index) {
                decoder.resetFrameIndex();
            }
            Bitmap frame = null;
            while (decoder.getCurrentFrameIndex() < index) {
                decoder.advance();
                frame = decoder.getNextFrame();
            }
            return frame;
        }
    }

    private static com.bumptech.glide.gifdecoder.GifDecoder decoder(long handle) {
        synchronized (decoders) {
            com.bumptech.glide.gifdecoder.GifDecoder decoder = decoders.get(handle);
            if (decoder == null) {
                throw new IllegalStateException("No GIF loaded for handle " + handle);
            }
            return decoder;
        }
    }
}
