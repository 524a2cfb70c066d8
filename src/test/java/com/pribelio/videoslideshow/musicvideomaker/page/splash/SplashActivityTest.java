/*
 * Tests which page the splash screen starts once its background tasks finish. Normally it starts
 * the launcher, from a notification it starts the notices, and if it was stopped before the tasks
 * ended it starts the launcher on return. SplashActivity keeps a static flag that marks the tasks
 * as already run for the process, so setUp clears it before every test.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import org.robolectric.android.controller.ActivityController;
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
        // Builds and fully sets up the splash with the given intent, polls until it has started an
        // activity, then pops and returns that intent.
        final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, start).setup().get();
        LauncherActivityTest.await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void splashOpensTheLauncher() throws Exception {
        assertEquals(LauncherActivity.class.getName(), leave(new Intent()).getComponent().getClassName());
    }

    @Test
    public void splashLeftBeforeItsTasksEndOpensTheLauncherOnReturn() throws Exception {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class, new Intent()).create().start();
        final SplashActivity splash = controller.get();
        // Waits for the splash to record a launch for later; since it was only created and
        // started, never resumed, nothing may have been started yet, as the next line asserts.
        LauncherActivityTest.await(() -> ReflectionHelpers.<Boolean>getField(splash, "pendingLaunch"));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        // Stopping, restarting and resuming brings the splash back to the front, and that is where
        // it starts the pending launch.
        controller.stop().restart().resume();
        assertEquals(LauncherActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void splashFromANotificationOpensTheNotices() throws Exception {
        Intent start = new Intent().putExtra("INTENT_FROM_NOTIFICATION", true);
        assertEquals(NoticeActivity.class.getName(), leave(start).getComponent().getClassName());
    }
}
