/*
 * Parses a page of notices from the reply and appends it after notices already taken from the
 * cache, so the caller gets one list in position order together with the server's totalCount.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import com.pribelio.videoslideshow.musicvideomaker.page.notice.Notice;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.HttpEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeListResponse extends BaseResponse
{
  private static final String TAG12 = NoticeListResponse.class.getSimpleName();

  public Collection<Notice> notices;
  public long totalCount;

  public NoticeListResponse()
  {
  }

  public NoticeListResponse(HttpEntity entity, Collection<Notice> noticeArray) throws IOException, JSONException
  {
    super(entity);
    // noticeArray must be non-null even when the reply failed, since its size is read first.
    int initialCount = noticeArray.size();
    if (status != ApiClient.ApiStatus.OK)
    {
      notices = null;
      totalCount = -1;
    }
    else
    {
      JSONObject json = this.json;
      JSONArray jsonList = json.getJSONArray("notices");

      int size = jsonList.length() + initialCount;

      notices = new ArrayList<Notice>(size);

      if (initialCount != 0)
        notices.addAll(noticeArray);

      for (int i = 0; i < jsonList.length(); i++)
      {
        try
        {
          JSONObject itemJson = (JSONObject) jsonList.get(i);
          Notice notice = new Notice(itemJson);
          notices.add(notice);
        }
        catch (Exception e)
        {
          // A notice that fails to parse is kept as a null placeholder so that each later entry
          // keeps its position, which the cache write-back in NoticeListTask counts on.
          notices.add(null);
        }
      }

      totalCount = json.getInt("totalCount");
    }
  }
}
