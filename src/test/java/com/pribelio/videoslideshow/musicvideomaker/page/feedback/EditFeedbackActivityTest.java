/*
 * Robolectric tests of the feedback flow, from validating the edit page through picking
 * screenshots to sending via the preview page to a local AppServer. A new server is started before
 * each test in the temporary folder and stopped after it, and tests that count requests read that
 * instance. The screenshot helper writes PNG files, and draft fills in the edit page and presses
 * OK, returning the intent that would open the preview. send opens the preview with that intent,
 * presses Send and waits for the dialog that reports the outcome. Drive is a content provider that
 * stands in for a remote gallery source.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClientTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Random;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class EditFeedbackActivityTest {
    /**
     * Holds both the server's data and the generated screenshots, and is removed after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppServer server;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server folder, so feedback stored by one test is not read by
        // another.
        server = ApiClientTest.startServer(folder.newFolder("server"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A screenshot of that size in a PNG file: noise, which compresses badly, or one colour.
     */
    private File screenshot(String name, int width, int height, boolean noise) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A fixed seed gives the same noise on every run, so the size of the compressed noise
        // image stays the same between runs.
        Random random = new Random(1);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            // nextInt fills all 32 bits, and OR-ing 0xff000000 forces the alpha byte to full, so
            // every noise pixel is opaque with a random colour.
            pixels[i] = noise ? 0xff000000 | random.nextInt() : Color.BLUE;
        }
        // The stride equals width because the rows are packed one after another in the array.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        File file = new File(folder.getRoot(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, and Android ignores the quality argument for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void write(Activity page, int id, String text) {
        ((TextView) page.findViewById(id)).setText(text);
    }

    /**
     * Presses Send on the preview and waits for the dialog that ends the send.
     */
    private static Dialog send(Intent intent) throws Exception {
        PreviewFeedbackActivity preview = Robolectric.buildActivity(PreviewFeedbackActivity.class, intent).setup().get();
        // send is called twice in the retry test, so clearing older dialogs means the await below
        // matches only the dialog this send opens.
        ShadowDialog.reset();
        shadowOf(preview).clickMenuItem(R.id.feedbackMenuSend);
        // Polls until the latest dialog is the support AlertDialog that ends the send.
        ApiClientTest.await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // The dialog's layout carries its text in the view with id dialog_message.
        return ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString();
    }

    @Test
    public void okRefusesAnEmptyContentAndABadEmail() {
        EditFeedbackActivity page = Robolectric.buildActivity(EditFeedbackActivity.class).setup().get();
        // With no content entered, the content check gives the missing-content toast.
        shadowOf(page).clickMenuItem(R.id.feedbackMenuOk);
        assertEquals(App.getResString(R.string.feedback_missing_content), ShadowToast.getTextOfLatestToast());
        write(page, R.id.feedback_content, "The export stops at 50%.");
        // "me@" has no domain, so once content is present, OK gives the missing-email toast
        // instead.
        write(page, R.id.feedback_email, "me@");
        shadowOf(page).clickMenuItem(R.id.feedbackMenuOk);
        assertEquals(App.getResString(R.string.feedback_missing_email), ShadowToast.getTextOfLatestToast());
        // Neither press opened the preview page.
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    /**
     * Picks a screenshot from the gallery.
     */
    private static void pick(EditFeedbackActivity page, Uri image) {
        page.findViewById(R.id.feedback_add_image).performClick();
        // The button starts a chooser for a result, and the real request is wrapped in its
        // EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The result goes back under the chooser intent, with the picked Uri as its data, as a
        // gallery would return it.
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));
    }

    private static EditFeedbackActivity edit() {
        // Storage permissions are granted before the page is built, so it finds them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(EditFeedbackActivity.class).setup().get();
    }

    /**
     * Writes a report with those screenshots and presses OK: the preview's intent.
     */
    private static Intent draft(File... images) {
        EditFeedbackActivity page = edit();
        for (File image : images) {
            pick(page, Uri.fromFile(image));
        }
        // Each picked file adds one row to the images container.
        assertEquals(images.length, ((ViewGroup) page.findViewById(R.id.feedback_images)).getChildCount());
        write(page, R.id.feedback_content, "The export stops at 50%.");
        write(page, R.id.feedback_email, "me@example.com");
        shadowOf(page).clickMenuItem(R.id.feedbackMenuOk);
        // With valid content and email, OK starts the preview, and its intent is what send needs.
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(PreviewFeedbackActivity.class.getName(), preview.getComponent().getClassName());
        return preview;
    }

    /**
     * A cloud drive whose every document is the file given.
     */
    public static class Drive extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself; tests set the file
         * before registering it.
         */
        static File file;

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has a single DISPLAY_NAME column and one row, whatever projection or
            // selection is asked for.
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{file.getName()});
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The mode is ignored; the file is always opened read-only.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return "image/jpeg"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void draftCopiesARemoteScreenshotDropsARemovedOneAndAsksBeforeLeaving() throws Exception {
        // The file is named .jpg but holds a one-colour PNG.
        Drive.file = screenshot("drive.jpg", 320, 180, false);
        // Registers Drive under this authority, so the content Uri picked below resolves to it.
        Robolectric.setupContentProvider(Drive.class, "com.google.android.apps.docs.storage");
        EditFeedbackActivity page = edit();
        pick(page, Uri.parse("content://com.google.android.apps.docs.storage/document/1"));
        // The page copies the remote image into FromDrive in the external cache, saving it as
        // drive.png.
        assertTrue(new File(page.getExternalCacheDir(), "FromDrive/drive.png").isFile());
        ViewGroup images = page.findViewById(R.id.feedback_images);
        // Removing the only row leaves the container empty, and the preview intent then carries an
        // empty FEEDBACK_SNAPSHOTS list.
        images.getChildAt(0).findViewById(R.id.feedback_delete_image_item).performClick();
        assertEquals(0, images.getChildCount());
        write(page, R.id.feedback_content, "The export stops at 50%.");
        write(page, R.id.feedback_email, "me@example.com");
        shadowOf(page).clickMenuItem(R.id.feedbackMenuOk);
        assertTrue(shadowOf(page).getNextStartedActivity().getParcelableArrayListExtra("FEEDBACK_SNAPSHOTS").isEmpty());

        // Leaving with text entered asks first: the page keeps running until the dialog's positive
        // button is pressed.
        page.onBackPressed();
        ApiClientTest.await(() -> true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(App.getResString(R.string.feedback_leave), message(dialog));
        assertFalse(page.isFinishing());
        dialog.findViewById(R.id.dialog_positive).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void reportWithAScreenshotReachesTheServer() throws Exception {
        // A 640x360 solid-blue PNG is attached.
        Dialog dialog = send(draft(screenshot("screen.png", 640, 360, false)));
        assertEquals(App.getResString(R.string.feedback_thank_you) + "\n" + App.getResString(R.string.feedback_thank_you_description), message(dialog));
        AppServer.Feedback report = server.getFeedback().get(0);
        assertEquals("me@example.com", report.fields.get("email"));
        assertEquals("The export stops at 50%.", report.fields.get("question"));
        // The PNG that was picked arrives as JPEG in attachment1.
        assertEquals("image/jpeg", report.fileTypes.get("attachment1"));
        Bitmap sent = BitmapFactory.decodeByteArray(report.files.get("attachment1"), 0, report.files.get("attachment1").length);
        // The width stays 640, so the image was not scaled, and the centre pixel (320, 180) is
        // still near pure blue within JPEG loss.
        assertEquals(640, sent.getWidth());
        assertTrue(Color.blue(sent.getPixel(320, 180)) > 240 && Color.red(sent.getPixel(320, 180)) < 16);
        // A device-info text file is sent as the second attachment.
        assertEquals("DeviceInfo.txt", report.fileNames.get("attachment2"));
        assertTrue(new String(report.files.get("attachment2")).startsWith("====== Device Info ====="));
    }

    @Test
    public void busyReplyIsRetriedThreeTimesAtMost() throws Exception {
        // A report without screenshots keeps the requests small.
        Intent preview = draft();
        for (int i = 0; i < 3; i++) {
            // Three refusals use up all three tries, so the dialog shows the time-out text with
            // the count, and nothing is stored.
            server.refuseNextFeedback();
        }
        Dialog dialog = send(preview);
        assertEquals(App.getResString(R.string.feedback_time_out) + "\nRetry times exhausted : 3", message(dialog));
        assertTrue(server.getFeedback().isEmpty());

        // One refusal followed by a success adds 2 requests to the first send's 3, giving the
        // total of 5 asserted below.
        server.refuseNextFeedback();
        dialog = send(preview);
        assertTrue(message(dialog).startsWith(App.getResString(R.string.feedback_thank_you)));
        assertEquals(1, server.getFeedback().size());
        assertEquals(5, server.getRequests().size());
    }

    @Test
    public void reportOverFiveMegabytesIsRefused() throws Exception {
        // Each is about 1 MiB as the JPEG that is sent.
        File noise = screenshot("noise.png", 1920, 1080, true);
        // Five copies together go over the limit, so the refusal comes before any request reaches
        // the server.
        Dialog dialog = send(draft(noise, noise, noise, noise, noise));
        assertEquals(App.getResString(R.string.feedback_file_too_big), message(dialog));
        assertTrue(server.getRequests().isEmpty());
    }
}
