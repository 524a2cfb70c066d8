/*
 * Requests one page of sticker items. run posts the common parameters plus language, content
 * version, start index, a fixed count of 20, type and order, then parses the reply as
 * ItemListResponse. The cancelled flag is checked only after the reply has been parsed: if it is
 * set, onCancel(null) replaces both onResult and onError. Exceptions, including ones thrown by a
 * callback, go to onError.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

public class ItemListTask extends BaseTask {
    private String logTag = ItemListTask.class.getName();
    private final ApiClient client;
    private final int startIndex;
    private final String order;
    private final String type;
    public interface ItemListCallback extends ResultCallback<ItemListResponse, ApiError, Void> { }
    private final ItemListCallback callback;
    /**
     * Atomic so another thread can set it while run is blocked on the network; the request still
     * runs to the end.
     */
    protected AtomicBoolean cancelled = new AtomicBoolean(false);

    public ItemListTask(ApiClient client, int startIndex, String order, String type, ItemListCallback callback) {
        this.client = client;
        this.callback = callback;
        this.startIndex = startIndex;
        this.order = order;
        this.type = type;
    }

    @Override
    public void run() {
        Log.i(logTag, "run");

        try {
            final AndroidHttpClient httpClient = client.httpClient;
            final HttpPost httpPost = new HttpPost();
            final URI itemListUri = new URI(ApiClient.getItemListUrl());
            httpPost.setURI(itemListUri);

            final List<NameValuePair> params = new ArrayList<NameValuePair>();
            ApiClient.addCommonParams(params);
            // Locale.toString gives forms such as en_US, or en when no country is set.
            String langCode = Locale.getDefault().toString();
            params.add(new BasicNameValuePair("lang", langCode));
            params.add(new BasicNameValuePair("contentVer", "6.0"));
            // Sent as its decimal string; with count fixed at 20, startIndex 0 and 20 name
            // consecutive pages.
            params.add(new BasicNameValuePair("sindex", startIndex + ""));
            params.add(new BasicNameValuePair("count", "20"));
            params.add(new BasicNameValuePair("type", type));
            params.add(new BasicNameValuePair("order", order));
            UrlEncodedFormEntity uee = new UrlEncodedFormEntity(params);
            httpPost.setEntity(uee);

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity httpEntity = response.getEntity();

            ItemListResponse result = new ItemListResponse(httpEntity);
            ApiStatus status = result.getStatus();

            // Cancellation takes priority over the status, whether OK or not, but does not cover
            // exceptions thrown before this check.
            if (cancelled.get()) {
                callback.onCancel(null);
            }
            else if (status != ApiStatus.OK) {
                Log.e(logTag, "call mCallback.error");
                callback.onError(new ApiError(status, null));
            }
            else {
                Log.i(logTag, "call mCallback.complete()");
                callback.onResult(result);
            }
        }
        catch (Exception e) {
            // Covers URI, network and JSON errors, and also an exception thrown by the callback
            // calls above.
            Log.e(logTag, "run e = ", e);
            callback.onError(new ApiError(null, e));
        }
        finally {
            Log.i(logTag, "finally");
        }
    }

    @Override
    public final void onFailure(ApiError apiError) {
        // Sends an outside failure to the same callback run reports to.
        callback.onError(apiError);
    }

}
