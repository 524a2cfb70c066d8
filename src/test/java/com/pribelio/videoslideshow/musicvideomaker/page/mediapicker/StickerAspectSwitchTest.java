/*
 * Drives the media picker against a local app server to check that an upright photo in a project
 * of aspect 0 moves the project to aspect 2 and repoints its sticker clips at the matching sticker
 * folders. The test points the app's preferences at the server, mounts storage, writes a 36x64
 * PNG, copies one sticker pack into the directory `getStickerDirectory(false)` returns, then
 * builds and saves a project. It opens the picker on that project, confirms the storyboard and the
 * dialog that follows, and waits for the missing folder to download. Last, it reopens the saved
 * project to check its aspect, the sticker paths and the first sticker's width.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker;

import static com.torletro.cesar.player.MoviePlayerTest.S;
import static com.torletro.cesar.player.MoviePlayerTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;

import appserver.AppServer;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.SampleStorage;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManagerTest;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.widget.DualProgressDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StickerAspectSwitchTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Both sticker clips share this shape. Only the file differs, and outTimeUs is set to S so the
     * clip spans one S of its own time. The 0.5 passed here is the width that the final check
     * expects to find multiplied by 16/9.
     */
    private static MediaClip sticker(File file) {
        MediaClip clip = new MediaClip(file.getPath(), "image/sticker", 320, 180, 0, 0.25f, 0.25f, 0.5f, 0.5f);
        clip.outTimeUs = S;
        return clip;
    }

    @Test
    public void portraitClipSwitchesTheAspectAndItsStickerFolders() throws Exception {
        AppServer server = AppServer.start(new File("stubs/appserver/data"), 0);
        try {
            // commit() writes synchronously, so the server URL is stored under
            // ApiClient.KEY_SERVER_URL before the picker starts asking the server for anything.
            RuntimeEnvironment.getApplication().getSharedPreferences("ACD_ANDROID_SETTING", 0).edit()
                    .putString(ApiClient.KEY_SERVER_URL, server.getUrl()).commit();
            ProjectManagerTest.mountStorage();
            // a 16:9 project whose photo stands upright, with a downloaded sticker and a sample
            File photo = new File(folder.getRoot(), "tall.png");
            try (FileOutputStream out = new FileOutputStream(photo)) {
                Bitmap.createBitmap(36, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            File hearts = new File(SampleStorage.getStickerDirectory(false), "pip-hearts");
            hearts.mkdirs();
            for (File file : new File("stubs/appserver/data/files/stickers/pip-hearts").listFiles()) {
                Files.copy(file.toPath(), new File(hearts, file.getName()).toPath());
            }
            ProjectEditor project = new ProjectEditor();
            project.setAspectRatio(0);
            VideoClip tall = new VideoClip(photo.getPath());
            tall.mimeType = "image/png";
            tall.width = 36;
            tall.height = 64;
            tall.outTimeUs = 3 * S;
            // The photo fills track 0 from 0 to 3S. Both stickers go on track 3, back to back from
            // 0 to S and from S to 2S, so they are clips 0 and 1 there.
            ProjectManagerTest.add(project, 0, tall, 0, 3 * S);
            ProjectManagerTest.add(project, 3, sticker(new File(hearts, "sticker.png")), 0, S);
            ProjectManagerTest.add(project, 3, sticker(new File(SampleStorage.getStickerDirectory(false), "camera_focus/camera_focus.png")), S, 2 * S);
            ProjectInfo info = ProjectManagerTest.create();
            ProjectManagerTest.save(info, project);

            // the editor's "add media" opens the picker on the project's storyboard
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), MediaPickerActivity.class)
                    .putExtra("intent.project_info", info).putExtra("mediapicker.Tab_Types", 1)
                    .putExtra("mediapicker.Show_Storyboard", true);
            // setup() runs the activity to resumed. trackList is filled later, so the test waits
            // for it before pressing OK.
            final MediaPickerActivity picker = Robolectric.buildActivity(MediaPickerActivity.class, intent).setup().get();
            await(() -> picker.trackList != null);
            picker.findViewById(R.id.mediaPickerStoryboardOK).performClick();
            // Idling the main looper lets the OK press post its confirmation dialog before the
            // test looks for it.
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // the remapped folders are saved with the new aspect; the missing one downloads under
            // the dual progress dialog
            final DualProgressDialog dialog = (DualProgressDialog) ShadowDialog.getLatestDialog();
            final File missing = new File(SampleStorage.getStickerDirectory(true), "pip_9_16-hearts");
            // Both conditions are needed: the info.json file marks the folder as fully written,
            // and the dialog closing marks the end of the whole switch.
            await(() -> new File(missing, "info.json").exists() && !dialog.isShowing());
            // The minor line ends at "100%", which shows that the download reported completion.
            assertEquals("100%", dialog.minorMessage.getText().toString());
            ProjectManagerTest.Await<ProjectEditor> open = new ProjectManagerTest.Await<>();
            ProjectManager.openProject(info, true, open);
            // The project is read back from storage, so these checks see what the switch saved,
            // not the picker's in-memory copy.
            ProjectEditor saved = open.get().result;
            assertEquals(2, saved.getAspectRatio());
            MediaClip downloaded = (MediaClip) saved.getClipAt(3, 0).clip;
            assertEquals(new File(missing, "sticker.png").getPath(), downloaded.getPath());
            // 0.5 × 16 / 9 ≈ 0.8889: the sticker keeps its shape when the frame changes from wide
            // to tall.
            assertEquals(0.5f * 16 / 9, downloaded.getFirstPip().width, 1e-5f);
            // The sample sticker was never copied, yet it is expected under the directory for true
            // with the same relative path, so samples are remapped by folder name only.
            assertEquals(new File(SampleStorage.getStickerDirectory(true), "camera_focus/camera_focus.png").getPath(),
                    ((MediaClip) saved.getClipAt(3, 1).clip).getPath());
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running into
            // the next test.
            server.stop();
        }
    }
}
