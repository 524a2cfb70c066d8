/*
 * Posts a FeedbackRequest over HTTP and reports the outcome as a SendResult. send wraps
 * sendWithRetry in a retry policy that allows three attempts. When the server answers 420,
 * sendWithRetry waits three seconds and calls the policy's sendOnce, which calls sendWithRetry
 * again with the same policy object, so one retry count is shared across the recursive attempts.
 * Each attempt opens and disconnects its own connection.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import com.torletro.util.IoUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

final class FeedbackSender
{
    private final SendResult successResult = new SendResult(true, null, "");

    public final SendResult send(FeedbackRequest request)
    {
        return sendWithRetry(request, new RetryPolicy()
        {
            // Starts at 3 and is decremented before being checked, so the first two 420 responses
            // trigger a retry and the third ends the sequence: at most three requests in all.
            private int retriesLeft = 3;

            @Override
            public final void consumeRetry()
            {
                this.retriesLeft--;
            }

            @Override
            public final boolean hasRetriesLeft()
            {
                return this.retriesLeft > 0;
            }

            @Override
            public final SendResult sendOnce(FeedbackRequest request)
            {
                return sendWithRetry(request, this);
            }
        });
    }

    private SendResult sendWithRetry(FeedbackRequest request, RetryPolicy policy)
    {
        // This local result is returned only after a retry or an IOException; every other path
        // returns its own result directly.
        SendResult result = new SendResult(false, new UnknownError("sendByPost"), "unknown");
        String urlStr = request.url;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(urlStr).openConnection();
            connection.setConnectTimeout(30000);
            // This sets a process-wide system property on every call, not a setting of this one
            // connection.
            System.setProperty("http.maxConnections", "10");
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setDoOutput(true);
            OutputStream out;
            // Any content type other than exactly application/x-www-form-urlencoded, including the
            // empty default, is sent as multipart.
            if ("application/x-www-form-urlencoded".equals(request.contentType))
            {
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // The body is encoded before the stream is opened; an UnsupportedEncodingException
                // is an IOException and lands in the catch below.
                String sendContent = request.toUrlEncodedString();
                try
                {
                    out = connection.getOutputStream();
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                    return new SendResult(false, e, "Failed in getOutputStream " + request.contentType);
                }
                DataOutputStream dataOutputStream = new DataOutputStream(out);
                dataOutputStream.writeBytes(sendContent);
                dataOutputStream.flush();
            }
            else
            {
                // The boundary is the current time in hex between "====" markers; 1700000000000 ms
                // gives ====18bcfe56800====.
                String boundary = "====" + Long.toHexString(System.currentTimeMillis()) + "====";
                connection.setRequestProperty("Content-Type", "multipart/form-data; " + "boundary=" + boundary);
                try
                {
                    out = connection.getOutputStream();
                }
                catch (UnknownHostException e)
                {
                    e.printStackTrace();
                    return new SendResult(false, e, "Failed in getOutputStream " + request.contentType);
                }
                PrintWriter writer = new PrintWriter(out);
                request.writeMultipartBody(writer, out, boundary);
            }
            // Closing the output stream ends the request body before the response code is read.
            IoUtil.closeQuietly(out);
            int responseCode = connection.getResponseCode();
            String responseMsg = connection.getResponseMessage();
            // Codes 400 to 599 count as failures, and only 420 is retried.
            if (400 <= responseCode && responseCode < 600)
            {
                if (responseCode == 420)
                {// start retry
                    policy.consumeRetry();
                    if (policy.hasRetriesLeft())
                    {
                        try
                        {
                            Thread.sleep(3000L);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        // The retried attempt's result becomes this attempt's result and is
                        // returned after this connection is disconnected in finally.
                        result = policy.sendOnce(request);
                    }
                    else
                    {
                        Throwable e = new SocketTimeoutException("FeedbackAgent - retry times exhausted - 3, " + responseCode);
                        return new SendResult(false, e, "Retry times exhausted : 3");
                    }
                }
                else
                { // other error
                    // Non-retryable errors also carry a SocketTimeoutException, which the activity
                    // turns into its time-out text, followed by the code and message.
                    Throwable e = new SocketTimeoutException("FeedbackAgent - retry times exhausted - 3, " + responseCode);
                    return new SendResult(false, e, "Result = " + responseCode + ", Message = " + responseMsg);
                }
            }
            else
            {
                // Any code below 400 reads the whole body, joining lines with no separator, and
                // returns it with success false and a null error; the caller treats a null error
                // as delivered.
                InputStream input = connection.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(input, "utf-8"));
                try
                {
                    StringBuilder builder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null)
                    {
                        builder.append(line);
                    }
                    return new SendResult(false, null, builder.toString());
                }
                finally
                {
                    IoUtil.closeQuietly(reader);
                    IoUtil.closeQuietly(input);
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            result = new SendResult(false, e, "Failed when send request");
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Outcome of one send: as built by sendWithRetry, error is null only when a response below 400
     * was read, and message holds that body or a description of the failure.
     */
    final class SendResult
    {
        final boolean success;
        final Throwable error;
        final String message;

        SendResult(boolean rst, Throwable cause, String msg)
        {
            success = rst;
            error = cause;
            message = msg;
        }
    }

    /**
     * Lets sendWithRetry retry without knowing the count: consumeRetry is called once per 420,
     * hasRetriesLeft decides whether to try again, and sendOnce runs the next attempt.
     */
    private interface RetryPolicy
    {
        SendResult sendOnce(FeedbackRequest request);

        void consumeRetry();

        boolean hasRetriesLeft();
    }
}
