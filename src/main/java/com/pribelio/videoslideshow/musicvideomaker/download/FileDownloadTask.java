/*
 * Streams an HTTP GET into a target file in 64 KiB chunks, all on the thread that calls run. After
 * each chunk it reports a Fraction of bytes read over the entity's content length, and it passes
 * the finished File at the end. cancel sets a flag that is checked before each read. A cancelled
 * or failed download deletes its target file.
 */
package com.pribelio.videoslideshow.musicvideomaker.download;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.BaseTask;
import com.pribelio.videoslideshow.musicvideomaker.api.ProgressCallback;
import com.pribelio.videoslideshow.musicvideomaker.task.Fraction;
import com.pribelio.videoslideshow.musicvideomaker.util.NetworkUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;

public class FileDownloadTask extends BaseTask
{
  private static final String TAG = FileDownloadTask.class.getSimpleName();
  public static interface DownloadCallback extends ProgressCallback<File, ApiError, Void, Fraction>{}

  /**
   * Last progress reported, or null before the first chunk; a new Fraction replaces it on each
   * chunk.
   */
  public Fraction progress;
  private DownloadCallback callback;
  protected URI url;
  private final File target;
  protected AtomicBoolean cancelled = new AtomicBoolean(false);

  public FileDownloadTask(URI url, File targetFile, DownloadCallback downloadCallback)
  {
    this.url = url;
    this.target = targetFile;
    this.callback = downloadCallback;
    progress = null;
  }

  @Override
  public void run()
  {
    InputStream input = null;
    FileOutputStream fileOutput = null;
    BufferedOutputStream writer = null;
    ErrorLog.debug(TAG, "run");
    try
    {
      HttpGet httpGet = new HttpGet();
      httpGet.setURI(url);
      HttpResponse response = NetworkUtils.getHttpClient().execute(httpGet);
      int statusCode = response.getStatusLine().getStatusCode();
      // Any status outside 200 to 299 aborts the request and goes to the catch block, which
      // deletes the target and calls onError.
      if (statusCode < 200 || statusCode >= 300)
      {
        httpGet.abort();
        throw new IOException("Unexpected HTTP status " + statusCode);
      }
      HttpEntity entity = response.getEntity();

      // HttpEntity gives a negative length when the server sends none, and that value becomes the
      // denominator of every Fraction.
      long contentLength = entity.getContentLength();

      input = entity.getContent();

      byte[] bytes = new byte[64 * 1024];
      int readCount, totalRead = 0;

      File tmpFile = this.target;
      // The target is written in place, so a partly written file sits at this path until the
      // download ends.
      fileOutput = new FileOutputStream(tmpFile);

      writer = new BufferedOutputStream(fileOutput);
      while (true)
      {
        if (cancelled.get())
        {
          ErrorLog.debug(TAG, "call mCallback.cancel()");
          callback.onCancel();
          httpGet.abort();
          // Returning here still runs the finally block, which closes the streams and deletes the
          // partial file.
          return;
        }

        readCount = input.read(bytes);
        if (readCount < 0)
          break;

        //write the buffered bytes to local storage.
        writer.write(bytes, 0, readCount);
        totalRead += readCount;
        progress = new Fraction(totalRead, contentLength);
        callback.onProgress(progress);
        if (readCount <= 0)
          break;
      }

      //All contents are written to disk thus close the connection.
      writer.flush();
      writer.close();
      fileOutput.close();

      input.close();

      ErrorLog.debug(TAG, "call mCallback.complete()");
      callback.onResult(target);
    }
    catch (Exception e)
    {
      ErrorLog.logException(TAG, "", e);
      target.delete(); //Delete current downloaded file
      // The callbacks run inside the try, so an exception from onProgress or onResult also deletes
      // the file and leads to onError.
      callback.onError(new ApiError(null, e));
    }
    finally
    {
      try
      {
        if (input != null)
          input.close();
        if (writer != null)
          writer.close();
        if (fileOutput != null)
          fileOutput.close();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }

      // The flag is checked again here, so a cancel that arrives after the loop also deletes the
      // file, even after onResult has run.
      if (cancelled.get())
        target.delete(); //Delete current downloaded file
      ErrorLog.debug(TAG, "finally");
    }
  }

  public final void cancel()
  {
    ErrorLog.debug(TAG, "cancel task");
    cancelled.set(true);
  }

  @Override
  public final void onFailure(ApiError error)
  {
    callback.onError(error);
  }
}
