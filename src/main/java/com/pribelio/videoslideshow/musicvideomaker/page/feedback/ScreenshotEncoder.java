/*
 * Turns a screenshot URI into a JPEG attachment that fits 1920 by 1080 in its own orientation.
 * loadScreenshot decodes the image through the content resolver and hands it to
 * saveScaledScreenshot. That method scales the image down if needed, writes it to the app cache
 * directory and loads the written file as a FeedbackData.Attachment. An IOException while
 * decoding, a failed compress, and IO or out-of-memory errors while saving all yield null.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.torletro.util.IoUtil;
import com.pribelio.videoslideshow.musicvideomaker.App;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

final class ScreenshotEncoder
{
    static FeedbackData.Attachment loadScreenshot(Uri uri)
    {
        FeedbackData.Attachment attachment = null;
        if (uri != null)
        {
            try
            {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(App.getContext().getContentResolver(), uri);
                if (bitmap != null)
                {
                    attachment = saveScaledScreenshot(bitmap);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return attachment;
    }

    private static FeedbackData.Attachment saveScaledScreenshot(Bitmap bitmap)
    {

        float scaleW = 1;
        float scaleH = 1;
        int maxW = 1920;
        int maxH = 1080;
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        // The long side is limited to 1920 and the short side to 1080 in either orientation, and
        // the smaller scale keeps the aspect ratio: for 3000x2000, scaleW = 0.64 and scaleH =
        // 0.54, giving 1620x1080.
        if (w > h)
        {
            if (w > maxW)
            {
                scaleW = maxW / (float)w;
            }
            if (h > maxH)
            {
                scaleH = maxH / (float)h;
            }
        }
        else
        {
            if (h > maxW)
            {
                scaleW = maxW / (float)h;
            }
            if (w > maxH)
            {
                scaleH = maxH / (float)w;
            }
        }
        float finalScaleFactor = Math.min(scaleW, scaleH);
        // Images already within the limits are compressed at their original size.
        if (finalScaleFactor < 1)
        {
            Matrix matrix = new Matrix();
            matrix.postScale(finalScaleFactor, finalScaleFactor);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
        }


        if (bitmap == null) return null;

        // The millisecond timestamp gives each cached file its own name unless two are written
        // within the same millisecond.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        String path = App.getContext().getCacheDir().toString() + File.separator + "ACD_" + timeStamp + ".jpg";
        FeedbackData.Attachment attachment;
        try
        {
            FileOutputStream file = new FileOutputStream(path);
            boolean result = bitmap.compress(Bitmap.CompressFormat.JPEG, 70, file);
            IoUtil.closeQuietly(file);
            if (!result)
            {
                attachment = null;
            }
            else
            {
                // The EXIF data is rewritten to mark no rotation and to give the scaled size,
                // matching the pixels as stored.
                ExifInterface exif = new ExifInterface(path);
                exif.setAttribute("Orientation", "0");
                exif.setAttribute("ImageWidth", String.valueOf(bitmap.getWidth()));
                exif.setAttribute("ImageLength", String.valueOf(bitmap.getHeight()));
                exif.saveAttributes();
                attachment = FeedbackData.loadAttachment(path);
            }
        }
        catch (IOException | OutOfMemoryError e)
        {
            e.printStackTrace();
            attachment = null;
        }
        return attachment;
    }
}
