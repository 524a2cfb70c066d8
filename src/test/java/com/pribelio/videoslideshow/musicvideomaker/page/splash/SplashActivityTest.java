package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivityTest;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    @Before
    public void setUp() {
        // The splash runs its tasks once a process.
        ReflectionHelpers.setStaticField(SplashActivity.class, "splashShown", false);
    }

    /** The page the splash opens once its tasks have finished. */
    public static Intent leave(Intent start) throws Exception {
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        LauncherActivityTest.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheLauncher() throws Exception {
        assertEquals(LauncherActivity.class.getName(), leave(new Intent()).getComponent().getClassName());
    }

    @Test
    public void splashFromANotificationOpensTheNotices() throws Exception {
        Intent start = new Intent().putExtra("INTENT_FROM_NOTIFICATION", true);
        assertEquals(NoticeActivity.class.getName(), leave(start).getComponent().getClassName());
    }
}
