/*
 * Checks DeviceCapabilityDetector's bookkeeping in a SeenFlagStore after a failed 1080p 60 fps
 * encode probe. The four encode tiers are first marked as supported. Detection then runs twice,
 * and only that probe's skip counter is expected to go from 1 to 2, with the probe still reported
 * as unsupported.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivityTest;
import com.torletro.util.SeenFlagStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceCapabilityDetectorTest {
    @Test
    public void failed1080p60ProbeCountsItsOwnSkips() throws Exception {
        final SeenFlagStore store = new SeenFlagStore();
        for (String tier : new String[]{"support720To720encode", "support1080To1080encode", "support2160To1080encode", "support2160To2160encode"}) {
            store.putBoolean(tier, true);
        }
        // The probe clips here are placeholders: the 60 fps probe fails, and the next two launches skip it.
        DeviceCapabilityDetector.runDetection();
        // The first run records its result asynchronously, so the test waits for the counter. The
        // default of -1 tells an absent key apart from a stored zero.
        LauncherActivityTest.await(() -> store.getInt("times_skip_1080_60fps_detect", -1) == 1);
        DeviceCapabilityDetector.runDetection();
        // The second run is checked without waiting, so the detector must update the skip counter
        // before runDetection returns.
        assertEquals(2, store.getInt("times_skip_1080_60fps_detect", -1));
        assertFalse(store.contains("times_skip_720pTo720p_detect"));
        assertFalse(DeviceCapabilityDetector.supports1080p60fpsEncode());
    }
}
