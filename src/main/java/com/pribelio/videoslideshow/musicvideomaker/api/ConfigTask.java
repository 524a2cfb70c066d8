/*
 * Fetches the remote config on whatever thread runs this task. run builds a POST to ApiClient's
 * config address with the common parameters and sends it through the client's shared httpClient.
 * It parses the reply as ConfigResponse, which on OK also updates ApiClient's domains. A parsed
 * response goes to onResult, and a non-OK status goes to onError. Any exception on the way,
 * including one thrown by onResult, also goes to onError.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import android.content.Context;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;

public class ConfigTask extends BaseTask {
    private static final String TAG = ConfigTask.class.getSimpleName();

    private final Context context;
    private final ApiClient client;

    /**
     * Raw, so that its implementers take each value as an Object: a ConfigResponse, an ApiError.
     */
    public interface ConfigCallback extends ResultCallback { }
    private final ConfigCallback callback;

    private boolean done;

    public ConfigTask(Context context, ApiClient client, ConfigCallback callback) {
        this.context = context;
        this.client = client;
        this.callback = callback;
        done = false;
    }

    /**
     * Posts the common parameters to the config address; an OK reply sets ApiClient's domains
     * (ConfigResponse does).
     */
    @Override
    public void run() {
        try {
            HttpPost httpPost = new HttpPost();
            httpPost.setURI(new URI(ApiClient.getConfigUrl()));
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            ApiClient.addCommonParams(nvps);
            httpPost.setEntity(new UrlEncodedFormEntity(nvps));
            // Uses the ApiClient's shared httpClient, which this task does not close.
            HttpResponse response = client.httpClient.execute(httpPost);
            ConfigResponse resp = new ConfigResponse(response.getEntity());
            done = true;
            // A non-OK status becomes an ApiError with no exception, so its toString names the
            // status.
            if (resp.getStatus() != ApiStatus.OK) {
                callback.onError(new ApiError(resp.getStatus(), null));
            } else {
                callback.onResult(resp);
            }
        } catch (Exception e) {
            // Catches URI, network and JSON failures, such as a missing domain key, and also
            // anything thrown by onResult above, which then gets onError too; the status is null
            // here.
            ErrorLog.error(TAG, e + "");
            callback.onError(new ApiError(null, e));
        }
    }

    @Override
    public final void onFailure(ApiError apiError) {
        // Sends an outside failure to the same callback run reports to.
        callback.onError(apiError);
    }
}
