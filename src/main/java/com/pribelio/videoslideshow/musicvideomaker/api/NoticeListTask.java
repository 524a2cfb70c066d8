/*
 * Loads one page of fifteen notices starting at startIndex, taking as many leading notices as it
 * can from the NoticeCache table and asking the server only for the rest. A page served entirely
 * by the cache is returned without a request. Otherwise NoticeListResponse merges the cached
 * prefix with the fetched notices, and the fetched ones are written back to the cache by position.
 * refresh skips the cache lookup and clears the whole table once the reply is OK.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import android.net.http.AndroidHttpClient;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.database.DatabaseManager;
import com.pribelio.videoslideshow.musicvideomaker.database.NoticeCache;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.Notice;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class NoticeListTask extends BaseTask
{
  public static interface NoticeListCallback extends ResultCallback<NoticeListResponse, ApiError, Void>
  {
  }

  private String TAG = NoticeListTask.class.getName();
  private final ApiClient client;
  private final NoticeListCallback callback;
  private final int startIndex;
  private final int count;
  private final Date date;
  private final boolean refresh;
  private final long totalCount;

  public NoticeListTask(ApiClient apiClient, Date startDate, int start, boolean refresh, long tc, NoticeListCallback listCallback)
  {
    this.client = apiClient;
    this.date = startDate;
    this.startIndex = start;
    this.count = 15;
    this.refresh = refresh;
    this.callback = listCallback;
    this.totalCount = tc;
  }

  @Override
  public void run()
  {
    ErrorLog.debug(TAG, "run");
    int endIndex = startIndex + count; // past the end, not inclusive
    int workingIndex = startIndex; 
    NoticeCache dataStore = DatabaseManager.getDataStore();
    Collection<Notice> initialArray = new ArrayList<Notice>();
    // The lookup stops at the first gap, so only a contiguous run of cached notices starting at
    // startIndex is used.
    if ((refresh == false) && (ApiClient.isCacheEnabled() == true))
    {
      for (int i = 0; i < count; i++)
      {
        Notice notice = dataStore.getNotice(workingIndex);
        if (notice == null)
          break;
        
        initialArray.add(notice);
        workingIndex++;
      }

      // The page counts as complete when all fifteen notices were cached or the run reached
      // totalCount + 1; e.g. with totalCount 20, startIndex 16 and notices 16 to 20 cached,
      // workingIndex stops at 21.
      boolean cacheComplete =
          (workingIndex == endIndex) || (workingIndex == totalCount + 1);

      if (cacheComplete)
      {
        // A cache-only reply keeps the default BaseResponse state: status OK and totalCount left
        // at 0.
        NoticeListResponse resp = new NoticeListResponse();
        resp.notices = initialArray;
        callback.onResult(resp);
        return;
      }
    }

    // now make a real request
    workingIndex -= startIndex;
    // workingIndex now holds the number of cached notices, so the server is asked for the
    // remaining ones, starting right after them; e.g. startIndex 30 with 4 cached gives endIndex
    // 45, newCount 11 and sindex 34.
    int newCount = count - workingIndex;

    try
    {
      AndroidHttpClient httpClient = client.httpClient;
      String lang = Locale.getDefault().toString();
      HttpPost httpPost = new HttpPost();
      httpPost.setURI(new URI(ApiClient.getNoticeListUrl()));

      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      nvps.add(new BasicNameValuePair("lang", lang));
      ApiClient.addCommonParams(nvps);
      String dateString = ApiClient.dateFormat.format(date);
      nvps.add(new BasicNameValuePair("sdate", dateString));
      nvps.add(new BasicNameValuePair("sindex", String.valueOf(endIndex - newCount)));
      nvps.add(new BasicNameValuePair("count", String.valueOf(newCount)));
      httpPost.setEntity(new UrlEncodedFormEntity(nvps));
      HttpResponse response = httpClient.execute(httpPost);
      HttpEntity entity = response.getEntity();

      NoticeListResponse resp = new NoticeListResponse(entity, initialArray);
      ApiStatus status = resp.getStatus();

      if (status != ApiClient.ApiStatus.OK)
      {
        ErrorLog.error(TAG, "call mCallback.error");
        callback.onError(new ApiError(status, null));
      }
      else
      {
        ErrorLog.debug(TAG, "call mCallback.complete()" );
        
        // On refresh the whole NoticeCache table is deleted before the new page is written, so
        // pages cached earlier must be fetched again.
        if (refresh == true)
          dataStore.database.delete("NoticeCache", null, null);

        // Cached entries ahead of position endIndex - newCount are skipped, so only server-fetched
        // notices are written back; a null one (a bad entry) is left out of the cache.
        int position = startIndex;
        for (Notice notice : resp.notices)
        {
          if ((position >= endIndex - newCount) && notice != null)
          {
            dataStore.putNotice(position, notice);
          }
          position++;
        }

        callback.onResult(resp);
      }
    }
    catch (Exception e)
    {
      ErrorLog.logException(TAG, "", e);
      // Any exception, including one thrown by the callback or the cache, is reported as an
      // ApiError with no status.
      callback.onError(new ApiError(null, e));
    }
    finally
    {
      ErrorLog.debug(TAG, "finally");
    }
  }

  @Override
  public final void onFailure(ApiError error)
  {
    callback.onError(error);
  }
}
