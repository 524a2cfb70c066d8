/*
 * Fetches the notice status from the server and keeps the last OK reply in a static slot shared by
 * every instance, so runs within 300 seconds of it are answered from memory without a request. The
 * cache is used only while ApiClient reports caching as enabled, and only OK replies replace it.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.util.Pair;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NoticeStatusTask extends BaseTask
{
  public interface NoticeStatusCallback extends ResultCallback<NoticeStatusResponse, ApiError, Void>
  {
  }

  private final static String TAG = NoticeStatusTask.class.getSimpleName();
  private final Context context;
  private final ApiClient client;
  private final NoticeStatusCallback callback;
  private final int cacheSeconds = 300;
  /**
   * Pair of the fetch time in whole epoch seconds and the reply; null until the first OK reply.
   */
  private static Pair<Long, NoticeStatusResponse> cachedStatus = null;

  public NoticeStatusTask(Context app, ApiClient apiClient, NoticeStatusCallback statusCallback)
  {
    this.context = app;
    this.client = apiClient;
    this.callback = statusCallback;
  }

  /**
   * True once any OK reply has been stored, whatever its age.
   */
  public static boolean hasCachedStatus()
  {
    return ((NoticeStatusTask.cachedStatus != null) && (NoticeStatusTask.cachedStatus.second != null));
  }

  @Override
  public void run()
  {
    ErrorLog.debug(TAG, "run");
    long now = System.currentTimeMillis() / 1000;

    // Ages are compared in seconds: a status stored at 1000 is reused at 1299 but fetched again at
    // 1300.
    if (cachedStatus != null && now - cachedStatus.first < cacheSeconds && ApiClient.isCacheEnabled() &&
        (cachedStatus.second != null))
    {
      ErrorLog.debug(TAG, "Get status in one hour, hit cache");
      callback.onResult(cachedStatus.second);
    }
    else
    {
      try
      {
        AndroidHttpClient httpClient = client.httpClient;
        HttpPost httpPost = new HttpPost();
        httpPost.setURI(new URI(ApiClient.getNoticeStatusUrl()));
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        ApiClient.addCommonParams(nvps);
        String lang = Locale.getDefault().toString();
        nvps.add(new BasicNameValuePair("lang", lang));
        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        HttpResponse response = httpClient.execute(httpPost);
        HttpEntity entity = response.getEntity();

        NoticeStatusResponse resp = new NoticeStatusResponse(entity);
        ApiStatus status = resp.getStatus();

        if (status != ApiClient.ApiStatus.OK)
        {
          ErrorLog.error(TAG, "call mCallback.error");
          callback.onError(new ApiError(status, null));
        }
        else
        {
          ErrorLog.debug(TAG, "call mCallback.complete()" );
          // The time is taken after the reply arrives, so the 300-second window starts at the end
          // of the request.
          cachedStatus = Pair.create(System.currentTimeMillis() / 1000, resp);
          callback.onResult(resp);
        }
      }
      catch (Exception e)
      {
        ErrorLog.error(TAG, e + "");
        // Failures leave the cached status unchanged.
        callback.onError(new ApiError(null, e));
      }
      finally
      {
        ErrorLog.debug(TAG, "finally");
      }
    }
  }

  @Override
  public final void onFailure(ApiError error)
  {
    callback.onError(error);
  }
}
