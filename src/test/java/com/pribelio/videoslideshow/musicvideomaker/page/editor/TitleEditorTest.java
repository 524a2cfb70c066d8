package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import static com.torletro.cesar.player.MoviePlayerTest.S;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.MainPanelFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.TitleEditorPanel;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipUtils;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.util.FontInfo;
import com.pribelio.videoslideshow.musicvideomaker.util.FontManager;
import com.pribelio.videoslideshow.musicvideomaker.widget.MovieView;
import com.pribelio.videoslideshow.musicvideomaker.widget.ResizableView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TextEditDialogFragment;
import com.pribelio.videoslideshow.musicvideomaker.widget.TitleTextInputDialog;
import com.torletro.cesar.glfx.GlfxManagerTest;
import com.torletro.cesar.glrender.GlesRecorder;
import com.torletro.cesar.player.MoviePlayerTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import appserver.AppServer;

/**
 * The title panel of the editor, opened as a user opens it (the main panel's title button) on a
 * saved project: MoviePlayerTest.project, a 3 s movie with the title "Hello" over 0.5-2 s.
 */
@RunWith(RobolectricTestRunner.class)
public class TitleEditorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ProjectInfo info;
    private EditorActivity activity;
    private TitleEditorPanel panel;
    private ResizableView box;

    private void openTitlePanel() throws Exception {
        ProjectManagerTest.mountStorage();
        assertNotNull(GlfxManagerTest.awaitEffect("Title", "Unite2"));
        info = ProjectManagerTest.create();
        ProjectManagerTest.save(info, MoviePlayerTest.project(folder.getRoot(), MoviePlayerTest.MUSIC));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditorActivity.class)
                .putExtra("intent.project_info", info);
        activity = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        MoviePlayerTest.await(() -> activity.mainPanel != null && activity.mainPanel.getView() != null);
        activity.findViewById(R.id.mainPanelTitleButton).performClick();
        MoviePlayerTest.await(() -> activity.currentPanel instanceof TitleEditorPanel && activity.currentPanel.getView() != null);
        panel = (TitleEditorPanel) activity.currentPanel;
        box = (ResizableView) activity.findViewById(R.id.resizeable_title_view);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a template of the library: 0 intro, 1 regular, 2 outro, 3 credits. */
    private void addTitle(int position) {
        RecyclerView library = (RecyclerView) panel.getView().findViewById(R.id.titleLibraryRecyclerView);
        library.scrollToPosition(position);
        idle();
        library.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Taps a title on the title track. */
    private void select(int index) {
        panel.titleTrackLayout.getChildAt(index).performClick();
        idle();
    }

    private TimelineEntry entry(int track, int index) {
        return activity.project.getClipAt(track, index);
    }

    private TextClip title(int index) {
        return (TextClip) entry(1, index).clip;
    }

    private Fragment dialog(Class<?> type) {
        return activity.getFragmentManager().findFragmentByTag(type.getName());
    }

    /** Presses one of the box's buttons, known by its label. */
    private void press(int label) {
        String text = activity.getString(label);
        for (int i = 0; i < box.getChildCount(); i++) {
            View child = box.getChildAt(i);
            if (child instanceof TextView && text.contentEquals(((TextView) child).getText())) {
                child.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(text);
    }

    /** Types the text in the input dialog, sets the duration slider and confirms. */
    private void enterText(String text, int durationSteps) {
        press(R.string.title_box_text);
        View input = dialog(TitleTextInputDialog.class).getView();
        ((EditText) input.findViewById(R.id.titleControllerInputText)).setText(text);
        ((SeekBar) input.findViewById(R.id.titleControllerDurationSeekBar)).setProgress(durationSteps);
        input.findViewById(R.id.titleControllerTextConfirm).performClick();
        idle();
    }

    /** A finger put down, moved by dx, dy in two steps and lifted, in window coordinates. */
    private void drag(float x, float y, float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2);
        touch(MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    private void touch(int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Where the box's content (its text) is, in the window: its left, top, right and bottom. */
    private float[] textBox() {
        int[] at = new int[2];
        box.getLocationInWindow(at);
        int padding = box.getContentPaddingWidth();
        return new float[] {at[0] + padding, at[1] + padding, at[0] + box.getWidth() - padding, at[1] + box.getHeight() - padding};
    }

    /** Drags the box by the middle of its text. */
    private void moveBox(float dx, float dy) {
        float[] text = textBox();
        drag((text[0] + text[2]) / 2, (text[1] + text[3]) / 2, dx, dy);
    }

    private static boolean drawn(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        for (int pixel : pixels) {
            if (pixel != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void libraryAddsEachKindOfTitleInItsPlace() throws Exception {
        openTitlePanel();
        // a regular title at the playhead, cut short by the title that starts at 0.5 s
        addTitle(1);
        assertTrue(title(0).isRegular());
        assertEquals(S / 2, entry(1, 0).endUs);
        assertSame(panel.selectedView, panel.titleTrackLayout.getChildAt(1));
        assertEquals(View.VISIBLE, box.getVisibility());
        // the credits go after the movie, and an outro added later goes between them
        addTitle(3);
        addTitle(2);
        assertTrue(title(2).isOutro);
        assertEquals(3 * S, entry(1, 2).beginUs);
        assertTrue(title(3).isCredits);
        assertEquals(8 * S, entry(1, 3).beginUs);
        assertEquals(13 * S, entry(1, 3).endUs);
        // a second credits title is refused
        addTitle(3);
        assertEquals("A movie can have only one Credits title.", ShadowToast.getTextOfLatestToast());
        assertEquals(4, activity.project.getClipCount(1));
        assertEquals(4, panel.titleTrackLayout.getChildCount());
    }

    @Test
    public void inputDialogSetsTheTextAndDuration() throws Exception {
        openTitlePanel();
        addTitle(0);
        // the intro opens the movie and pushes the clips and the other title back by its 5 s
        assertTrue(title(0).isIntro);
        assertEquals(5 * S, entry(1, 0).endUs);
        assertEquals(5 * S, entry(0, 0).beginUs);
        assertEquals(11 * S / 2, entry(1, 1).beginUs);

        // 0.5 s and 15 steps of 0.1 s
        enterText("Our trip", 15);
        assertNull(dialog(TitleTextInputDialog.class));
        assertEquals("Our trip", title(0).text);
        assertEquals(2 * S, entry(1, 0).endUs);
        assertEquals(2 * S, entry(0, 0).beginUs);
        assertEquals(5 * S / 2, entry(1, 1).beginUs);
    }

    @Test
    public void durationSetInTheDialogIsKeptWhenThePickerAlignsTheTitles() throws Exception {
        openTitlePanel();
        addTitle(2);
        enterText("The end", 10);
        // what the media picker does to the project it gives back
        ClipUtils.alignTextClips(activity.project);
        assertTrue(title(1).isOutro);
        assertEquals(3 * S, entry(1, 1).beginUs);
        assertEquals(9 * S / 2, entry(1, 1).endUs);
    }

    @Test
    public void emptyTitleShowsTheHintAndKeepsNoSize() throws Exception {
        openTitlePanel();
        // the templates have no text: the box holds the hint
        addTitle(1);
        assertNull(title(0).text);
        TextView content = (TextView) box.getChildAt(0);
        assertEquals(activity.getString(R.string.panel_ti_text_effect_default_content), content.getHint().toString());
        assertTrue(textBox()[2] > textBox()[0]);
        moveBox(32, 18);
        // an empty title moves, and stores no size, so that it is laid out on its hint again
        assertEquals(0.6f, title(0).coordinates.x, 0.02f);
        assertEquals(0f, title(0).coordinates.width, 0f);
        assertEquals(0f, title(0).coordinates.height, 0f);
    }

    @Test
    public void styleDialogSetsFontStyleColoursAndAlignment() throws Exception {
        openTitlePanel();
        select(0);
        // the text dialog's Style button keeps the text and opens the style dialog
        press(R.string.title_box_text);
        View input = dialog(TitleTextInputDialog.class).getView();
        EditText text = input.findViewById(R.id.titleControllerInputText);
        text.setText("Hi");
        // on a phone, the text selection bar keeps the dialog out of full screen
        text.getCustomSelectionActionModeCallback().onPrepareActionMode(null, null);
        int flags = ((DialogFragment) dialog(TitleTextInputDialog.class)).getDialog().getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        input.findViewById(R.id.titleControllerTextStyle).performClick();
        idle();
        assertNull(dialog(TitleTextInputDialog.class));
        TextEditDialogFragment style = (TextEditDialogFragment) dialog(TextEditDialogFragment.class);
        View root = style.getView();
        // the box moved off the centre and back to the middle of the preview moves the title
        moveBox(32, 0);
        root.findViewById(R.id.imagebutton_align_center_horizontal).performClick();
        root.findViewById(R.id.checkbox_bold).performClick();
        root.findViewById(R.id.text_align_middle).performClick();
        root.findViewWithTag("0xFFE53935").performClick();
        root.findViewById(R.id.btn_title_border).performClick();
        root.findViewById(R.id.text_edit_color_none).performClick();
        root.findViewById(R.id.btn_title_shadow).performClick();
        root.findViewWithTag("0xFF43A047").performClick();
        idle();
        // the edits reach the project's title when the dialog is closed
        style.getDialog().onBackPressed();
        idle();
        assertNull(dialog(TextEditDialogFragment.class));
        TextClip hello = title(0);
        assertEquals("Hi", hello.text);
        assertEquals(1, hello.fontStyle);
        assertEquals(2, hello.textAlignment);
        assertEquals(0xFFE53935, hello.fontColor);
        assertFalse(hello.borderEnabled);
        assertTrue(hello.shadowEnabled);
        assertEquals(0xFF43A047, hello.shadowColor);
        assertEquals(0.5f, hello.coordinates.x, 0.01f);
    }

    @Test
    public void boxGesturesMoveResizeAndTurnTheTitle() throws Exception {
        openTitlePanel();
        select(0);
        TextClip hello = title(0);
        // a drag inside the box moves the title by a tenth of the 320 x 180 preview
        moveBox(32, 18);
        assertEquals(0.6f, hello.coordinates.x, 0.001f);
        assertEquals(0.6f, hello.coordinates.y, 0.001f);
        // the right edge's handle, drawn out, makes the text larger
        float[] text = textBox();
        drag(text[2] + box.getContentPaddingWidth() / 2f, (text[1] + text[3]) / 2, 24, 0);
        float size = hello.normFontSize;
        assertTrue(size > 0.11f);
        assertEquals(0, hello.coordinates.rotateAngle);
        // the corner handle, drawn away and around, makes it larger still and turns it
        text = textBox();
        drag(text[2], text[3], 20, 40);
        assertTrue(hello.normFontSize > size);
        assertTrue(hello.coordinates.rotateAngle > 10);
        assertEquals(hello.coordinates.rotateAngle, box.getRotation(), 1f);
    }

    @Test
    public void sideHandlesOfAOneLineTitleResizeItOnAPhoneScreen() throws Exception {
        RuntimeEnvironment.setQualifiers("w360dp-h640dp-xhdpi");
        openTitlePanel();
        addTitle(1);
        enterText("Bonjour", 0);
        TextClip bonjour = title(0);
        float size = bonjour.normFontSize;
        // the box is lower than two of its buttons, which meet over its left and right handles
        assertTrue(box.getHeight() < 4 * box.getContentPaddingWidth());
        float[] text = textBox();
        float half = box.getContentPaddingWidth() / 2f;
        drag(text[2] + half, (text[1] + text[3]) / 2, 24, 0);
        assertTrue(bonjour.normFontSize > size);
        size = bonjour.normFontSize;
        drag(text[0] - half, (text[1] + text[3]) / 2, -48, 0);
        assertTrue(bonjour.normFontSize > size);
        // the style button, tapped at its middle, still opens its dialog
        text = textBox();
        touch(MotionEvent.ACTION_DOWN, text[2], text[1]);
        touch(MotionEvent.ACTION_UP, text[2], text[1]);
        assertNotNull(dialog(TextEditDialogFragment.class));
    }

    @Test
    public void deleteRemovesTheTitleFromItsTrack() throws Exception {
        openTitlePanel();
        // the title is selected from its track item, which brings the playhead to it
        select(0);
        assertEquals(S / 2, activity.getCurrentPosition());
        float[] text = textBox();
        float x = (text[0] + text[2]) / 2, y = (text[1] + text[3]) / 2;
        // a tap on the preview off its text leaves it, a tap on its text selects it again
        drag(x, y + 40, 0, 0);
        assertNull(panel.selectedView);
        assertEquals(View.INVISIBLE, box.getVisibility());
        drag(x, y, 0, 0);
        assertNotNull(panel.selectedView);
        assertEquals(View.VISIBLE, box.getVisibility());

        press(R.string.title_box_delete);
        assertEquals(0, activity.project.getClipCount(1));
        assertEquals(0, panel.titleTrackLayout.getChildCount());
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void fontDownloadedFromTheServerIsApplied() throws Exception {
        AppServer server = AppServer.start(new File("stubs/appserver/data"), 0);
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("ACD_ANDROID_SETTING", 0).edit()
                    .putString(ApiClient.KEY_SERVER_URL, server.getUrl()).commit();
            openTitlePanel();
            // the catalogue keeps its fonts across tests: this one not downloaded, in this test's files
            FontInfo frijole = FontManager.FontRegistry.getFont("Frijole");
            frijole.fontPath = new File(activity.getFilesDir(), "fonts/Frijole.ttf").getPath();
            new File(frijole.fontPath).getParentFile().mkdirs();
            frijole.typeface = null;
            select(0);
            press(R.string.title_box_style);
            TextEditDialogFragment style = (TextEditDialogFragment) dialog(TextEditDialogFragment.class);
            Spinner fonts = (Spinner) style.getView().findViewById(R.id.text_edit_dialog_typeface_pick);
            int position = FontManager.FontRegistry.getFonts().indexOf(frijole);
            View row = fonts.getAdapter().getView(position, null, fonts);
            assertEquals(View.VISIBLE, row.findViewById(R.id.font_download_image).getVisibility());

            // a tap on the row downloads the font, which is then picked
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            MoviePlayerTest.await(() -> frijole.renderer == null && fonts.getSelectedItemPosition() == position);
            assertEquals(new File("stubs/appserver/data/files/fonts/Frijole.ttf").length(), new File(frijole.fontPath).length());
            style.getDialog().onBackPressed();
            idle();
            assertEquals("Frijole", title(0).fontName);
            assertEquals(frijole.fontPath, title(0).fontPath);
            assertSame(frijole.typeface, title(0).typeface);
            // applied and saved, the title opens again in the downloaded face
            assertTrue(shadowOf(activity).clickMenuItem(R.id.editorMenuApply));
            idle();
            activity.onBackPressed();
            ProjectManagerTest.Await<ProjectEditor> open = new ProjectManagerTest.Await<>();
            ProjectManager.openProject(info, false, open);
            TextClip saved = (TextClip) open.get().result.getClipAt(1, 0).clip;
            assertEquals(frijole.fontPath, saved.fontPath);
            assertNotEquals(Typeface.DEFAULT, saved.typeface);
        } finally {
            server.stop();
        }
    }

    @Test
    public void appliedTitleIsSavedAndDrawn() throws Exception {
        openTitlePanel();
        addTitle(1);
        enterText("Bonjour", 0);
        // the preview over the movie shows the text as it will be drawn
        ImageView preview = (ImageView) activity.findViewById(R.id.title_preview);
        MoviePlayerTest.await(() -> preview.getBackground() != null && drawn(((BitmapDrawable) preview.getBackground()).getBitmap()));
        moveBox(-32, 0);
        float x = title(0).coordinates.x;
        press(R.string.title_box_style);
        ((TextEditDialogFragment) dialog(TextEditDialogFragment.class)).getView().findViewWithTag("0xFFE53935").performClick();
        ((TextEditDialogFragment) dialog(TextEditDialogFragment.class)).getDialog().onBackPressed();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.editorMenuApply));
        idle();
        assertTrue(activity.currentPanel instanceof MainPanelFragment);

        // the preview, given its surface, draws the title over the movie's start
        GlesRecorder.reset();
        ((MovieView) activity.findViewById(R.id.editorMovieView)).getTextureView().getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 180);
        MoviePlayerTest.await(() -> GlesRecorder.uniforms.containsKey("u_textColor"));
        assertArrayEquals(new float[] {1f, 1f, 1f, 1f}, GlesRecorder.uniforms.get("u_textColor"), 0f);

        // leaving the editor saves the project with the title (its video and music are no files)
        activity.onBackPressed();
        ProjectManagerTest.Await<ProjectEditor> open = new ProjectManagerTest.Await<>();
        ProjectManager.openProject(info, false, open);
        ProjectEditor saved = open.get().result;
        TextClip bonjour = (TextClip) saved.getClipAt(1, 0).clip;
        assertEquals("Bonjour", bonjour.text);
        assertEquals(x, bonjour.coordinates.x, 0f);
        assertNotEquals(0.5f, x, 0.01f);
        assertEquals(0xFFE53935, bonjour.fontColor);
        // the template's 64 pixels of a 1280-wide frame
        assertEquals(0.05f, bonjour.normFontSize, 0f);
        assertEquals(S / 2, saved.getClipAt(1, 0).endUs);
        assertEquals("Hello", ((TextClip) saved.getClipAt(1, 1).clip).text);
    }

    @Test
    public void trimHandleSetsTheTitleEnd() throws Exception {
        openTitlePanel();
        select(0);
        // the timeline scrolls to the title, and a frame is drawn, before the user takes its handle
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View screen = activity.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
        int[] at = new int[2];
        panel.trimIndicator.getLocationInWindow(at);
        View bounds = panel.trimIndicator.trimBoundaryView;
        float right = at[0] + bounds.getTranslationX() + bounds.getLayoutParams().width;
        // drawn 2 s further, the title's end stops at the end of the movie
        drag(right - 2, at[1] + panel.trimIndicator.getHeight() / 2f, 100, 0);
        assertEquals(S / 2, entry(1, 0).beginUs);
        assertEquals(3 * S, entry(1, 0).endUs);
    }
}
