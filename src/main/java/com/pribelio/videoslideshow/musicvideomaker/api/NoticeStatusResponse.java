/*
 * Reads the noticeStatus object of an OK reply into a SyncMarker. noticeStatus stays null when the
 * status is not OK or when SyncMarker rejects the object.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.util.SyncMarker;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeStatusResponse extends BaseResponse
{
  private final String TAG13 = NoticeStatusResponse.class.getName();

  public SyncMarker noticeStatus;

  public NoticeStatusResponse(HttpEntity entity) throws IOException, JSONException
  {
    super(entity);
    if (status != ApiClient.ApiStatus.OK)
    {
      noticeStatus = null;
    }
    else
    {
      // A missing noticeStatus key throws JSONException out of the constructor, since only the
      // SyncMarker call is guarded.
      JSONObject obj = json.getJSONObject("noticeStatus");
      try
      {
        noticeStatus = new SyncMarker(obj);
      }
      catch (Exception e)
      {
        ErrorLog.logException(TAG13, "Exception: ", e);
        noticeStatus = null;
      }
    }
  }
}
