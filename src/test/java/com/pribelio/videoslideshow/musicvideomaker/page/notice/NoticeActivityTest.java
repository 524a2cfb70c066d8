/*
 * Tests the notice page against a local server that is started for each test from a temporary
 * folder: listing and paging, reuse of cached notices across sessions, the retry dialog after a
 * bad response, a notice with a missing field, and where Back leads. @Before starts the server
 * over the folder, and the tests rewrite the folder's notices.json to change what it returns. The
 * open helper builds the activity and waits until the list holds enough groups. Between sessions
 * the tests clear a static cache in NoticeStatusTask by reflection, so each new activity starts
 * without the in-memory status.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.setting.SettingActivity;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClientTest;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class NoticeActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // The tests later read and rewrite notices.json in this folder, so the server has placed
        // that file there by the time this returns.
        server = ApiClientTest.startServer(folder.getRoot());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * setup() creates, starts and resumes the activity. The wait uses at least `groups` because
     * paging may already have added more. With 0 the condition holds at once, which the error test
     * relies on.
     */
    private static ExpandableListView open(ActivityController<NoticeActivity> controller, int groups) throws Exception {
        final ExpandableListView list = controller.setup().get().findViewById(R.id.noticeExpandableListView);
        ApiClientTest.await(() -> list.getExpandableListAdapter().getGroupCount() >= groups);
        return list;
    }

    /**
     * Returns the text of a group row's feature field, the title the assertions compare.
     */
    private static String feature(View row) {
        return ((TextView) row.findViewById(R.id.NoticeItemFeature)).getText().toString();
    }

    @Test
    public void listShowsTheServersNoticesAndPagesOn() throws Exception {
        // Notices up to 15 were seen on an earlier visit.
        App.getContext().getSharedPreferences("ACD_ANDROID_SETTING", 0).edit()
                .putLong(NewBadgeTracker.getSeenMaxTidKey(NewBadgeTracker.NoticeViewKind.NoticeView), 15L).commit();
        // The seen-id preference is committed before the activity is built, so the page reads it
        // when it decides which rows get the new icon.
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class);
        ExpandableListView list = open(controller, 15);
        // Exactly 15 after the first load: one page, before any scroll asks for more.
        assertEquals(15, list.getExpandableListAdapter().getGroupCount());
        View first = list.getChildAt(0);
        assertEquals("Version 2.6.1", feature(first));
        assertEquals("2024-06-10", ((TextView) first.findViewById(R.id.NoticeItemDate)).getText().toString());
        // Row 0 shows the new icon and row 2 does not, so the icon depends on each notice's id
        // compared with the stored 15.
        assertEquals(View.VISIBLE, first.findViewById(R.id.NoticeItemNewIcon).getVisibility());
        assertEquals(View.INVISIBLE, list.getChildAt(2).findViewById(R.id.NoticeItemNewIcon).getVisibility());

        // A tap opens the row to its description and action, which opens the link.
        list.performItemClick(first, 0, list.getItemIdAtPosition(0));
        // The condition is already true; the call only runs whatever await does before its first
        // check, so the expanded group's child row exists when it is read next.
        ApiClientTest.await(() -> true);
        // Expanding group 0 puts its child row at position 1, just under the group row.
        View child = list.getChildAt(1);
        assertEquals("This version fixes crashes and makes the editor faster.",
                ((TextView) child.findViewById(R.id.NoticeItemDescription)).getText().toString());
        child.findViewById(R.id.NoticeItemAction).performClick();
        // The action button starts a VIEW intent for the notice's link instead of handling it
        // inside the page.
        Intent view = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/news", view.getDataString());

        // Scrolled to the end, the list asks for the next page.
        list.setSelection(list.getCount() - 1);
        // Selecting the last position triggers the next page: the second page adds 2 groups, 15 to
        // 17.
        ApiClientTest.await(() -> list.getExpandableListAdapter().getGroupCount() == 17);
        assertEquals(17, list.getExpandableListAdapter().getGroupCount());
        // A second scroll to the end must not break the list. Its last row is then the notice
        // titled "Welcome to Music Video Maker".
        list.setSelection(list.getCount() - 1);
        ApiClientTest.await(() -> true);
        assertEquals("Welcome to Music Video Maker", feature(list.getChildAt(list.getChildCount() - 1)));
    }

    @Test
    public void secondOpenInANewSessionIsServedFromTheCache() throws Exception {
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class);
        open(controller, 15);
        // Destroying the first activity ends that session before the file on the server changes.
        controller.pause().stop().destroy();

        // The server's text changes while its last-modified time stays: a new session shows the
        // cached notices.
        File notices = new File(folder.getRoot(), "notices.json");
        // The old modification time is read before the rewrite and put back after it. The server
        // then reports the same last-modified time, so the page keeps its cached copy even though
        // the text differs.
        long lastModified = notices.lastModified();
        String json = new String(Files.readAllBytes(notices.toPath()), StandardCharsets.UTF_8);
        Files.write(notices.toPath(), json.replace("Version 2.6.1", "Version 2.7").getBytes(StandardCharsets.UTF_8));
        notices.setLastModified(lastModified);
        // Clearing the static cachedStatus makes the next activity act as a new session rather
        // than reuse the status already held in memory.
        ReflectionHelpers.setStaticField(com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusTask.class, "cachedStatus", null);
        ExpandableListView list = open(Robolectric.buildActivity(NoticeActivity.class), 15);
        assertEquals("Version 2.6.1", feature(list.getChildAt(0)));

        // A newer last-modified time reloads the list from the server.
        notices.setLastModified(lastModified + 60000);
        // The cache is cleared again. This time the modification time is 60 s newer, so the page
        // must fetch, and row 0 reads "Version 2.7".
        ReflectionHelpers.setStaticField(com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusTask.class, "cachedStatus", null);
        list = open(Robolectric.buildActivity(NoticeActivity.class), 15);
        assertEquals("Version 2.7", feature(list.getChildAt(0)));
    }

    @Test
    public void serverErrorShowsTheRetryDialog() throws Exception {
        File notices = new File(folder.getRoot(), "notices.json");
        // The valid JSON is kept so it can be put back before the retry.
        byte[] json = Files.readAllBytes(notices.toPath());
        // An unparsable body is written to make the load fail.
        Files.write(notices.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class);
        ExpandableListView list = open(controller, 0);
        // The test waits for a dialog that has a message view, so it skips any earlier dialog
        // without one.
        ApiClientTest.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(App.getResString(R.string.more_error), ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertEquals("Retry", ((TextView) dialog.findViewById(R.id.dialog_positive)).getText().toString());

        // The good file is restored before Retry is pressed, so the second request succeeds and
        // fills the same activity's list.
        Files.write(notices.toPath(), json);
        dialog.findViewById(R.id.dialog_positive).performClick();
        ApiClientTest.await(() -> ((ExpandableListView) controller.get().findViewById(R.id.noticeExpandableListView)).getExpandableListAdapter().getGroupCount() == 15);
        // The list is looked up again from the activity after the retry instead of reusing the
        // earlier reference.
        list = controller.get().findViewById(R.id.noticeExpandableListView);
        assertEquals("Version 2.6.1", feature(list.getChildAt(0)));
    }

    @Test
    public void badNoticeKeepsItsPlaceAsAnEmptyRow() throws Exception {
        File notices = new File(folder.getRoot(), "notices.json");
        String json = new String(Files.readAllBytes(notices.toPath()), StandardCharsets.UTF_8);
        // Removing one notice's description leaves that entry in the list. The assertions show it
        // stays in its place (group 1) with an empty feature, and the rows after it are unchanged.
        Files.write(notices.toPath(), json.replace("\"desc\": \"Animated particle stickers are in the sticker store.\",", "").getBytes(StandardCharsets.UTF_8));
        ExpandableListView list = open(Robolectric.buildActivity(NoticeActivity.class), 15);
        assertEquals("", feature(list.getChildAt(1)));
        assertEquals("Help videos", feature(list.getChildAt(2)));
        // With group 1 expanded, its child sits at position 2; its description is empty too.
        list.expandGroup(1);
        ApiClientTest.await(() -> true);
        assertEquals("", ((TextView) list.getChildAt(2).findViewById(R.id.NoticeItemDescription)).getText().toString());
        // A bad entry on the first page does not stop paging, and the second page still brings the
        // total to 17.
        list.setSelection(list.getCount() - 1);
        ApiClientTest.await(() -> list.getExpandableListAdapter().getGroupCount() == 17);
        assertEquals(17, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void backLeavesForTheLauncherOrTheSettings() throws Exception {
        ActivityController<NoticeActivity> controller = Robolectric.buildActivity(NoticeActivity.class);
        open(controller, 15);
        // Opened without extras, Back starts LauncherActivity with FLAG_ACTIVITY_CLEAR_TOP set.
        controller.get().onBackPressed();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // With BACK_TO_SETTING true and the activity not the task root, Back starts
        // SettingActivity and finishes the page.
        controller = Robolectric.buildActivity(NoticeActivity.class, new Intent(App.getContext(), NoticeActivity.class).putExtra("BACK_TO_SETTING", true));
        open(controller, 15);
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.get().onBackPressed();
        assertEquals(SettingActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(controller.get().isFinishing());
    }
}
