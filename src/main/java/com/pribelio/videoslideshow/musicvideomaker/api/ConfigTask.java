package com.pribelio.videoslideshow.musicvideomaker.api;

import android.content.Context;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;

/**
 * Holds the context and client for a config request. Its result type is ConfigResponse, delivered
 * through ConfigCallback.
 */
public class ConfigTask extends BaseTask {
    private static final String TAG = ConfigTask.class.getSimpleName();

    private final Context context;
    private final ApiClient client;

    public interface ConfigCallback extends ResultCallback<ConfigResponse, ApiError, Void> { }
    private final ConfigCallback callback;

    private boolean done;

    public ConfigTask(Context context, ApiClient client, ConfigCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
        done = false;
    }

    @Override
    public void run() {

    }

    @Override
    public final void onFailure(ApiError apiError) {
        callback.onError(apiError);
    }
}
