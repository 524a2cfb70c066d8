/*
 * Runs video conversion and reversal jobs for bound clients through an AIDL binder. Each convert
 * or reverse request first cancels the current job, checks the input file and probes its video
 * track to compute an output size. It then hands a ConvertTask or ReverseTask to a single-thread
 * executor, which is created in onCreate and shut down in onDestroy. Each task either reuses an
 * existing non-empty output file with a short simulated progress run, or starts a worker writing
 * to a ".tmp" file and blocks on its own monitor until the worker's listener signals completion.
 * Results reach the client only through ConvertCallback progress, completion and error calls.
 */
package com.torletro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.torletro.transcode.ConvertWorker;
import com.torletro.transcode.ReverseWorker;
import com.torletro.util.Size;
import com.torletro.media.CLMediaFormat;
import com.torletro.media.MediaSource;
import com.torletro.media.MediaExtractorWrapper;
import com.torletro.service.util.ConvertFiles;
import com.torletro.service.util.ConvertParams;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoConverterService extends Service
{
    /**
     * Log tag shared with the nested task classes, which log failed callbacks under it.
     */
    private static final String tag = VideoConverterService.class.getSimpleName();

    /** The async task associated with this service. */
    private AsyncTask<Void, Void, Void> task;

    /** The executor running the async task. Only one concurrent task is guaranteed. */
    private ExecutorService executor;

    /**
     * Construct a video converter service with no tasks <em>initially</em>.
     * User must call bindService() method to start a task.
     * @see com.torletro.service.ConverterAidl
     */
    public VideoConverterService()
    {
        super();
        task = null;
        // The executor is created only in onCreate, so binder calls depend on the service having
        // been created first.
        executor = null;
    }

    /**
     * Reads the frame size of the first video track found in the given file.
     *
     * @param path input video file in absolute path
     * @return the frame size; {@link Size#invalid()} if width or height is missing;
     *         null if the file cannot be read or no video track is found
     */
    private static Size probeVideoSize(String path)
    {
        // Two references are kept so the finally block can release whichever extractors were
        // created, including the first one when building the second throws.
        MediaExtractorWrapper extractor = null, fallbackExtractor = null;
        try {
            final MediaSource source = new MediaSource.Builder(path).build();
            // The first pass uses the extractor created with false; a second extractor with true
            // over the same source is built only when this pass finds no video track.
            extractor = MediaExtractorWrapper.create(source, false);
            final int trackCount = extractor.getTrackCount();
            // Only the first video track counts, because the loop returns from inside it.
            for (int track = 0; track < trackCount; ++track) {
                final MediaFormat format = extractor.getTrackFormat(track);
                if (CLMediaFormat.isVideo(format)) {
                    // A missing key leaves zero, which the check below turns into Size.invalid(),
                    // so callers can tell an unusable size apart from a failed read (null).
                    int outputWidth = 0, outputHeight = 0;
                    if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        outputWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    }
                    if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        outputHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                    if (outputWidth <= 0 || outputHeight <= 0)
                        return Size.invalid();
                    return new Size(outputWidth, outputHeight);
                }
            }
            // Same lookup as above, repeated with the second extractor.
            fallbackExtractor = MediaExtractorWrapper.create(source, true);
            final int fallbackTrackCount = fallbackExtractor.getTrackCount();
            for (int track = 0; track < fallbackTrackCount; ++track) {
                final MediaFormat format = fallbackExtractor.getTrackFormat(track);
                if (CLMediaFormat.isVideo(format)) {
                    int outputWidth = 0, outputHeight = 0;
                    if (format.containsKey(MediaFormat.KEY_WIDTH)) {
                        outputWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    }
                    if (format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        outputHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    }
                    if (outputWidth <= 0 || outputHeight <= 0)
                        return Size.invalid();
                    return new Size(outputWidth, outputHeight);
                }
            }
        } catch (Exception e) {
            // Any exception, including failure to build the source or an extractor, is logged and
            // ends in the null return.
            Log.e(tag, "Cannot extract converted video clip metadata", e);
        } finally {
            // Runs on every exit, including the early returns inside the loops.
            if (extractor != null) extractor.release();
            if (fallbackExtractor != null) fallbackExtractor.release();
        }
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One thread means tasks run one after another in submission order, and a new task waits
        // in the queue until the previous one returns.
        executor = Executors.newFixedThreadPool(1);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned for every bind, so all clients share the single task field.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // A running task is not cancelled when a client unbinds.
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts the executor thread, which wakes a task blocked in wait(), and
        // drops tasks still queued.
        executor.shutdownNow();
    }

    /** The binder used in this service. */
    private ConverterAidl.Stub binder = new ConverterAidl.Stub() {
        @Override
        public final void convert(ConvertParams params, ConvertCallback callback) throws RemoteException {
            // computeOutputSize cancels the current task and reports any input error itself; a
            // null result means the callback has already been told, so nothing is scheduled.
            final Size size = computeOutputSize(params.inputPath, params.longEdge, callback);
            if (size != null) {
                // Create and run convert task
                task = new ConvertTask(VideoConverterService.this, params, size, callback);
                task.executeOnExecutor(executor);
            }
        }

        @Override
        public final void reverse(ConvertParams params, ConvertCallback callback) throws RemoteException {
            final Size size = computeOutputSize(params.inputPath, params.longEdge, callback);
            if (size != null) {
                // Create and run reverse task
                task = new ReverseTask(VideoConverterService.this, params, size, callback);
                task.executeOnExecutor(executor);
            }
        }

        @Override
        public final void cancel() {
            // Cancel that async task
            if (task != null) {
                // cancel(true) interrupts the task's thread, breaking it out of wait(); once
                // doInBackground returns, AsyncTask calls onCancelled, which interrupts the
                // worker.
                task.cancel(true);
                // Clearing the field makes a repeated cancel() a no-op.
                task = null;
            }
        }

        /**
         * Scales the input video size so that its shorter edge becomes the given value;
         * the other edge is rounded down to a multiple of 16.
         * Reports an error to the callback and returns null if the input is not usable.
         */
        private Size computeOutputSize(String path, int longEdge, ConvertCallback callback)
            throws RemoteException
        {
            // The earlier task is cancelled even if this request then fails validation.
            cancel();

            // check input video file
            final File clip = new File(path);
            // Each failure below sends its own error code to the callback and ends in the final
            // null return.
            if (!clip.exists()) {
                callback.onError(40968);
                return null;
            } else {
                final Size size = probeVideoSize(path);
                if (size == null)
                    callback.onError(40961);
                else if (size.equals(Size.invalid()))
                    callback.onError(40962);
                else if (size.width > size.height) {
                    // Landscape case: the height becomes longEdge. Example: 1920x1080 with
                    // longEdge 720 gives 1920*720/1080 = 1280, already a multiple of 16, so
                    // 1280x720; 1280x720 with 480 gives 853, masked down to 848, so 848x480.
                    int resampledWidth = size.width * longEdge / size.height;
                    // resampledWidth must be multiple of 16
                    resampledWidth = resampledWidth & ~0xF;
                    return new Size(resampledWidth, longEdge);
                } else {
                    // Also covers square input. Example: 720x1280 with 480 gives 853, masked to
                    // 848, so 480x848; a 1000x1000 clip with 500 gives 500x496.
                    int resampledHeight = size.height * longEdge / size.width;
                    // resampledHeight must be multiple of 16
                    resampledHeight = resampledHeight & ~0xF;
                    return new Size(longEdge, resampledHeight);
                }
            }

            return null;
        }
    };

    /**
     * Runs one ConvertWorker to completion on the executor thread and turns its outcome into
     * callback calls; like any AsyncTask it can be executed only once.
     */
    private static final class ConvertTask extends AsyncTask<Void, Void, Void>
    {
        private final Context context;

        private final ConvertParams params;

        private final Size size;

        private final ConvertCallback callback;

        private final ConvertWorker worker;

        private final File outputFile;

        /**
         * Highest progress sent so far; reportProgress forwards only strictly larger values, so
         * reported progress never goes down.
         */
        private int progress = 0;

        ConvertTask(Context context, ConvertParams params, Size size, ConvertCallback callback) {
            this.context = context;
            this.params = params;
            this.size  = size;
            this.callback = callback;
            // May be null; the worker then gets no output path, and doInBackground reports an
            // error without starting it.
            outputFile = ConvertFiles.getOutputFile(params.outputFolder, params.outputPrefix, new File(params.inputPath));

            worker = new ConvertWorker();
            worker.setVerbose(false);
            // a missing output file is reported as an error in doInBackground
            if (outputFile != null)
                worker.outputPath = new File(outputFile.getAbsolutePath() + ".tmp").getAbsolutePath();
            worker.inputPath = params.inputPath;
            worker.setOutputSize(size.width, size.height);
            worker.setName("Converting: " + new File(params.inputPath).getName());
            worker.enabled = true;
        }

        @Override
        protected final Void doInBackground(Void... param) {
            // A task cancelled before it runs never starts the worker.
            if (isCancelled())
                return null;
            if (outputFile == null) {
                return reportError(40963);
            } else if (!outputFile.exists() || outputFile.length() <= 0L) {
                // Only a missing or empty output file triggers real work; a non-empty file at that
                // path is treated as a finished earlier result.
                worker.listener = new ConvertWorker.Listener() {
                    @Override
                    public final void onStateChanged(ConvertWorker worker) {
                        if (worker.finished) {
                            // check the status of the worker
                            switch (worker.status) {
                                case STATUS_SUCCESS:
                                    // The rename must come before notifySuccess, which scans and
                                    // records the final path.
                                    new File(outputFile.getAbsolutePath() + ".tmp").renameTo(outputFile);
                                    notifySuccess();
                                    break;
                                default:
                                    // Cancellation is checked first, so an interrupted worker is
                                    // reported with the cancellation code whatever status it ended
                                    // with.
                                    if (isCancelled())
                                        reportError(41218);
                                    else if (worker.status == ConvertWorker.Status.STATUS_ERROR_INSUFFICIENT_LICENSE)
                                        reportError(40967);
                                    else if (worker.status == ConvertWorker.Status.STATUS_ERROR_STORAGE_FULL)
                                        reportError(40964);
                                    else
                                        reportError(40961);
                                    break;
                            }
                            // assume a temporary file as output for ConvertWorker
                            new File(outputFile.getAbsolutePath() + ".tmp").delete();
                            // Wakes doInBackground, which waits on this same task instance.
                            synchronized (ConvertTask.this) {
                                ConvertTask.this.notifyAll();
                            }
                        }
                    }

                    @Override
                    public final void onProgress(int progress) {
                        // Going through reportProgress drops values that are not above the last
                        // one sent.
                        reportProgress(progress);
                    }
                };
                // Starting the worker while holding the monitor means a notifyAll from another
                // thread can run only once wait() has released it, so an early finish is not
                // missed.
                synchronized (this) {
                    // start the converter and wait
                    worker.start();
                    try {
                        // Returns on the listener's notifyAll or on an interrupt from
                        // cancel(true); either way doInBackground then returns null.
                        this.wait();
                    } catch (InterruptedException e) {
                        // Do not handle this exception but be aware here
                    }
                }
            } else {
                // complete the progress bar
                for (int progress = 0; progress < 100; progress += 10) {
                    // The first step, 0, is dropped because progress is already 0, so the client
                    // sees 10 through 90, one step every 60 ms, about half a second in all.
                    reportProgress(progress);
                    SystemClock.sleep(60);
                }
                // directly send the successful message as this output file reused
                notifySuccess();
            }
            return null;
        }

        private void notifySuccess() {
            final String absolutePath = outputFile.getAbsolutePath();
            // Null paths and callback mean the media scan is started but its result is not
            // awaited.
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(), new String[]{absolutePath}, null, null);
            ConvertFiles.recordOutputFile(
                    params.outputFolder, params.outputPrefix, new File(params.inputPath), outputFile);
            try {
                // Sent directly rather than through reportProgress, so the progress field is left
                // unchanged.
                callback.onProgress(100);
                callback.onComplete(absolutePath);
            } catch (RemoteException e) {
                Log.e(tag, "Failed to callback complete with path: " + absolutePath, e);
            }
        }

        private void reportProgress(int progress) {
            try {
                // Remote failures are only logged, so the task carries on whether or not the
                // client is reachable.
                if (this.progress < progress) {
                    this.progress = progress;
                    callback.onProgress(this.progress);
                }
            } catch (RemoteException e) {
                Log.e(tag, "Failed to callback progress with progress: " + progress, e);
            }
        }
        /**
         * Returns null so doInBackground can return its result directly.
         */
        private Void reportError(int error) {
            try {
                callback.onError(error);
            } catch (RemoteException e) {
                Log.e(tag, "Failed to callback error with code: " + error, e);
            }
            return null;
        }

        @Override
        protected final void onCancelled() {
            // Interrupting the worker thread is the only stop signal this task sends it.
            if (!worker.isInterrupted())
                worker.interrupt();
        }
    }

    /**
     * Like ConvertTask but drives ReverseWorker over the requested time range, retries once in
     * low-speed mode after a generic failure, and keeps progress moving with a timer until real
     * progress arrives.
     */
    static final class ReverseTask extends AsyncTask<Void, Void, Void>
    {
        private final Context context;

        private final ConvertParams params;

        private final Size size;

        private final ConvertCallback callback;

        private final File outputFile;

        /**
         * Guards replacing and interrupting the worker, which happens both in reverseAttempt on
         * the executor thread and in onCancelled.
         */
        private final Object lock = new Object();

        /**
         * Not final because each attempt creates a new worker and stopWorker clears it.
         */
        private ReverseWorker worker;

        /** A timer to proceed estimated progress before the real progress start. */
        private Timer timer;

        /**
         * Package-visible so ProgressTimerTask can read it from the timer thread.
         */
        int progress = 0;

        ReverseTask(Context context, ConvertParams params, Size size, ConvertCallback callback) {
            this.context = context;
            this.params = params;
            this.size  = size;
            this.callback = callback;
            // Unlike ConvertTask, the start and end times also go into the output file lookup.
            outputFile = ConvertFiles.getOutputFile(
                    params.outputFolder, params.outputPrefix, new File(params.inputPath), params.startTime, params.endTime);
        }

        @Override
        protected final Void doInBackground(Void... param) {
            return runReverse();
        }

        @Override
        protected final void onCancelled() {
            synchronized (lock)
            {
                stopWorker();
            }
        }

        private void stopWorker() {
            // The isInterrupted check makes repeat calls harmless; the field is cleared only when
            // this call interrupted the worker.
            if (worker != null && !worker.isInterrupted()) {
                worker.interrupt();
                worker = null;
            }
        }

        private Void runReverse() {
            if (isCancelled()) {
                return null;
            } else if (outputFile == null) {
                return reportError(40963);
            } else if (!outputFile.exists() || outputFile.length() <= 0L) {
                // First tick after 6 s, then every 8 s, each raising progress by one up to 99, so
                // the client sees movement before the worker reports any.
                timer = new Timer("Reverse preparing...");
                timer.schedule(
                    new ProgressTimerTask(this),
                    6000L, 8000L);
                // it will attempt 2 times if reverse failed unexpectedly
                reverseAttempt(false);
                // Ends the timer after all attempts unless progress already reached 100, so it
                // does not keep ticking after the task ends.
                stopTimerBelow(100);
            } else {
                // complete the progress bar
                for (int progress = 0; progress < 100; progress += 10) {
                    reportProgress(progress);
                    SystemClock.sleep(60);
                }
                // directly send the successful message as this output file reused
                notifySuccess();
            }
            return null;
        }

        private void reverseAttempt(boolean stopHighSpeed) {
            // At most two passes: the first with lowSpeed false, and a second with lowSpeed true
            // only when the first fails for a reason other than cancellation, licence or storage.
            while (true) {
                synchronized (lock)
                {
                    // Interrupts any previous worker before its replacement is built.
                    stopWorker();
                    worker = new ReverseWorker();
                    worker.outputPath = new File(outputFile.getAbsolutePath() + ".tmp").getAbsolutePath();
                    worker.inputPath = params.inputPath;
                    worker.outputWidth = size.width;
                    worker.outputHeight = size.height;
                    // Trim and time bounds are both set from the same requested range.
                    worker.trimStart = params.startTime;
                    worker.startTime = params.startTime;
                    worker.trimEnd = params.endTime;
                    worker.endTime = params.endTime;
                    worker.setName("Reversing: " + new File(params.inputPath).getName());
                    worker.enabled = true;
                    worker.lowSpeed = stopHighSpeed;
                }
                // Set by the listener for a retryable failure and read after wait() returns; an
                // AtomicBoolean so the anonymous listener can change it although the local is
                // final.
                final AtomicBoolean hasReverseError = new AtomicBoolean(false);
                // A final copy for the listener, since stopHighSpeed is reassigned before the
                // retry.
                final boolean isLowSpeedAttempt = stopHighSpeed;
                worker.listener = new ReverseWorker.Listener()
                {
                    @Override
                    public final void onStateChanged(ReverseWorker worker)
                    {
                        if (worker.finished)
                        {
                            switch (worker.status) {
                                case STATUS_SUCCESS:
                                    new File((outputFile.getAbsolutePath() + ".tmp"))
                                        .renameTo(outputFile);
                                    notifySuccess();
                                    break;
                                default:
                                    // On the low-speed pass a generic failure is final and
                                    // reported; on the first pass it only sets the retry flag, so
                                    // the client sees no error yet.
                                    if (isCancelled())
                                        reportError(41218);
                                    else if (worker.status == ReverseWorker.Status.STATUS_ERROR_INSUFFICIENT_LICENSE)
                                        reportError(40967);
                                    else if (worker.status == ReverseWorker.Status.STATUS_ERROR_STORAGE_FULL)
                                        reportError(40964);
                                    else if (isLowSpeedAttempt)
                                        reportError(40961);
                                    else
                                        hasReverseError.set(true);
                                    break;
                            }
                            new File(outputFile.getAbsolutePath() + ".tmp").delete();
                            // Wakes reverseAttempt, which waits on this same task instance.
                            synchronized (ReverseTask.this) {
                                ReverseTask.this.notifyAll();
                            }
                        }
                    }

                    @Override
                    public final void onProgress(int progress)
                    {
                        // Real progress stops the estimate timer once it exceeds what the timer
                        // has already reported.
                        stopTimerBelow(progress);
                        reportProgress(progress);
                    }
                };
                synchronized (this) {
                    // Checked under the monitor, so a task cancelled between attempts does not
                    // start another worker.
                    if (isCancelled())
                        break;
                    worker.start();
                    try {
                        this.wait();
                    } catch (InterruptedException e) {
                        // Do not handle this exception but be aware here
                    }
                }
                if (hasReverseError.get()) {
                    // try again to see whether low speed success or not
                    stopHighSpeed = true;
                    // Bumps progress by one, capped at 99, so the retry shows as movement; for
                    // example 42 becomes 43.
                    reportProgress(Math.min(progress + 1, 99));
                } else {
                    break;
                }
            }
        }

        private void stopTimerBelow(int progress) {
            // The timer is stopped only when the incoming value is above what has already been
            // sent.
            if (this.progress < progress && timer != null) {
                timer.cancel();
                // purge drops the cancelled timer task from the timer's queue.
                timer.purge();
                timer = null;
            }
        }

        private void notifySuccess() {
            final String absolutePath = outputFile.getAbsolutePath();
            MediaScannerConnection.scanFile(
                    context.getApplicationContext(), new String[]{absolutePath}, null, null);
            ConvertFiles.recordOutputFile(
                    params.outputFolder, params.outputPrefix, new File(params.inputPath), outputFile, params.startTime, params.endTime);
            try {
                callback.onProgress(100);
                callback.onComplete(absolutePath);
            } catch (RemoteException e) {
                Log.e(tag, "Failed to callback complete with path: " + absolutePath, e);
            }
        }

        /**
         * Package-visible and final so ProgressTimerTask can call it from the timer thread.
         */
        final void reportProgress(int progress) {
            try {
                if (this.progress < progress) {
                    this.progress = progress;
                    callback.onProgress(this.progress);
                }
            } catch (RemoteException e) {
                Log.e(tag, "Failed to callback progress with progress: " + progress, e);
            }
        }

        private Void reportError(int error) {
            try {
                callback.onError(error);
            } catch (RemoteException e) {
                Log.e(tag, "Failed to callback error with code: " + error, e);
            }
            return null;
        }

        private static final class ProgressTimerTask extends TimerTask
        {
            final ReverseTask reverseTask;

            ProgressTimerTask(ReverseTask reverseTask) {
                this.reverseTask = reverseTask;
            }

            @Override
            public final void run() {
                // Example: progress 98 becomes 99 and then stays there, since Math.min caps it and
                // reportProgress drops equal values.
                reverseTask.reportProgress(Math.min(reverseTask.progress + 1, 99));
            }
        }
    }
}
