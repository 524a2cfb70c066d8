package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;

/**
 * Test shadow of MediaStore.Images.Media: getBitmap decodes the image the Uri opens, as the
 * platform does (Robolectric's own gives a blank 100x100 bitmap under native graphics).
 */
@Implements(MediaStore.Images.Media.class)
public class DecodedMediaImages {
    @Implementation
    protected static Bitmap getBitmap(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }
}
