/*
 * Loads bitmaps for a file at a list of timestamps and hands them to a ThumbnailListener. It is
 * backed by an in-memory LruCache and a disk cache of saved bitmaps. loadAsync first replays, on
 * the calling thread, the leading run of frames already on disk. It then submits the remaining
 * work to an executor, which either loads a single still image or grabs frames with a
 * FrameGrabber. Each newly produced bitmap goes into the memory cache under its cache-file name
 * and is written to disk on saveExecutor, and decodeBitmap is the shared read path over both
 * caches.
 */
package com.pribelio.videoslideshow.musicvideomaker.thumbnail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.LruCache;

import com.torletro.media.video.FrameGrabber;
import com.torletro.util.CommonUtils;
import com.torletro.util.DeviceStorage;
import com.torletro.util.FileUtils;
import com.torletro.util.Size;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.util.BitmapUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.LogUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.MediaInfoUtils;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ThumbnailCache {

    private static final String TAG = ThumbnailCache.class.getSimpleName();
    private static final Bitmap.Config DEFAULT_CONFIG = Bitmap.Config.RGB_565;
    private static final ExecutorService saveExecutor = Executors.newCachedThreadPool();
    /**
     * Has one thread, so requests with isVideo false run one at a time in submit order.
     */
    private static final ExecutorService singleLoadExecutor = Executors.newFixedThreadPool(1);
    /**
     * Takes requests with isVideo true, which may run in parallel.
     */
    private static final ExecutorService decodeExecutor = Executors.newCachedThreadPool();
    /**
     * Capacity is in KB: one eighth of the max heap. A 256 MB heap gives 32768 KB. sizeOf reports
     * each bitmap's allocation in KB to match.
     */
    private static final LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return Build.VERSION.SDK_INT >= 19 ? value.getAllocationByteCount() / 1024 : value.getByteCount() / 1024;
        }
    };

    private ThumbnailCache() {
    }

    /**
     * Returns null for an empty timestamp list. Otherwise it returns the Future of the background
     * work, whose cancel(true) interrupt stops the frame loop. Listener calls for cached frames
     * come from the caller's thread; later calls come from a pool thread.
     */
    public static Future loadAsync(final ThumbnailRequest request) {
        // Counts the leading timestamps served from cache. The background task resumes from this
        // index.
        int startIndex = 0;
        if (request.timestamps.size() == 0) {
            return null;
        }

        // load cache
        if (request.useCache) {
            // Stops at the first miss, so only a contiguous prefix counts as cached.
            for (int i = 0; i < request.timestamps.size(); i++) {
                long timestamp = request.timestamps.get(i);
                Bitmap bitmap = loadCachedBitmap(request.path, timestamp);
                if (bitmap == null) { // abort when no cache
                    break;
                }
                if (i == 0) { // first frame as thumbnail
                    request.listener.onThumbnail(bitmap);
                }
                request.listener.onFrame(i, timestamp, bitmap);
                startIndex++;
            }
            // When every frame was cached, the trailing thumbnail is checked as well. For [0,
            // 1000, 2000] all cached, 3000 is looked up. A hit makes startIndex 4 so the task
            // skips it; a miss leaves startIndex at 3.
            if (startIndex == request.timestamps.size()) { // all frames loaded
                long timestamp = computeTimestamp(request);
                Bitmap bitmap = loadCachedBitmap(request.path, timestamp);
                if (bitmap != null) {
                    if (request.autoSize) {
                        request.listener.onThumbnail(bitmap);
                    }
                    startIndex++; // trailing thumbnail is cached, no need to load it again
                } else {
                    startIndex = request.timestamps.size();
                }
            }
        }

        final int startIndex_ = startIndex;
        return (request.isVideo ? decodeExecutor : singleLoadExecutor).submit(new Runnable() {
            private FrameGrabber grabber;

            @Override
            public void run() {
                try {
                    if (request.isVideo) {
                        // The still image uses a key built from width and height in place of a
                        // timestamp: width rotated by 16 bits, XOR height. For 192x192 this gives
                        // 12582912 ^ 192 = 12583104.
                        File cacheFile = getCacheFile(request.path, request.height ^ ((request.width << 16) | (request.width >>> 16)));
                        // Decoded as ARGB_8888 rather than DEFAULT_CONFIG. On a miss the image is
                        // loaded at request.height, put in the memory cache and saved in the
                        // background.
                        Bitmap bitmap = decodeBitmap(cacheFile, Bitmap.Config.ARGB_8888);
                        if (bitmap == null) {
                            bitmap = BitmapUtils.loadImage(request.path, request.sourceType, request.height, Bitmap.Config.ARGB_8888);
                            memoryCache.put(cacheFile.getName(), bitmap);
                            saveExecutor.submit(new SaveBitmapTask(cacheFile, bitmap));
                        }
                        int numThumbnails = request.timestamps.size();
                        // The thumbnail is reported only if the cache phase did not cover every
                        // timestamp. The same bitmap is then sent for every index from 0,
                        // including indexes already reported from cache.
                        if (startIndex_ < numThumbnails) {
                            request.listener.onThumbnail(bitmap);
                        }
                        for (int i = 0; i < numThumbnails; i++) {
                            request.listener.onFrame(i, request.timestamps.get(i), bitmap);
                        }
                    } else {
                        FrameGrabber.Builder builder = new FrameGrabber.Builder(request.path);
                        builder.scaleEnabled = true;
                        builder.width = request.width;
                        builder.height = request.height;
                        // Only the two configs the grabber path accepts pass this switch. With
                        // RGB_565 the first branch is taken.
                        switch (DEFAULT_CONFIG) {
                            case ARGB_8888:
                            case RGB_565:
                                builder.config = DEFAULT_CONFIG;
                                break;
                            default:
                                throw new IllegalArgumentException(DEFAULT_CONFIG + " is unsupported.");
                        }
                        grabber = builder.build();
                        grabber.prepare();
                        loadFrames();
                    }
                } catch (Exception e) { // pass
                } finally {
                    // Runs even after a swallowed exception, so the grabber is released however
                    // run ends.
                    release();
                }
            }

            // Continues from startIndex_ and grabs any timestamp past the grabber's duration at
            // the duration instead. It stops early once the thread is interrupted.
            private void loadFrames() {
                long durationUs = grabber.getDuration();
                int i = startIndex_;
                for (; i < request.timestamps.size() && !Thread.currentThread().isInterrupted(); i++) {
                    long timestamp = request.timestamps.get(i);
                    Bitmap bitmap = loadFrame(Math.min(timestamp, durationUs));
                    if (i == 0) { // first frame as thumbnail
                        request.listener.onThumbnail(bitmap);
                    }
                    request.listener.onFrame(i, timestamp, bitmap);
                }
                // Loads the trailing thumbnail only with autoSize on. startIndex_ at most the
                // count means the cache phase did not already find it; a cached trailing thumbnail
                // leaves startIndex_ at count plus one.
                if (request.autoSize && !Thread.currentThread().isInterrupted() && startIndex_ <= request.timestamps.size()) {
                    long timestamp = computeTimestamp(request);
                    Bitmap bitmap = loadFrame(Math.min(timestamp, grabber.getDuration()));
                    request.listener.onThumbnail(bitmap);
                }
            }

            // Checks the caches for this clamped timestamp before grabbing. A grabbed frame is
            // scaled and rotated to the file's display size and orientation from MediaInfoUtils,
            // then cached in memory and saved in the background.
            private Bitmap loadFrame(long timestamp) {
                File cacheFile = getCacheFile(request.path, timestamp);
                Bitmap bitmap = decodeBitmap(cacheFile, DEFAULT_CONFIG);
                if (bitmap == null) {
                    bitmap = grabber.getFrameAt(timestamp, FrameGrabber.SeekMode.CLOSEST);
                    MediaInfoUtils.MediaInfo mInfo = MediaInfoUtils.getMediaInfo(new File(request.path), MediaInfoUtils.MediaType.VIDEO);
                    bitmap = BitmapUtils.scaleAndRotate(bitmap, new Size(mInfo.DisplayWidth, mInfo.DisplayHeight), mInfo.orientation);
                    memoryCache.put(cacheFile.getName(), bitmap);
                    saveExecutor.submit(new SaveBitmapTask(cacheFile, bitmap));
                }
                return bitmap;
            }

            // Does nothing when no grabber was built. An IllegalStateException from release is
            // logged, and the field is nulled so a second call does nothing.
            private void release() {
                if (grabber != null) {
                    try {
                        grabber.release();
                    } catch (IllegalStateException ex) {
                        LogUtils.logError(ex);
                    }
                    grabber = null;
                }
            }
        });
    }


    /**
     * Extrapolates one step past the last timestamp. [0, 1000, 2000] gives 2000 + 1000 = 3000,
     * while a single timestamp [500] gives 500.
     */
    private static long computeTimestamp(ThumbnailRequest request) {
        long timestamp = request.timestamps.get(request.timestamps.size() - 1);
        if (request.timestamps.size() > 1) {
            timestamp += timestamp - request.timestamps.get(request.timestamps.size() - 2);
        }
        return timestamp;
    }

    /**
     * Entries sit under ClipCache in the app cache directory, named by CommonUtils.makeKey of path
     * and timestamp. The same name is the memory-cache key.
     */
    private static File getCacheFile(String path, long timestamp) {
        String fileName = CommonUtils.makeKey(path, String.valueOf(timestamp));
        File dir = FileUtils.getCacheDir(App.getContext());
        return new File(dir, "ClipCache" + File.separator + fileName);
    }

    private static Bitmap loadCachedBitmap(String path, long timestamp) {
        File cacheFile = getCacheFile(path, timestamp);
        return decodeBitmap(cacheFile, DEFAULT_CONFIG);
    }

    /**
     * Returns null unless the file exists as a regular file, so a bitmap held in memory is not
     * returned until its save reaches disk. Otherwise the memory cache is checked first, and a
     * disk decode is cached under the file name.
     */
    private static Bitmap decodeBitmap(File cacheFile, Bitmap.Config config) {
        if (!cacheFile.exists()) {
            return null;
        }
        if (!cacheFile.isFile()) {
            return null;
        }
        Bitmap bitmap = memoryCache.get(cacheFile.getName());
        if (bitmap == null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = config;
                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                if (bitmap != null) {
                    memoryCache.put(cacheFile.getName(), bitmap);
                }
            } catch (OutOfMemoryError e) {
                DeviceStorage.onOutOfMemory();
                bitmap = Bitmap.createBitmap(1, 1, DEFAULT_CONFIG);
                bitmap.eraseColor(Color.BLACK);
            }
        }
        return bitmap;
    }

    /**
     * onThumbnail can fire more than once per request: once for the first frame and again for the
     * trailing thumbnail.
     */
    public static interface ThumbnailListener {
        public abstract void onThumbnail(Bitmap bitmap);

        public abstract void onFrame(int index, long timestamp, Bitmap bitmap);
    }

    /**
     * Defaults to 192x192 with autoSize on. setSize turns autoSize off, which drops the trailing
     * thumbnail, and returns this for chaining.
     */
    public static final class ThumbnailRequest {

        final String path;
        final boolean useCache;
        final boolean isVideo;
        final ThumbnailListener listener;
        /**
         * Must be non-empty for any work to start. The last two entries also set the trailing
         * thumbnail's timestamp.
         */
        final List<Long> timestamps;
        final int sourceType;
        int width = 192;
        int height = 192;
        boolean autoSize = true;

        public ThumbnailRequest(String path, boolean isVideo, int sourceType, List<Long> timestamps,
                                ThumbnailListener listener, boolean useCache) {
            this.path = path;
            this.timestamps = timestamps;
            this.listener = listener;
            this.useCache = useCache;
            this.isVideo = isVideo;
            this.sourceType = sourceType;
        }

        public final ThumbnailRequest setSize(int w, int h) {
            this.width = w;
            this.height = h;
            this.autoSize = false;
            return this;
        }
    }
}
