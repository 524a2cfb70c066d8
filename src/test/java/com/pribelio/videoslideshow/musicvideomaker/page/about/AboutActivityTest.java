/*
 * Drives the About page under Robolectric. It checks the version, build and toolbar texts the page
 * shows, then taps the licence row and confirms that the tap starts the open-source detail page.
 * It builds that page from the started intent, waits for the licence text to appear, and checks
 * its heading and two entries it must contain.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
    @Test
    public void licenceRowOpensTheLicenceText() throws Exception {
        // setup() takes the page through create, start and resume, so its views exist and their
        // texts are set before they are read.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("2.6.1", ((TextView) about.findViewById(R.id.aboutVersionNumber)).getText().toString());
        assertEquals("59206", ((TextView) about.findViewById(R.id.aboutBuildNumber)).getText().toString());
        assertEquals("About", ((TextView) about.findViewById(R.id.topToolbarTitle)).getText().toString());

        about.findViewById(R.id.aboutOpenSourceLicense).performClick();
        // The shadow only records the started intent and does not build the page, so the detail
        // page is built from that intent below.
        Intent next = shadowOf(about).getNextStartedActivity();
        assertEquals(OpenSourceDetailActivity.class.getName(), next.getComponent().getClassName());

        OpenSourceDetailActivity detail = Robolectric.buildActivity(OpenSourceDetailActivity.class, next).setup().get();
        TextView text = (TextView) detail.findViewById(R.id.openSourceDetail);
        // The text is read on a background thread and set on the main thread.
        for (int i = 0; i < 500 && text.getText().length() == 0; i++) {
            // This allows at most 500 rounds of 10 ms, about 5 s. Each round idles the main looper
            // so that the text posted from the background thread can be set.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        String licence = text.getText().toString();
        assertTrue(licence.startsWith("Open source licenses\n"));
        assertTrue(licence.contains("Apache License"));
        assertTrue(licence.contains("Glide 3.7.0"));
    }
}
