/*
 * Robolectric tests of the settings page. In the first test each entry row is clicked, then the
 * test checks the activity it starts, the dialog it shows, or the flag it resets. The second test
 * checks that the Upgrade and Rate us rows are hidden once the saved upgrade flag is set and the
 * rate-us prompt flag is false, while the tips row stays visible. The click helper drains the main
 * looper before it reads the next started activity, so work that a click posts runs before the
 * result is checked.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.about.AboutActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.feedback.EditFeedbackActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivityTest;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.PrefsHelper;
import com.pribelio.videoslideshow.musicvideomaker.util.PromptFlag;
import com.pribelio.videoslideshow.musicvideomaker.widget.InAppPurchaseDialog;
import com.torletro.util.SeenFlagStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {
    /**
     * Clicks the view with the given id, runs every task queued on the main looper, then pops the
     * next started activity intent. The result is null when the click started nothing, so callers
     * that check a dialog or a toast simply ignore it.
     */
    private static Intent click(SettingActivity settings, int id) {
        settings.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(settings).getNextStartedActivity();
    }

    @Test
    public void entriesOpenTheirPages() throws Exception {
        LauncherActivityTest.pointAtServer();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        Intent next = click(settings, R.id.settingNotice);
        assertEquals(NoticeActivity.class.getName(), next.getComponent().getClassName());
        // The notice page is built and set up from the exact intent the settings page produced, so
        // its creation runs with those extras; the feedback page below is built the same way.
        Robolectric.buildActivity(NoticeActivity.class, next).setup();
        next = click(settings, R.id.settingFeedback);
        assertEquals(EditFeedbackActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(EditFeedbackActivity.class, next).setup();
        next = click(settings, R.id.settingAbout);
        assertEquals(AboutActivity.class.getName(), next.getComponent().getClassName());

        // Upgrade: the purchase dialog.
        click(settings, R.id.settingUpgrade);
        // The dialog is looked up by its tag in the platform fragment manager; if nothing has that
        // tag, the cast gives null and the isAdded call fails the test.
        assertTrue(((InAppPurchaseDialog) settings.getFragmentManager().findFragmentByTag("InAppPurchaseDialog")).isAdded());

        // Rate us: the prompt, whose Rate opens the app's store page.
        click(settings, R.id.settingRateUs);
        // The rate prompt is the latest dialog shown; clicking its positive button is what starts
        // the store intent checked on the next line.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        assertEquals(Uri.parse("market://details?id=" + settings.getPackageName()), shadowOf(settings).getNextStartedActivity().getData());

        // The editor's tips show again.
        new SeenFlagStore().putBoolean("ScreenHelpTrim", false);
        click(settings, R.id.settingShowTips);
        assertTrue(new SeenFlagStore().getBoolean("ScreenHelpTrim", false));
        assertEquals(settings.getString(R.string.setting_tips_shown_again), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeAndRateUsOnlyWhereAllowed() {
        // The upgrade flag is saved as true and the rate-us prompt flag as false before the page
        // is built, because the page reads them when it sets its rows up.
        PrefsHelper.saveBoolean("KEY_UPGRADE_FLAG", true, App.getContext());
        new SeenFlagStore().putBoolean(PromptFlag.SETTING_SHOW_RATE_US.key, false);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.settingUpgrade).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.settingRateUs).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.settingShowTips).getVisibility());
    }
}
