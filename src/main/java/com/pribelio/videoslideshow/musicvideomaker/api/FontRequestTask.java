/*
 * Posts a list of font names to the font-list endpoint and passes the parsed FontListResponse to a
 * ResultCallback. One constructor wraps a FontRequestListener in such a callback, which then
 * downloads each font the reply lists and loads its typeface. All of this runs on the thread that
 * calls run: the request, the callback and, in the listener form, every download, one after
 * another. Cancellation is a flag that run reads only after the reply has been parsed, so it
 * changes which callback fires but does not stop the request.
 */
package com.pribelio.videoslideshow.musicvideomaker.api;

import android.net.http.AndroidHttpClient;
import android.util.Log;

import com.pribelio.videoslideshow.musicvideomaker.download.FileDownloadTask;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient.ApiStatus;
import com.pribelio.videoslideshow.musicvideomaker.task.Fraction;
import com.pribelio.videoslideshow.musicvideomaker.util.FontInfo;
import com.pribelio.videoslideshow.musicvideomaker.util.FontManager;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class FontRequestTask extends BaseTask
{
  public static interface FontRequestCallback extends ResultCallback<FontListResponse, ApiError, Void>{}

  /**
   * Progress of a font download in bytes, then its end; the style dialog shows both in its list.
   */
  public static interface FontRequestListener
  {
    void onFontDownloadFinish(boolean success);
    void onFontDownloadUpdate(long downloaded, long total);
  }

  private String TAG = FontRequestTask.class.getName();
  private final ApiClient client;
  private final FontRequestCallback callback;
  private final ArrayList<String> fonts;
  protected AtomicBoolean cancelled = new AtomicBoolean(false);

  public FontRequestTask(ApiClient apiClient, ArrayList<String> fontList, FontRequestCallback requestCallback)
  {
    this.client = apiClient;
    this.callback = requestCallback;
    this.fonts = fontList;
  }

  /**
   * Requests the fonts and downloads each one the reply lists into the file of its catalogue entry
   * (FontManager), kept in the entry's extra while it runs, then loads its face: the listener
   * hears of the bytes and of the end, true when every font is ready.
   */
  public FontRequestTask(ApiClient apiClient, ArrayList<String> fontList, final FontRequestListener listener)
  {
    this(apiClient, fontList, new FontRequestCallback()
    {
      @Override
      public void onResult(FontListResponse result)
      {
        boolean success = true;
        // One font failing does not stop the loop. Because && short-circuits within a font, a null
        // or unknown entry skips its download and a failed download skips loading, but later fonts
        // are still handled; e.g. with two fonts where the first download fails, the second is
        // still fetched and success ends false.
        for (FontInfo served : result.fonts)
        {
          FontInfo font = served == null ? null : FontManager.FontRegistry.getFont(served.fontId);
          success &= font != null && download(font, served.fontPath, listener) && FontManager.loadTypeface(font);
        }
        listener.onFontDownloadFinish(success);
      }

      @Override
      public void onError(ApiError error)
      {
        listener.onFontDownloadFinish(false);
      }

      @Override
      public void onCancel(Void result)
      {
        listener.onFontDownloadFinish(false);
      }
    });
  }

  /**
   * Runs the FileDownloadTask synchronously on this thread and returns true only when it reached
   * onResult; an error or a cancellation leaves done[0] false. The one-element array lets the
   * anonymous callback set a result that the method can read back.
   */
  private static boolean download(final FontInfo font, String url, final FontRequestListener listener)
  {
    final boolean[] done = new boolean[1];
    font.extra = new FileDownloadTask(URI.create(url), new File(font.fontPath), new FileDownloadTask.DownloadCallback()
    {
      @Override
      public void onResult(File file)
      {
        done[0] = true;
      }

      @Override
      public void onError(ApiError error)
      {
      }

      @Override
      public void onCancel()
      {
      }

      @Override
      public void onProgress(Fraction progress)
      {
        // Forwards the bytes read so far and the content length that the download reports for each
        // chunk.
        listener.onFontDownloadUpdate(progress.numerator, progress.denominator);
      }
    });
    font.extra.run();
    return done[0];
  }

  @Override
  public void run()
  {
    Log.d(TAG, "run");
    try
    {
      HttpEntity entity = null;
      Log.d(TAG, "mFonts.size() = " + fonts.size());

      // With no fonts, no request is sent and the null entity is still passed to FontListResponse.
      if ((fonts == null) || (fonts.size() == 0))
      {
      }
      else
      {
        AndroidHttpClient httpClient = client.httpClient;
        HttpPost httpPost = new HttpPost();
        httpPost.setURI(new URI(ApiClient.getFontListUrl()));

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        
        // Each name becomes its own repeated "fonts" form field, e.g. two names give
        // fonts=a&fonts=b.
        for (Iterator<String> iterator = fonts.iterator(); iterator.hasNext();)
        {
          String font = (String) iterator.next();
          nvps.add(new BasicNameValuePair("fonts", font));
        }

        httpPost.setEntity(new UrlEncodedFormEntity(nvps));
        HttpResponse response = httpClient.execute(httpPost);
        entity = response.getEntity();
      }
      
      FontListResponse resp = new FontListResponse(entity);

      ApiStatus status = resp.getStatus();

      // Cancellation takes precedence over the reply's status: a cancelled task calls onCancel
      // even when the server answered OK.
      if (cancelled.get())
      {
        callback.onCancel(null);
      }
      else if (status != ApiStatus.OK)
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
      Log.e(TAG, "run" + " e = ", e);
      // The callbacks run inside the try, so an exception thrown from onResult, onError or
      // onCancel also ends here and is reported through onError, with the exception and no status.
      callback.onError(new ApiError(null, e));
    }
    finally
    {
      Log.d(TAG, "finally");
    }
  }  

  public final void cancel()
  {
    Log.d(TAG, "cancel task");
    cancelled.set(true);
  }

  @Override
  public final void onFailure(ApiError error)
  {
    callback.onError(error);
  }
}
