/*
 * Tests ProjectManager's saving, opening, listing, renaming and deleting of project files in the
 * Video Editor/projects folder of external storage, together with the .cache index it keeps there
 * and the listener registry it notifies. Each call goes through an Await callback whose get blocks
 * on a latch for up to 20 seconds, so the manager's asynchronous work runs in sequence. setUp
 * mounts one shared storage, waits for the effect catalogue to load, and clears the folder and the
 * manager's map. The public static helpers let other tests reuse the same storage and project
 * setup. The cases cover a round trip of every clip kind, error codes, an index that follows
 * outside edits, and mending of a legacy file.
 */
package com.pribelio.videoslideshow.musicvideomaker.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.Pair;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.pribelio.videoslideshow.musicvideomaker.timeline.BackgroundColor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipTiming;
import com.pribelio.videoslideshow.musicvideomaker.timeline.GlEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MusicClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ParticleClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.Param;
import com.torletro.util.ResultCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ProjectManagerTest {
    /**
     * ProjectManager (and the video list) fix their folders when they load, so every test of the
     * JVM keeps the same external storage, while Robolectric would give each test a new one.
     */
    private static File storage;
    private File projectsDir;
    private File mediaDir;

    /** Mounts that one external storage, with room to spare; every test that needs it calls this. */
    public static File mountStorage() throws IOException {
        // The folder is created on the first call only and reused by every later test in the JVM.
        if (storage == null) {
            storage = Files.createTempDirectory("storage").toFile();
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers 100000 blocks for "/", with 1000 free and available; the disk-full case lowers
        // these to 100, so the free space drops below the limit.
        ShadowStatFs.registerStats("/", 100000, 1000, 1000);
        return storage;
    }

    @Before
    public void setUp() throws Exception {
        mountStorage();
        // This is the same folder that clearProjects empties.
        projectsDir = new File(Environment.getExternalStorageDirectory(), "Video Editor/projects");
        mediaDir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media");
        mediaDir.mkdirs();
        // The effect catalogue loads in the background.
        GlfxManager.init(RuntimeEnvironment.getApplication());
        // Polls every 10 ms, at most 1000 times, until all three effects the tests use have
        // loaded; if they never load, the loop just ends and the tests fail later.
        for (int i = 0; i < 1000 && (GlfxManager.getEffect("private_", "NoTransition") == null
                || GlfxManager.getEffect("private_", "ColorAdj") == null
                || GlfxManager.getEffect("Fx", "ColorPreset_Artistic_Orchid") == null); i++) {
            Thread.sleep(10);
        }
        // Starts each test from an empty folder, and the manager from an empty map.
        clearProjects();
    }

    @After
    public void tearDown() throws Exception {
        clearProjects();
    }

    @Test
    public void projectOfEveryClipKindComesBackAsSaved() throws Exception {
        ProjectEditor editor = new ProjectEditor();
        editor.setAspectRatio(1);
        Transition fade = new Transition(GlfxManager.getEffect("private_", "NoTransition"));
        // One 1 s transition is copied onto each clip that uses it, so no two clips share an
        // instance.
        fade.durationUs = 1000000L;

        VideoClip photo = new VideoClip(media("photo.jpg"));
        photo.mimeType = "image/jpeg";
        photo.width = 1600;
        photo.height = 1200;
        photo.outTimeUs = 3000000L;
        photo.setRoi(new RoiEffect(2, new RoiEffect.RoiRect(new RectF(0f, 0f, 1f, 1f)), new RoiEffect.RoiRect(new RectF(0.2f, 0.1f, 0.7f, 0.6f))));
        // adjusted sets ColorAdj's first locked float to 0.7, and the loaded photo is later
        // checked to keep that value.
        photo.colorAdjust = new GlEffect(adjusted("private_", "ColorAdj", 0.7f));
        photo.effects.add(new GlEffect(GlfxManager.getEffect("Fx", "ColorPreset_Artistic_Orchid")));
        photo.outTransition = fade.copy();
        add(editor, 0, photo, 0L, 3000000L);

        VideoClip video = new VideoClip(media("clip.mp4"));
        video.mimeType = "video/mp4";
        video.width = 1920;
        video.height = 1080;
        video.orientation = 90;
        video.outTimeUs = 5000000L;
        ClipTiming slow = new ClipTiming();
        slow.inTimeUs = 1000000L;
        slow.outTimeUs = 2000000L;
        slow.speed = 0.5;
        slow.easeIn = true;
        video.addTimeShift(slow);
        video.inTransition = fade.copy();
        // The entry ends at its start plus getDuration, which counts the time shift; it does not
        // use the raw outTimeUs.
        TimelineEntry videoEntry = add(editor, 0, video, 3000000L, 3000000L + video.getDuration());
        videoEntry.setUserRotate(90);
        videoEntry.mute = true;

        // This clip has no file, only a background colour.
        VideoClip colour = new VideoClip(null);
        colour.colorPattern = new BackgroundColor(0xFF336699);
        colour.outTimeUs = 2000000L;
        add(editor, 0, colour, videoEntry.endUs, videoEntry.endUs + 2000000L);

        TextClip title = new TextClip(null).setText("Summer").setFontPath("__DEFAULT__").setFontColor(0xFFFFCC00).setNormFontSize(0.05f);
        title.setCoordinates(0.5f, 0.8f, 0.4f, 0.1f, 1, 2, 15);
        add(editor, 1, title, 0L, 2000000L);

        MusicClip music = new MusicClip();
        music.setPath(media("song.mp3"));
        music.mimeType = "audio/mpeg";
        music.outTimeUs = 4000000L;
        TimelineEntry musicEntry = add(editor, 2, music, 0L, 4000000L);
        musicEntry.fadeOutDurationUs = 500000L;
        musicEntry.setVolume(0.6f);

        MediaClip sticker = new MediaClip(media("star.png"), "image/sticker", 200, 100, 0, 0.1f, 0.2f, 0.3f, 0.15f);
        sticker.animationImages.add(media("star2.png"));
        sticker.animationDurationMs = 400L;
        sticker.outTimeUs = 2000000L;
        add(editor, 3, sticker, 1000000L, 3000000L);
        ParticleClip snow = new ParticleClip(media("snow.xml"), media("snow.png"), "snow_pack");
        snow.outTimeUs = 2000000L;
        add(editor, 3, snow, 3000000L, 5000000L);

        ProjectInfo info = create();
        assertNull(save(info, editor).error);
        // The saved text is kept so the JSON written back from each loaded editor can be compared
        // with it; equal strings mean every field survived the round trip.
        String saved = new String(Files.readAllBytes(new File(projectsDir, info.fileName).toPath()), StandardCharsets.UTF_8);

        Await<ProjectEditor> open = new Await<>();
        ProjectManager.openProject(info, true, open);
        ProjectEditor loaded = open.get().result;
        assertEquals(saved, json(loaded));
        assertTrue(loaded.getClipAt(3, 0).clip instanceof MediaClip);
        assertTrue(loaded.getClipAt(3, 1).clip instanceof ParticleClip);
        // The "__DEFAULT__" font path comes back as Typeface.DEFAULT.
        assertSame(Typeface.DEFAULT, ((TextClip) loaded.getClipAt(1, 0).clip).typeface);
        VideoClip loadedPhoto = (VideoClip) loaded.getClipAt(0, 0).clip;
        assertEquals(0.7f, firstLockedFloat(loadedPhoto.colorAdjust.effect).current[0], 0f);
        assertEquals("ColorPreset_Artistic_Orchid", loadedPhoto.effects.get(0).effect.resourceName);
        assertNotNull(loadedPhoto.outTransition.effect);

        // The list tells of the project as the save left it.
        ProjectInfo listed = list().get(0);
        assertEquals(info.fileName, listed.fileName);
        // The listed cover is the file path of the first clip on track 0.
        assertEquals(photo.filePath, listed.cover);
        assertEquals(editor.getDuration(), listed.duration);
        assertEquals(editor.getProjectName(), listed.name);
        assertTrue(listed.created > 0L);

        // A pair is two editors of the same file.
        Await<Pair<ProjectEditor, ProjectEditor>> pair = new Await<>();
        ProjectManager.openProjectPair(info, pair);
        Pair<ProjectEditor, ProjectEditor> editors = pair.get().result;
        assertNotSame(editors.first, editors.second);
        assertEquals(saved, json(editors.first));
        assertEquals(saved, json(editors.second));
    }

    @Test
    public void listFollowsCreateSaveRenameAndDelete() throws Exception {
        Listener listener = new Listener();
        ProjectListenerRegistry.addListener(listener);
        ProjectInfo kept = create();
        ProjectEditor editor = new ProjectEditor();
        add(editor, 0, picture(media("a.jpg")), 0L, 2000000L);
        // Saved with one clip, so this project has content and stays in the list.
        save(kept, editor);
        // A project that was never saved is an empty file, and the next list drops it.
        ProjectInfo unsaved = create();
        List<ProjectInfo> projects = list();
        assertEquals(1, projects.size());
        assertEquals(kept.fileName, projects.get(0).fileName);
        // The unsaved project's empty file is deleted during the list, not just left out of it.
        assertFalse(new File(projectsDir, unsaved.fileName).exists());

        Await<Void> rename = new Await<>();
        ProjectManager.renameProject(kept, "Holiday", rename);
        assertNull(rename.get().error);
        // The listener's most recent change already carries the new name.
        assertEquals("Holiday", listener.changed.get(listener.changed.size() - 1).name);
        assertEquals("Holiday", list().get(0).name);
        // A file that no longer parses is refused, not saved over with an empty project.
        File file = new File(projectsDir, kept.fileName);
        // Truncated JSON that can no longer be parsed.
        write(file, "{\"tracks\":[{");
        rename = new Await<>();
        ProjectManager.renameProject(kept, "Trip", rename);
        assertEquals(ProjectErrorCode.PROJECT_CORRUPTED, rename.get().error);
        // The broken file is left exactly as it was written.
        assertEquals("{\"tracks\":[{", read(file));

        Await<Void> delete = new Await<>();
        ProjectManager.deleteProject(kept, delete);
        assertNull(delete.get().error);
        assertEquals(kept.fileName, listener.removed.get(listener.removed.size() - 1).fileName);
        assertTrue(list().isEmpty());
        assertFalse(new File(projectsDir, kept.fileName).exists());
    }

    @Test
    public void openAndStorageReportTheirErrorCodes() throws Exception {
        ProjectInfo info = create();
        // openError saves first; an empty editor saved and then opened with validation reports
        // PROJECT_CORRUPTED.
        assertEquals(ProjectErrorCode.PROJECT_CORRUPTED, openError(info, new ProjectEditor()));

        ProjectEditor editor = new ProjectEditor();
        // Both clips point at files that were never written, which gives PROJECT_CLIPS_MISSING;
        // writing gone1.jpg leaves one missing, which gives PROJECT_CLIP_MISSING.
        add(editor, 0, picture(new File(mediaDir, "gone1.jpg").getPath()), 0L, 2000000L);
        add(editor, 0, picture(new File(mediaDir, "gone2.jpg").getPath()), 2000000L, 4000000L);
        assertEquals(ProjectErrorCode.PROJECT_CLIPS_MISSING, openError(info, editor));
        media("gone1.jpg");
        assertEquals(ProjectErrorCode.PROJECT_CLIP_MISSING, openError(info, editor));
        // Without validation the project opens all the same.
        Await<ProjectEditor> plain = new Await<>();
        ProjectManager.openProject(info, false, plain);
        assertEquals(2, plain.get().result.getClipCount(0));

        File file = new File(projectsDir, info.fileName);
        // Replaces the saved version number with a larger one, so the validated open reports
        // APP_OUT_OF_DATE.
        String newer = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).replace("\"version\":20170123", "\"version\":20990101");
        write(file, newer);
        Await<ProjectEditor> open = new Await<>();
        ProjectManager.openProject(info, true, open);
        assertEquals(ProjectErrorCode.APP_OUT_OF_DATE, open.get().error);

        assertTrue(file.delete());
        open = new Await<>();
        ProjectManager.openProject(info, true, open);
        assertEquals(ProjectErrorCode.PROJECT_MISSING, open.get().error);

        // Less than 2 MiB free refuses to create or save.
        ShadowStatFs.registerStats("/", 100000, 100, 100);
        Await<ProjectInfo> full = new Await<>();
        ProjectManager.createProject(full);
        assertEquals(ProjectErrorCode.DISK_FULL, full.get().error);

        // Once the storage is unmounted, listing reports FOLDER_MISSING.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Await<List<ProjectInfo>> unmounted = new Await<>();
        ProjectManager.listProjects(unmounted);
        assertEquals(ProjectErrorCode.FOLDER_MISSING, unmounted.get().error);
    }

    @Test
    public void cacheIndexFollowsFilesChangedBehindIt() throws Exception {
        Listener listener = new Listener();
        ProjectListenerRegistry.addListener(listener);
        // The file is written directly, without the manager, so only the list can discover it.
        File file = new File(projectsDir, "20170301_101500.acdproj");
        write(file, legacyProject("From file", ""));
        assertEquals("From file", list().get(0).name);
        assertEquals("From file", index().get(0).getAsJsonObject().get("name").getAsString());

        long modified = file.lastModified();
        write(file, legacyProject("Edited", ""));
        // Sets a time 5 s later; the list reports that time as the project's modified time and
        // rereads the file's new name.
        assertTrue(file.setLastModified(modified + 5000L));
        ProjectInfo reread = list().get(0);
        assertEquals("Edited", reread.name);
        assertEquals(modified + 5000L, reread.modified);
        JsonArray index = index();
        assertEquals(1, index.size());
        assertEquals("Edited", index.get(0).getAsJsonObject().get("name").getAsString());

        // The last project going away empties the index, and its removal is told once.
        assertTrue(file.delete());
        assertTrue(list().isEmpty());
        assertEquals(0, index().size());
        // A second list after the delete must not report the removal again, so the listener has
        // exactly one removal.
        assertTrue(list().isEmpty());
        assertEquals(1, listener.removed.size());
    }

    /** The index as it stands once the rewrite that the last call queued is done. */
    private JsonArray index() throws Exception {
        // The list call waits for the index rewrite queued by the previous call, so the .cache
        // file read next is up to date.
        list();
        return JsonParser.parseString(read(new File(projectsDir, ".cache"))).getAsJsonArray();
    }

    @Test
    public void loadingMendsLegacyProjects() throws Exception {
        File file = new File(projectsDir, "20170301_101500.acdproj");
        // The extra field puts enableKenBurns false on track 0, which makes the first photo lose
        // its random region below.
        write(file, legacyProject("", ",\"enableKenBurns\":false"));
        ProjectInfo info = list().get(0);
        // A project without a name is listed under its created date.
        assertEquals("01/01", info.name);

        Await<ProjectEditor> open = new Await<>();
        ProjectManager.openProject(info, false, open);
        ProjectEditor editor = open.get().result;
        JsonArray tracks = JsonParser.parseString(json(editor)).getAsJsonObject().getAsJsonArray("tracks");
        // The zero-length clips are gone: the transition before the inner one is halved to fit,
        // and the last clip loses its out transition.
        assertEquals(3, editor.getClipCount(0));
        VideoClip photo = (VideoClip) editor.getClipAt(0, 0).clip;
        assertNull(photo.roi);
        // The 3 s post-tx of the 2 s photo comes back as a 1 s out transition.
        assertEquals(1000000L, ((VideoClip) editor.getClipAt(0, 1).clip).outTransition.durationUs);
        assertNotNull(((VideoClip) editor.getClipAt(0, 1).clip).inTransition);
        VideoClip video = (VideoClip) editor.getClipAt(0, 2).clip;
        // The video's ROI, saved without a type, loads with type 2.
        assertEquals(2, video.roi.type);
        assertNull(video.outTransition);
        // The rotation stored as UserRotate inside timelineClip moves to the entry's userRotate.
        assertEquals(90, editor.getClipAt(0, 2).userRotate);
        // Track 0's audioGain of 0.4 becomes its volume, and the text track gets 0.25.
        assertEquals(0.4f, tracks.get(0).getAsJsonObject().get("volume").getAsFloat(), 0f);
        assertEquals(0.25f, tracks.get(1).getAsJsonObject().get("volume").getAsFloat(), 0f);
        TextClip title = (TextClip) editor.getClipAt(1, 0).clip;
        // The old fontSize of 64 becomes a normFontSize of 0.05, and the missing opacity becomes
        // 1.0.
        assertEquals(0.05f, title.normFontSize, 0f);
        assertEquals(1.0f, title.opacity, 0f);
        assertSame(Typeface.DEFAULT, title.typeface);
        // A file with three tracks gets the fourth.
        assertEquals(0, editor.getClipCount(3));
    }

    /**
     * An old file: track 0 holds a photo with a random Ken Burns region, a 2 s photo with an old
     * "post-tx" transition of 3 s and a "pre-tx" one, a zero-length clip, a video whose roi has no
     * type, whose rotation is under "timelineClip" and which has a "post-tx", and a zero-length
     * clip at the end. Track 1 holds a title with the old font
     * size and no opacity; track 2 is empty and no track 3.
     */
    private static String legacyProject(String name, String kenBurns) {
        String rect = "{\"left\":0.1,\"top\":0.1,\"right\":0.9,\"bottom\":0.9}";
        String tx = "{\"durationUs\":3000000,\"glfx\":{\"name\":\"NoTransition\",\"category\":\"private_\"}}";
        // The created time comes from a GregorianCalendar in the default time zone, at noon on 1
        // January 2017; the "01/01" name in the legacy test is derived from it.
        return "{\"projectName\":\"" + name + "\",\"aspectRatio\":0,\"created\":" + (new java.util.GregorianCalendar(2017, 0, 1, 12, 0).getTimeInMillis()) + ",\"version\":20170123,\"tracks\":["
                + "{\"type\":1,\"audioGain\":0.4" + kenBurns + ",\"timelineUnit\":["
                + "{\"beginUs\":0,\"endUs\":2000000,\"valid\":true,\"timelineClip\":{\"type\":1,\"filePath\":\"/a.jpg\",\"mime-type\":\"image/jpeg\",\"outTimeUs\":2000000,"
                + "\"roi\":{\"type\":1,\"beginROI\":" + rect + ",\"endROI\":" + rect + "}}},"
                + "{\"beginUs\":2000000,\"endUs\":4000000,\"valid\":true,\"timelineClip\":{\"type\":1,\"filePath\":\"/b.jpg\",\"mime-type\":\"image/jpeg\",\"outTimeUs\":2000000,"
                + "\"pre-tx\":" + tx + ",\"post-tx\":" + tx + "}},"
                + "{\"beginUs\":4000000,\"endUs\":4000000,\"valid\":true,\"timelineClip\":{\"type\":1,\"filePath\":\"/c.jpg\",\"mime-type\":\"image/jpeg\"}},"
                + "{\"beginUs\":4000000,\"endUs\":9000000,\"valid\":true,\"timelineClip\":{\"type\":1,\"filePath\":\"/d.mp4\",\"mime-type\":\"video/mp4\",\"outTimeUs\":5000000,"
                + "\"UserRotate\":90,\"post-tx\":" + tx + ",\"roi\":{\"beginROI\":" + rect + ",\"endROI\":" + rect + "}}},"
                + "{\"beginUs\":9000000,\"endUs\":9000000,\"valid\":true,\"timelineClip\":{\"type\":1,\"filePath\":\"/e.jpg\",\"mime-type\":\"image/jpeg\"}}]},"
                + "{\"type\":2,\"timelineUnit\":[{\"beginUs\":0,\"endUs\":2000000,\"valid\":true,\"timelineClip\":"
                + "{\"type\":2,\"text\":\"Old\",\"fontSize\":64,\"fontPath\":\"__DEFAULT__\",\"outTimeUs\":2000000}}]},"
                + "{\"type\":4,\"volume\":1.0,\"timelineUnit\":[]}]}";
    }

    /**
     * Writes the value into the first locked float param of the effect that GlfxManager returns,
     * and returns that same object.
     */
    private EffectDefinition adjusted(String category, String name, float value) {
        EffectDefinition effect = GlfxManager.getEffect(category, name);
        firstLockedFloat(effect).current[0] = value;
        return effect;
    }

    /**
     * Returns the first locked FloatParam in the params map's iteration order, and throws
     * AssertionError if there is none.
     */
    private static FloatParam firstLockedFloat(EffectDefinition effect) {
        for (Param param : effect.params.values()) {
            if (param.isLocked() && param instanceof FloatParam) {
                return (FloatParam) param;
            }
        }
        throw new AssertionError("no locked float param in " + effect.resourceName);
    }

    /**
     * A 2 s JPEG clip for the given path; the file is not created here.
     */
    private static VideoClip picture(String path) {
        VideoClip clip = new VideoClip(path);
        clip.mimeType = "image/jpeg";
        clip.outTimeUs = 2000000L;
        return clip;
    }

    /** Puts clip at the end of the track, from beginUs to endUs. */
    public static TimelineEntry add(ProjectEditor editor, int track, com.pribelio.videoslideshow.musicvideomaker.timeline.Clip clip, long beginUs, long endUs) {
        TimelineEntry entry = new TimelineEntry();
        entry.clip = clip;
        entry.beginUs = beginUs;
        entry.endUs = endUs;
        editor.insertClip(track, -1, entry);
        return entry;
    }

    /**
     * Writes a file whose content is its own name, so the path exists when the open validates its
     * clips.
     */
    private String media(String name) throws IOException {
        File file = new File(mediaDir, name);
        write(file, name);
        return file.getPath();
    }

    private static String json(ProjectEditor editor) {
        StringWriter writer = new StringWriter();
        editor.writeJson(writer);
        return writer.toString();
    }

    public static ProjectInfo create() throws InterruptedException {
        Await<ProjectInfo> create = new Await<>();
        ProjectManager.createProject(create);
        return create.get().result;
    }

    /**
     * Returns the finished Await, so callers can read its error; a null error means the save
     * succeeded.
     */
    public static Await<Void> save(ProjectInfo info, ProjectEditor editor) throws InterruptedException {
        Await<Void> save = new Await<>();
        ProjectManager.saveProjectWithCallback(info, editor, save);
        return save.get();
    }

    /**
     * Saves the editor, asserting success, then opens it with validation and returns the error
     * code, which is null if the open succeeded.
     */
    private static ProjectErrorCode openError(ProjectInfo info, ProjectEditor editor) throws InterruptedException {
        assertNull(save(info, editor).error);
        Await<ProjectEditor> open = new Await<>();
        ProjectManager.openProject(info, true, open);
        return open.get().error;
    }

    /**
     * Returns the result of the list; if the manager reports an error instead, the result is null.
     */
    public static List<ProjectInfo> list() throws InterruptedException {
        Await<List<ProjectInfo>> list = new Await<>();
        ProjectManager.listProjects(list);
        return list.get().result;
    }

    /** Empties the projects folder, and the manager's map with it. */
    public static void clearProjects() throws InterruptedException {
        // listFiles returns null while the folder does not exist, so nothing is deleted in that
        // case.
        File[] files = new File(Environment.getExternalStorageDirectory(), "Video Editor/projects").listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        // The second list waits for the index rewrite that the first one queued.
        list();
        list();
    }

    private static void write(File file, String text) throws IOException {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Waits for the one outcome; with no handler it arrives on the manager's thread. */
    public static final class Await<C> extends ResultCallback<C, ProjectErrorCode> {
        private final CountDownLatch done = new CountDownLatch(1);
        public C result;
        public ProjectErrorCode error;

        @Override
        public void deliverResult(C result) {
            this.result = result;
            done.countDown();
        }

        @Override
        public void deliverError(ProjectErrorCode error) {
            this.error = error;
            done.countDown();
        }

        public Await<C> get() throws InterruptedException {
            // Fails the test if no outcome arrives within 20 seconds; returns this so the caller
            // can read result and error.
            assertTrue(done.await(20, TimeUnit.SECONDS));
            return this;
        }
    }

    /**
     * Records every change and removal it is told of, in order, so tests can check the latest one
     * or the number of calls.
     */
    private static final class Listener implements ProjectListenerRegistry.ProjectListener {
        final List<ProjectInfo> changed = new ArrayList<>();
        final List<ProjectInfo> removed = new ArrayList<>();

        @Override
        public void onProjectChanged(ProjectInfo project) {
            changed.add(project);
        }

        @Override
        public void onProjectRemoved(ProjectInfo project) {
            removed.add(project);
        }
    }
}
