/*
 * Asks the item-list endpoint for the content of one or several guids and passes the parsed
 * ItemListResponse to a GuidContentCallback, on the thread that calls run. The form carries the
 * common API parameters, the default locale as lang and a fixed contentVer, and the request goes
 * through the shared client from NetworkUtils rather than an ApiClient instance.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import android.util.Log;

import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;
import com.pribelio.videoslideshow.musicvideomaker.util.NetworkUtils;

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

public class GuidContentTask extends BaseTask
{
  public static interface GuidContentCallback extends ResultCallback<ItemListResponse, ApiError, Void>{}

  private String TAG = GuidContentTask.class.getName();
  private final GuidContentCallback callback;
  private final String guid;
  private final List<String> guids;
  protected AtomicBoolean cancelled = new AtomicBoolean(false);
  
  public GuidContentTask(String id, GuidContentCallback contentCallback)
  {
    this.callback = contentCallback;
    this.guid = id;
    this.guids = null;
  }

  public GuidContentTask(List<String> ids, GuidContentCallback contentCallback)
  {
    this.callback = contentCallback;
    this.guid = null;
    this.guids = ids;
  }

  @Override
  public void run()
  {
    try
    {
      HttpPost httpPost = new HttpPost();
      httpPost.setURI(new URI(ApiClient.getItemListUrl()));
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      ApiClient.addCommonParams(nvps);
      String lang = Locale.getDefault().toString();
      nvps.add(new BasicNameValuePair("lang", lang));
      nvps.add(new BasicNameValuePair("contentVer", "6.0"));
      // A single id is sent as a plain "guids" field and a list as indexed fields, e.g. [x, y]
      // gives guids[0]=x and guids[1]=y; with neither, no guid field is sent.
      if (guid != null)
      {
        nvps.add(new BasicNameValuePair("guids", (String) this.guid));
      }
      else if (guids != null)
      {
        int size = this.guids.size();
        for (int i = 0; i < size; i++)
        {
          nvps.add(new BasicNameValuePair("guids[" + i + "]", this.guids.get(i)));
        }
      }

      httpPost.setEntity(new UrlEncodedFormEntity(nvps));

      HttpResponse response = NetworkUtils.getHttpClient().execute(httpPost);

      HttpEntity entity = response.getEntity();

      ItemListResponse resp = new ItemListResponse(entity);

      ApiStatus status = resp.getStatus();

      // The cancelled flag is read only after the reply is parsed, and it takes precedence over
      // the reply's status.
      if (cancelled.get())
      {
        callback.onCancel(null);
      }
      else if (status != ApiClient.ApiStatus.OK)
      {
        Log.e(TAG, "call mCallback.error");
        callback.onError(new ApiError(status, null));
      }
      else
      {
        Log.d(TAG, "call mCallback.complete()");
        callback.onResult(resp);
      }
    }
    catch (Exception e)
    {
      // Network, parsing and callback exceptions all end here as an ApiError with no status.
      callback.onError(new ApiError(null, e));
    }
  }

  /**
   * Routes a failure reported from outside run to the same onError callback.
   */
  @Override
  public final void onFailure(ApiError error)
  {
    callback.onError(error);
  }
}
