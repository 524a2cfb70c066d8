/*
 * Drives the project list page under Robolectric with project files written to the mounted fake
 * storage, checking ordering, row selection, rename, delete, the version guard, the storage
 * permission, the layout switch and pull-to-refresh. setUp clears stored projects and the click
 * throttles before every test. writeProject saves files before the page starts; start then grants
 * storage, builds the page and waits until the adapter holds the expected rows. A row's buttons
 * act only after the row itself was tapped to select it, so tests tap the row (id 0) and lay out
 * again before its buttons.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.SparseLongArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.EditorActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.player.MoviePlayerActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.produce.ProduceActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.torletro.cesar.player.MoviePlayerTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProjectsActivityTest {
    /**
     * Both storage permissions, granted together by start and denied together in
     * deniedStorageOffersAReload.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void setUp() throws Exception {
        ProjectManagerTest.mountStorage();
        ProjectManagerTest.clearProjects();
        // The rows drop a second tap of an action within 700 ms, the hint's button any second tap.
        Field throttle = Class.forName(ProjectViewHolder.class.getName() + "$ClickThrottle").getDeclaredField("lastClickTimes");
        throttle.setAccessible(true);
        ((SparseLongArray) throttle.get(null)).clear();
        // Zeroed so the first tap on the hint's button in a test is never taken for a second one.
        ReflectionHelpers.setStaticField(DeviceUtils.class, "lastClickTime", 0L);
    }

    /** A saved project of one photo, made on the given day by the given version of the app. */
    static void writeProject(String fileName, String name, long created, long version) throws Exception {
        ProjectEditor editor = new ProjectEditor();
        editor.setProjectName(name);
        editor.setCreated(created);
        // The version is written into the file: 20170123 serves as an ordinary project, 20990101
        // as one from a newer app.
        editor.data.version = version;
        VideoClip photo = new VideoClip("/sdcard/DCIM/" + name + ".jpg");
        photo.mimeType = "image/jpeg";
        // The photo's out time and its entry's end are both 3000000 µs, so the project holds one
        // three-second clip.
        photo.outTimeUs = 3000000L;
        TimelineEntry entry = new TimelineEntry();
        entry.clip = photo;
        entry.endUs = 3000000L;
        editor.insertClip(0, -1, entry);
        // Written straight into the folder the page lists, under the given file name; the delete
        // test later checks this same path.
        try (FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "Video Editor/projects/" + fileName))) {
            editor.writeJson(writer);
        }
    }

    private static ProjectsActivity start(final int rows) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        final ProjectsActivity page = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        // The wait checks that the adapter exists before counting rows, because it is not yet set
        // while loading.
        MoviePlayerTest.await(() -> page.projectsList.getAdapter() != null && page.projectsList.getAdapter().getItemCount() == rows);
        // findViewHolderForAdapterPosition finds rows only after a layout pass, which layout
        // provides.
        layout();
        return page;
    }

    /** Lets the list lay out what its adapter told it. */
    private static void layout() {
        // Runs the main-looper work due within 100 ms of fake time, which includes the list's
        // pending layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static View row(ProjectsActivity page, int position, int id) {
        RecyclerView.ViewHolder holder = page.projectsList.findViewHolderForAdapterPosition(position);
        // An id of 0 stands for the row view itself rather than a view inside it.
        return id == 0 ? holder.itemView : holder.itemView.findViewById(id);
    }

    private static Dialog confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Taps the positive button of the dialog shown last.
        dialog.findViewById(R.id.dialog_positive).performClick();
        return dialog;
    }

    @Test
    public void selectedRowSharesEditsAndPlaysItsProject() throws Exception {
        writeProject("20170301_101500.acdproj", "Older", 1488000000000L, 20170123L);
        writeProject("20170302_101500.acdproj", "Newer", 1489000000000L, 20170123L);
        ProjectsActivity page = start(2);
        // The project with the later created time comes first, though it was written second.
        assertEquals("Newer", ((TextView) row(page, 0, R.id.projectItemTitle)).getText().toString());
        assertEquals("Older", ((TextView) row(page, 1, R.id.projectItemTitle)).getText().toString());

        // The buttons of a row that is not selected do nothing.
        row(page, 1, R.id.projectItemPlay).performClick();
        // No page was started, because row 1 was not yet selected.
        assertNull(shadowOf(page).getNextStartedActivity());
        row(page, 1, 0).performClick();
        layout();
        // Tapping a row selects it: its mask shows and the other row's mask stays gone.
        assertEquals(View.VISIBLE, row(page, 1, R.id.projectItemMask).getVisibility());
        assertEquals(View.GONE, row(page, 0, R.id.projectItemMask).getVisibility());

        Class<?>[] pages = {ProduceActivity.class, EditorActivity.class, MoviePlayerActivity.class};
        int[] buttons = {R.id.projectItemShare, R.id.projectItemEdit, R.id.projectItemPlay};
        for (int i = 0; i < buttons.length; i++) {
            // Three different buttons, so the per-action throttle drops none of them; each must
            // open its page with the selected project's file name in intent.project_info.
            row(page, 1, buttons[i]).performClick();
            Intent next = shadowOf(page).getNextStartedActivity();
            assertEquals(pages[i].getName(), next.getComponent().getClassName());
            ProjectInfo info = next.getParcelableExtra("intent.project_info");
            assertEquals("20170301_101500.acdproj", info.fileName);
        }
    }

    @Test
    public void renameKeepsFiftyCharactersAndTheListShowsIt() throws Exception {
        writeProject("20170301_101500.acdproj", "Older", 1488000000000L, 20170123L);
        final ProjectsActivity page = start(1);
        row(page, 0, R.id.projectItemTitle).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = (EditText) dialog.findViewById(R.id.dialog_input);
        assertEquals("Older", input.getText().toString());
        // 65 characters, so the kept name is the first 50 and ends in "characte".
        String name = "A long name that the dialog cuts at fifty characters, and no more";
        input.setText(name);
        confirm();
        // Waits for the row to show the cut name, then checks the saved project too, through
        // ProjectManagerTest.list.
        MoviePlayerTest.await(() -> ((TextView) row(page, 0, R.id.projectItemTitle)).getText().toString().equals(name.substring(0, 50)));
        assertEquals(name.substring(0, 50), ProjectManagerTest.list().get(0).name);
    }

    @Test
    public void deletingTheLastProjectOffersToCreateOne() throws Exception {
        writeProject("20170301_101500.acdproj", "Older", 1488000000000L, 20170123L);
        final ProjectsActivity page = start(1);
        row(page, 0, 0).performClick();
        layout();
        // Delete acts only on the selected row, and only after its dialog is confirmed.
        row(page, 0, R.id.projectItemDelete).performClick();
        confirm();
        MoviePlayerTest.await(() -> page.projectsList.getAdapter().getItemCount() == 0);
        // The file itself must be gone from storage, not only its row.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Video Editor/projects/20170301_101500.acdproj").exists());
        assertEquals(View.GONE, page.projectsList.getVisibility());
        assertEquals(page.getString(R.string.project_empty_hint), ((TextView) page.findViewById(R.id.view_hint_msg)).getText().toString());

        // With no project left, the hint's button opens the media picker with these extras and
        // closes this page.
        page.findViewById(R.id.view_hint_action).performClick();
        Intent picker = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaPickerActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(1, picker.getIntExtra("mediapicker.Tab_Types", 0));
        assertTrue(picker.getBooleanExtra("mediapicker.Show_Storyboard", false));
        assertTrue(page.isFinishing());
    }

    @Test
    public void firstOpenWithNoProjectOffersToCreateOne() throws Exception {
        final ProjectsActivity page = start(0);
        // With no project the page shows the hint instead of the list, and its button offers to
        // create one.
        MoviePlayerTest.await(() -> page.hintView.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.projectsList.getVisibility());
        assertEquals(page.getString(R.string.project_create_one), ((TextView) page.findViewById(R.id.view_hint_action)).getText().toString());
    }

    @Test
    public void projectOfANewerVersionIsNeitherPlayedNorEdited() throws Exception {
        writeProject("20170301_101500.acdproj", "Newer app", 1488000000000L, 20990101L);
        ProjectsActivity page = start(1);
        // Play and edit each open a dialog with their own message instead of a page; the first
        // dialog is dismissed before edit is tapped.
        row(page, 0, 0).performClick();
        layout();
        row(page, 0, R.id.projectItemPlay).performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(page.getString(R.string.project_load_fail_new_version), message.getText().toString());

        ShadowDialog.getLatestDialog().dismiss();
        row(page, 0, R.id.projectItemEdit).performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
        message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_message);
        assertEquals(page.getString(R.string.project_load_edit_new_version), message.getText().toString());
    }

    @Test
    public void deniedStorageOffersAReload() throws Exception {
        writeProject("20170301_101500.acdproj", "Older", 1488000000000L, 20170123L);
        final ProjectsActivity page = Robolectric.buildActivity(ProjectsActivity.class).setup().get();
        // start's grant is skipped here, so setup itself asks for storage, and the test answers
        // that request with its own code.
        int code = shadowOf(page).getLastRequestedPermission().requestCode;
        page.onRequestPermissionsResult(code, STORAGE, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(page.getString(R.string.project_permission_reload), ((TextView) page.findViewById(R.id.view_hint_action)).getText().toString());
        // No adapter is set while storage is denied.
        assertNull(page.projectsList.getAdapter());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        // Granting and then tapping the reload button must load the list without rebuilding the
        // page.
        page.findViewById(R.id.view_hint_action).performClick();
        MoviePlayerTest.await(() -> page.projectsList.getAdapter() != null && page.projectsList.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, page.projectsList.getVisibility());
    }

    @Test
    public void titleSwitchesBetweenGridAndList() throws Exception {
        writeProject("20170301_101500.acdproj", "Older", 1488000000000L, 20170123L);
        final ProjectsActivity page = start(1);
        // The page opens in the grid layout, with grid holders for its rows.
        assertTrue(page.projectsList.getLayoutManager() instanceof StaggeredGridLayoutManager);
        assertTrue(page.projectsList.findViewHolderForAdapterPosition(0) instanceof GridProjectHolder);

        page.findViewById(R.id.topToolbarTitle).performClick();
        // Switching rebuilds the list, so the test waits for the row again and lays it out before
        // checking the holder type.
        MoviePlayerTest.await(() -> page.projectsList.getAdapter().getItemCount() == 1);
        layout();
        assertTrue(page.projectsList.getLayoutManager() instanceof LinearLayoutManager);
        assertTrue(page.projectsList.findViewHolderForAdapterPosition(0) instanceof ListProjectHolder);
    }

    @Test
    public void pullToRefreshShowsAProjectMadeSince() throws Exception {
        writeProject("20170301_101500.acdproj", "Older", 1488000000000L, 20170123L);
        final ProjectsActivity page = start(1);
        // Written after the page loaded, so only a refresh can show it.
        writeProject("20170302_101500.acdproj", "Newer", 1489000000000L, 20170123L);
        long now = SystemClock.uptimeMillis();
        float x = page.refreshLayout.getWidth() / 2f;
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        // A press at y 20, a drag to 60 and on to 600, and a release there, sent 20 ms apart: a
        // pull long enough to start a refresh.
        float[] ys = {20, 60, 600, 600};
        for (int i = 0; i < actions.length; i++) {
            MotionEvent event = MotionEvent.obtain(now, now + 20 * i, actions[i], x, ys[i], 0);
            page.refreshLayout.dispatchTouchEvent(event);
            event.recycle();
        }
        assertTrue(page.refreshLayout.isRefreshing());
        // The widget tells the page once its spinner has moved into place, an animation that does
        // not run to its end here: its end is given by hand.
        Field spinnerEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        spinnerEnd.setAccessible(true);
        ((Animation.AnimationListener) spinnerEnd.get(page.refreshLayout)).onAnimationEnd(null);
        // The refresh is over once both rows are listed and the spinner has stopped.
        MoviePlayerTest.await(() -> page.projectsList.getAdapter().getItemCount() == 2 && !page.refreshLayout.isRefreshing());
        layout();
        assertEquals("Newer", ((TextView) row(page, 0, R.id.projectItemTitle)).getText().toString());
    }
}
