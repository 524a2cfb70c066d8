/*
 * Posts a single mkId to ApiClient's mkIds address and checks only the status of the reply. Unlike
 * ItemListTask, it sends no common parameters. The only constructor sets callback to null, so
 * every callback call is guarded. A task built this way only logs its outcome.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

public class MkIdsTask extends BaseTask {
    private String logTag = MkIdsTask.class.getSimpleName();
    private final ApiClient client;
    public interface MkIdsCallback extends ResultCallback<BaseResponse, ApiError, Void> { }
    private final MkIdsCallback callback;
    protected AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Sent as a decimal string under the mkIds key, so 1234 becomes "1234".
     */
    private long mkId = 0L;
    
    public MkIdsTask(ApiClient client, long mkId) {
        this.client = client;
        // No callback can be passed in, so every callback use below must stay null-checked.
        this.callback = null;
        this.mkId = mkId;
    }

    @Override
    public void run() {
        Log.d(logTag, "run");

        try {
            final AndroidHttpClient httpClient = client.httpClient;
            final HttpPost httpPost = new HttpPost();
            final URI itemListUri = new URI(ApiClient.getMkIdsUrl());
            httpPost.setURI(itemListUri);

            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            
            // This is the only parameter sent; addCommonParams is not called here.
            params.add(new BasicNameValuePair("mkIds", this.mkId + ""));
            UrlEncodedFormEntity uee = new UrlEncodedFormEntity(params);
            httpPost.setEntity(uee);

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity httpEntity = response.getEntity();

            // A plain BaseResponse is enough, because only its status is read.
            BaseResponse result = new BaseResponse(httpEntity);
            ApiStatus status = result.getStatus();

            if (status != ApiStatus.OK) {
                Log.e(logTag, "call mCallback.error");
                if (callback != null) {
                    callback.onError(new ApiError(status, null));
                }
            }
            else {
                if (callback != null) {
                    callback.onResult(result);    
                }
            }
        }
        catch (Exception e) {
            // With a null callback, failures show up only in this log line.
            Log.e(logTag, "run e = ", e);
            if (callback != null) {
                callback.onError(new ApiError(null, e));
            }
        }
        finally {
            Log.d(logTag, "finally");
        }
    }

    @Override
    public final void onFailure(ApiError apiError) {
        // Guarded like run, so this does nothing for tasks built by this constructor.
        if (callback != null) {
            callback.onError(apiError);
        }
    }

}
