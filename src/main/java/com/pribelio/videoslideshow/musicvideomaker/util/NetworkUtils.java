/*
 * Shares one AndroidHttpClient and two executors across the process, one for IO tasks and one for
 * other work.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.net.http.AndroidHttpClient;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class NetworkUtils {
    /**
     * With a core size of 0, a maximum of 1 and an unbounded queue, each executor runs tasks one
     * at a time in submission order on at most one thread. That thread ends after 60 idle seconds,
     * and no task is rejected for lack of room.
     */
    private final static ExecutorService ioExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final static ExecutorService workExecutor = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    private final static AndroidHttpClient httpClient = AndroidHttpClient.newInstance("NetworkUtilsAgent");

    public static AndroidHttpClient getHttpClient() {
        return NetworkUtils.httpClient;
    }

    public static void submitWork(Runnable runnable) {
        NetworkUtils.workExecutor.submit(runnable);
    }

    public static void submitIo(Runnable runnable) {
        NetworkUtils.ioExecutor.submit(runnable);
    }
}
