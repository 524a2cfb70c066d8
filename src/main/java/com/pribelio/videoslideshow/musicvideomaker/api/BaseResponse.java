/*
 * Base for the API replies: reads the whole HTTP entity as text, parses it as a JSON object and
 * maps its "status" field onto ApiStatus, which the subclasses here check before reading their own
 * fields from json. The no-argument form builds a reply with no JSON that counts as OK.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;

import java.io.IOException;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseResponse
{
  private static final String TAG = BaseResponse.class.getSimpleName();

  protected ApiStatus status;

  protected String body = null;

  protected final JSONObject json;

  protected BaseResponse()
  {
    json = null;
    status = ApiStatus.OK;
  }

  /**
   * Parse failures are thrown to the caller. The status word is upper-cased in the US locale, so
   * "ok" maps to OK, and an unknown word makes ApiStatus.valueOf throw IllegalArgumentException.
   */
  protected BaseResponse(HttpEntity entity) throws IOException, JSONException
  {
    String jsonString = EntityUtils.toString(entity);
    body = jsonString;
    ErrorLog.verbose(TAG, jsonString);
    json = new JSONObject(jsonString);
    String statusString = json.getString("status");

    if (statusString == null)
    {
      status = ApiStatus.ERROR;
      ErrorLog.error(TAG, "statusString == null");
    }
    else
    {
      status = ApiStatus.valueOf(statusString.toUpperCase(Locale.US));
      if (status != ApiStatus.OK)
      {
        ErrorLog.error(TAG, "mStatus: " + status);
      }
    }
  }

  public ApiStatus getStatus()
  {
    return this.status;
  }
}
