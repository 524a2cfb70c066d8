/*
 * Manages projects saved as JSON files in a fixed folder on external storage, plus a metadata
 * index held in memory and mirrored to a hidden cache file. Each public call queues a task on one
 * single-threaded executor, so the shared map and cacheLoaded flag are only used from that thread,
 * and reports through a ResultCallback. Every task first calls ensureProjectDirectory, which
 * checks storage and loads the cache once. Most then rescan the folder to match the map to the
 * files on disk, firing listener events and rewriting the cache when anything changed. Saves write
 * a temporary file and rename it over the real one.
 */
package com.pribelio.videoslideshow.musicvideomaker.project;

import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import com.torletro.cesar.util.CodecPolicy;
import com.torletro.util.CommonUtils;
import com.torletro.util.FileUtils;
import com.torletro.util.IoUtil;
import com.torletro.util.ResultCallback;
import com.google.gson.GsonBuilder;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaSource;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectData;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Track;
import com.pribelio.videoslideshow.musicvideomaker.project.adapter.ProjectDeserializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ProjectManager {
    private static final String TAG = ProjectManager.class.getSimpleName();
    private static final File projectsDir;
    private static final ExecutorService executor;
    /**
     * Keyed by project file name, not display name; filled from the cache, by scans and by
     * createProject.
     */
    private static final HashMap<String, ProjectInfo> projectsByName;
    /**
     * Discards results and errors; used for background saves, rescans and cache rewrites whose
     * outcome nobody waits for.
     */
    private static final ResultCallback<Void, ProjectErrorCode> noOpCallback;
    private static boolean cacheLoaded;

    private ProjectManager() {
    }

    /**
     * Returns true when the folder is usable; on false exactly one error has been posted to
     * callback, so callers just stop.
     */
    private static boolean ensureProjectDirectory(ResultCallback<?, ProjectErrorCode> callback, boolean checkFreeSpace) {
        try {
            // "mounted" is the value of Environment.MEDIA_MOUNTED, meaning storage is readable and
            // writable.
            if (!"mounted".equals(Environment.getExternalStorageState())) {
                callback.postError(ProjectErrorCode.FOLDER_MISSING);
                return false;
            }

            if (!projectsDir.exists() && !projectsDir.mkdirs()) {
                callback.postError(ProjectErrorCode.FOLDER_MISSING);
                return false;
            }

            // Rechecked after mkdirs so that a plain file sitting at the folder path is reported
            // as FOLDER_MISSING.
            if (!projectsDir.isDirectory() || !projectsDir.exists()) {
                callback.postError(ProjectErrorCode.FOLDER_MISSING);
                return false;
            }

            // require at least 2 MiB of free space
            if (checkFreeSpace && CodecPolicy.getAvailableBytes(projectsDir.getAbsolutePath()) < 2097152L) {
                // 2097152 is 2 × 1024 × 1024; create, rename, save and cache rewrites pass
                // checkFreeSpace, while list, open and delete skip it.
                callback.postError(ProjectErrorCode.DISK_FULL);
                return false;
            }

            FileUtils.ensureDirectory(projectsDir);

            // load the meta-data cache on first access
            if (!cacheLoaded) {
                // Read once only: an index written before the last project went away would
                // otherwise bring the removed entries back.
                cacheLoaded = true;
                File cache = new File(projectsDir, ".cache");
                if (cache.exists()) {
                    if (cache.canRead()) {
                        BufferedReader reader = null;
                        try {
                            reader = new BufferedReader(new FileReader(cache));
                            // Expects the JSON array updateProjectsCache writes; an empty array
                            // deletes the file, and any parse failure is only logged, leaving the
                            // map as it was for the next scan to fill.
                            ProjectInfo[] cachedInfos = (new GsonBuilder()).create().fromJson(reader, ProjectInfo[].class);
                            if (cachedInfos.length == 0) {
                                cache.delete();
                            } else {
                                for (ProjectInfo cachedInfo : cachedInfos) {
                                    projectsByName.put(cachedInfo.fileName, cachedInfo);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot read projects meta-data from cache", e);
                        } finally {
                            IoUtil.closeQuietly(reader);
                        }
                    } else {
                        // An unreadable cache posts PROJECT_PERMISSION yet still returns true, so
                        // the caller carries on and may post a result to the same callback.
                        callback.postError(ProjectErrorCode.PROJECT_PERMISSION);
                    }
                }
            }

            return true;
        } catch (Throwable t) {
            Log.e(TAG, "Cannot ensure project directory", t);
            callback.postError(ProjectErrorCode.UNKNOWN);
            return false;
        }
    }

    public static void createProject(final ResultCallback<ProjectInfo, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, true)) {
                    // generateProjectFileName rescans and claims the name by creating an empty
                    // file; 20170123 is the same format version that saves stamp.
                    String fileName = ProjectManager.generateProjectFileName();
                    ProjectInfo project = new ProjectInfo(fileName, 20170123L, formatDate(System.currentTimeMillis()), null, System.currentTimeMillis(), System.currentTimeMillis(), 0L);
                    // Until the first save, the project exists only as this entry plus an empty
                    // file, and a scan with cleanup enabled deletes that file and removes the
                    // entry.
                    ProjectManager.projectsByName.put(fileName, project);
                    callback.postResult(project);
                }

            }
        });
    }

    public static void listProjects(final ResultCallback<List<ProjectInfo>, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, false)) {
                    ProjectManager.scanProjectFolder(true);
                    // A copy, so later scans don't change the caller's list; order follows the
                    // HashMap, not dates.
                    callback.postResult(new ArrayList(ProjectManager.projectsByName.values()));
                }

            }
        });
    }

    public static void scanProjects() {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(ProjectManager.noOpCallback, false)) {
                    ProjectManager.scanProjectFolder(true);
                    ProjectManager.noOpCallback.postResult(null);
                }

            }
        });
    }

    /**
     * Rescans first, so a stale info whose file is gone yields PROJECT_MISSING rather than a
     * failed read.
     */
    public static void openProject(final ProjectInfo project, final boolean validate, final ResultCallback<ProjectEditor, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, false)) {
                    ProjectManager.scanProjectFolder(true);
                    ProjectInfo info = (ProjectInfo) ProjectManager.projectsByName.get(project.fileName);
                    if (info == null) {
                        callback.postError(ProjectErrorCode.PROJECT_MISSING);
                    } else {
                        File projectFile = new File(ProjectManager.projectsDir, info.fileName);
                        if (!projectFile.exists()) {
                            callback.postError(ProjectErrorCode.PROJECT_MISSING);
                        } else if (!projectFile.canRead() && !projectFile.canWrite()) {
                            callback.postError(ProjectErrorCode.PROJECT_PERMISSION);
                        } else {
                            try {
                                // This is null when the file cannot be read or parsed.
                                ProjectEditor projectEditor = ProjectManager.loadProject(projectFile);
                                if (projectEditor == null) {
                                    callback.postError(ProjectErrorCode.PROJECT_CORRUPTED);
                                } else if (validate) {
                                    // With validate, a file written under a larger version number
                                    // than 20170123 gives APP_OUT_OF_DATE. A project with no clips
                                    // on track 0 counts as corrupted. One missing media path gives
                                    // PROJECT_CLIP_MISSING, while two or more give
                                    // PROJECT_CLIPS_MISSING.
                                    if (projectEditor.data.version > 20170123L) {
                                        callback.postError(ProjectErrorCode.APP_OUT_OF_DATE);
                                    } else if (projectEditor.getClipCount(0) == 0) {
                                        callback.postError(ProjectErrorCode.PROJECT_CORRUPTED);
                                    } else {
                                        int missingSize = projectEditor.getMissingFilePaths().size();
                                        if (missingSize == 0) {
                                            callback.postResult(projectEditor);
                                        } else if (missingSize == 1) {
                                            callback.postError(ProjectErrorCode.PROJECT_CLIP_MISSING);
                                        } else {
                                            callback.postError(ProjectErrorCode.PROJECT_CLIPS_MISSING);
                                        }
                                    }
                                } else {
                                    callback.postResult(projectEditor);
                                }
                            } catch (Exception e) {
                                Log.e(ProjectManager.TAG, "Cannot load project", e);
                                callback.postError(ProjectErrorCode.UNKNOWN);
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Parses the same file twice, so the caller gets two separate editor objects built from the
     * same data; no version or missing-file checks run here.
     */
    public static void openProjectPair(final ProjectInfo project, final ResultCallback<Pair<ProjectEditor, ProjectEditor>, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, false)) {
                    ProjectManager.scanProjectFolder(true);
                    ProjectInfo info = (ProjectInfo) ProjectManager.projectsByName.get(project.fileName);
                    if (info == null) {
                        callback.postError(ProjectErrorCode.PROJECT_MISSING);
                    } else {
                        File projectFile = new File(ProjectManager.projectsDir, info.fileName);
                        if (!projectFile.exists()) {
                            callback.postError(ProjectErrorCode.PROJECT_MISSING);
                        } else if (!projectFile.canRead() && !projectFile.canWrite()) {
                            callback.postError(ProjectErrorCode.PROJECT_PERMISSION);
                        } else {
                            try {
                                ProjectEditor projectEditor1 = ProjectManager.loadProject(projectFile);
                                // Either parse failing makes the whole pair PROJECT_CORRUPTED.
                                ProjectEditor projectEditor2 = ProjectManager.loadProject(projectFile);
                                if (projectEditor1 != null && projectEditor2 != null) {
                                    callback.postResult(new Pair(projectEditor1, projectEditor2));
                                } else {
                                    callback.postError(ProjectErrorCode.PROJECT_CORRUPTED);
                                }
                            } catch (Exception e) {
                                Log.e(ProjectManager.TAG, "Cannot load project", e);
                                callback.postError(ProjectErrorCode.UNKNOWN);
                            }
                        }
                    }
                }

            }
        });
    }

    public static void renameProject(final ProjectInfo project, final String name, final ResultCallback<Void, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, true)) {
                    ProjectManager.scanProjectFolder(true);
                    ProjectInfo info = (ProjectInfo) ProjectManager.projectsByName.get(project.fileName);
                    if (info == null) {
                        callback.postError(ProjectErrorCode.PROJECT_MISSING);
                    } else {
                        // Loads fresh from disk without an existence check, so a vanished file
                        // shows up as PROJECT_CORRUPTED via the null return.
                        ProjectEditor projectEditor = ProjectManager.loadProject(new File(ProjectManager.projectsDir, info.fileName));
                        if (projectEditor == null) {
                            callback.postError(ProjectErrorCode.PROJECT_CORRUPTED);
                        } else {
                            projectEditor.setProjectName(name);
                            // Queues one more task; callback hears the outcome of that save, not
                            // of this task.
                            ProjectManager.saveProjectWithCallback(info, projectEditor, callback);
                        }
                    }
                }

            }
        });
    }

    public static void saveProject(ProjectInfo project, ProjectEditor projectEditor) {
        saveProjectWithCallback(project, projectEditor, noOpCallback);
    }

    public static void saveProjectWithCallback(final ProjectInfo project, final ProjectEditor projectEditor, final ResultCallback<Void, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, true)) {
                    // Cleanup is off here, because a just-created project's file is still empty,
                    // and a cleanup scan would delete it and drop its entry before this save could
                    // find it.
                    ProjectManager.scanProjectFolder(false);
                    ProjectInfo info = (ProjectInfo) ProjectManager.projectsByName.get(project.fileName);
                    if (info == null) {
                        callback.postError(ProjectErrorCode.PROJECT_MISSING);
                    } else {
                        PrintWriter pw = null;

                        // Breaking out of this block skips the bookkeeping after a failed write,
                        // and the finally still closes the writer.
                        label177:
                        {
                            try {
                                // An empty name gets today's MM/dd, and an unset created time (0
                                // or less) takes the one recorded in the index.
                                if (CommonUtils.isEmpty(projectEditor.getProjectName())) {
                                    projectEditor.setProjectName(ProjectManager.formatDate(System.currentTimeMillis()));
                                }

                                if (projectEditor.getCreated() <= 0L) {
                                    projectEditor.setCreated(info.created);
                                }

                                // Every save restamps the current format version, so an older file
                                // is upgraded when it is saved.
                                projectEditor.data.version = 20170123L;
                                // The real project file stays untouched until the rename, so a
                                // write that fails partway leaves the previous save in place.
                                File tmpProjectFile = new File(ProjectManager.projectsDir, info.fileName + ".tmp");
                                pw = new PrintWriter(tmpProjectFile, "UTF-8");
                                projectEditor.writeJson(pw);
                                pw.flush();
                                IoUtil.closeQuietly(pw);
                                // An empty temp file means nothing was written: with free space
                                // left it is reported as corrupted, with none it is reported as
                                // DISK_FULL after logging the byte count.
                                if (tmpProjectFile.length() == 0L) {
                                    long available = CodecPolicy.getAvailableBytes(tmpProjectFile.getAbsolutePath());
                                    if (available > 0L) {
                                        callback.postError(ProjectErrorCode.PROJECT_CORRUPTED);
                                        break label177;
                                    }

                                    CommonUtils.logAvailableBytes(available);
                                    callback.postError(ProjectErrorCode.DISK_FULL);
                                    break label177;
                                }

                                File projectFile = new File(ProjectManager.projectsDir, info.fileName);
                                if (!tmpProjectFile.renameTo(projectFile)) {
                                    IoUtil.closeQuietly(pw);
                                    callback.postError(ProjectErrorCode.UNKNOWN);
                                    return;
                                }

                                // info is the object held in the map, so these updates change the
                                // index directly before listeners and the cache file are
                                // refreshed.
                                info.version = 20170123L;
                                info.name = projectEditor.getProjectName();
                                info.cover = ProjectManager.findProjectCover(projectEditor);
                                // Taken from the renamed file, so the next scan sees a matching
                                // timestamp and does not parse it again.
                                info.modified = projectFile.lastModified();
                                info.duration = projectEditor.getDuration();
                                ProjectListenerRegistry.notifyProjectChanged(info);
                                // Queued behind this task, so the cache is written from the map
                                // after these updates.
                                ProjectManager.updateProjectsCache(ProjectManager.noOpCallback);
                                callback.postResult(null);
                            } catch (OutOfMemoryError e) {
                                IoUtil.closeQuietly(pw);
                                callback.postError(ProjectErrorCode.UNKNOWN);
                                return;
                            } catch (Exception e) {
                                IoUtil.closeQuietly(pw);
                                callback.postError(ProjectErrorCode.UNKNOWN);
                                return;
                            } finally {
                                IoUtil.closeQuietly(pw);
                            }

                        }
                    }
                }

            }
        });
    }

    public static void deleteProject(final ProjectInfo project, final ResultCallback<Void, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, false)) {
                    ProjectManager.scanProjectFolder(true);
                    ProjectInfo info = (ProjectInfo) ProjectManager.projectsByName.get(project.fileName);
                    if (info == null) {
                        callback.postError(ProjectErrorCode.PROJECT_MISSING);
                    } else if (!(new File(ProjectManager.projectsDir, info.fileName)).delete()) {
                        callback.postError(ProjectErrorCode.UNKNOWN);
                    } else {
                        ProjectManager.projectsByName.remove(info.fileName);
                        ProjectListenerRegistry.notifyProjectRemoved(info);
                        ProjectManager.updateProjectsCache(ProjectManager.noOpCallback);
                        callback.postResult(null);
                    }
                }

            }
        });
    }

    /**
     * Runs as its own queued task, so a caller on the executor thread returns first and the map is
     * serialized as it stands when this task runs.
     */
    private static void updateProjectsCache(final ResultCallback<Void, ProjectErrorCode> callback) {
        executor.submit(new Runnable() {
            public final void run() {
                if (ensureProjectDirectory(callback, true)) {
                    PrintWriter writer = null;

                    label217:
                    {
                        try {
                            // Written to .cache.tmp and renamed, so a failed write leaves the
                            // previous index readable.
                            File tmpCache = new File(ProjectManager.projectsDir, ".cache.tmp");
                            writer = new PrintWriter(tmpCache, "UTF-8");
                            (new GsonBuilder()).create().toJson(new ArrayList(ProjectManager.projectsByName.values()), writer);
                            writer.flush();
                            IoUtil.closeQuietly(writer);
                            // Same empty-file check as in saves: space left means
                            // PROJECT_CORRUPTED, none means DISK_FULL.
                            if (tmpCache.length() == 0L) {
                                long available = CodecPolicy.getAvailableBytes(tmpCache.getAbsolutePath());
                                if (available > 0L) {
                                    callback.postError(ProjectErrorCode.PROJECT_CORRUPTED);
                                    break label217;
                                }

                                CommonUtils.logAvailableBytes(available);
                                callback.postError(ProjectErrorCode.DISK_FULL);
                                break label217;
                            }

                            File cache = new File(ProjectManager.projectsDir, ".cache");
                            if (!tmpCache.renameTo(cache)) {
                                callback.postError(ProjectErrorCode.UNKNOWN);
                            } else {
                                callback.postResult(null);
                            }
                        } catch (Exception e) {
                            Log.e(ProjectManager.TAG, "Cannot update projects meta-data cache", e);
                            callback.postError(ProjectErrorCode.UNKNOWN);
                            break label217;
                        } finally {
                            IoUtil.closeQuietly(writer);
                        }

                    }
                }

            }
        });
    }

    /**
     * Builds a timestamp name ending in .acdproj; if the map already has it or the file cannot be
     * created, it sleeps one second and tries a later timestamp, looping until a create succeeds.
     */
    private static String generateProjectFileName() {
        scanProjectFolder(true);

        while (true) {
            String fileName = CommonUtils.formatFileTimestamp(System.currentTimeMillis()) + ".acdproj";
            if (!projectsByName.containsKey(fileName)) {
                try {
                    // createNewFile returns false when the file already exists, so only one caller
                    // can claim a given name on disk.
                    if ((new File(projectsDir, fileName)).createNewFile()) {
                        return fileName;
                    }
                } catch (IOException | SecurityException ignored) {
                    // retry with a later timestamp
                }
            }

            SystemClock.sleep(1000L);
        }
    }

    /**
     * Matches the map to the .acdproj files in the folder: new or changed files are parsed and
     * announced, and vanished ones are removed and announced. Returns whether anything changed, in
     * which case a cache rewrite is queued.
     */
    private static boolean scanProjectFolder(boolean allowEmptyCleanup) {
        long start = System.currentTimeMillis();
        File[] projectFiles = projectsDir.listFiles(new FilenameFilter() {
            public final boolean accept(File dir, String filename) {
                // Extension match ignores case, so "X.ACDPROJ" counts too.
                return projectsDir.equals(dir) && filename.toLowerCase().endsWith(".acdproj");
            }
        });
        int changeCount = 0;
        HashSet<String> foundFiles = new HashSet<>(projectFiles.length);

        for (File projectFile : projectFiles) {
            String fileName = projectFile.getName();
            // With cleanup on, a zero-length file that is readable and writable is deleted and not
            // counted as found, so its entry is removed further down.
            if (allowEmptyCleanup && projectFile.length() == 0L && projectFile.canRead() && projectFile.canWrite()) {
                // drop empty leftover project files
                projectFile.delete();
            } else {
                foundFiles.add(fileName);
                // Only new files or those whose lastModified differs from the indexed modified
                // time are parsed. A file that fails to parse still counts as found, so an older
                // entry for it survives.
                if (!projectsByName.containsKey(fileName) || projectsByName.get(fileName).modified != projectFile.lastModified()) {
                    ProjectEditor loadedProject;
                    if (projectFile.length() > 0L && (loadedProject = loadProject(projectFile)) != null) {
                        ++changeCount;
                        // A missing name falls back to the created date if it is set above 0,
                        // otherwise to the file's modification date.
                        if (CommonUtils.isEmpty(loadedProject.getProjectName())) {
                            if (loadedProject.getCreated() > 0L) {
                                loadedProject.setProjectName(formatDate(loadedProject.getCreated()));
                            } else {
                                loadedProject.setProjectName(formatDate(projectFile.lastModified()));
                            }
                        }

                        ProjectInfo loadedInfo = new ProjectInfo(fileName, loadedProject.data.version, loadedProject.getProjectName(), findProjectCover(loadedProject), projectFile.lastModified(), loadedProject.getCreated(), loadedProject.getDuration());
                        projectsByName.put(fileName, loadedInfo);
                        ProjectListenerRegistry.notifyProjectChanged(loadedInfo);
                    }
                }
            }
        }

        // Iterates a copy of the keys because entries are removed from the map inside the loop.
        HashSet<String> oldFiles = new HashSet<>(projectsByName.keySet());
        Iterator<String> iterator = oldFiles.iterator();

        while (iterator.hasNext()) {
            String file = iterator.next();
            if (!foundFiles.contains(file)) {
                ProjectInfo removedInfo = projectsByName.remove(file);
                if (removedInfo != null) {
                    ++changeCount;
                    ProjectListenerRegistry.notifyProjectRemoved(removedInfo);
                }
            }
        }

        boolean changed = changeCount > 0;
        if (changed) {
            updateProjectsCache(noOpCallback);
        }
        return changed;
    }

    /**
     * Gives only a two-digit month and day, for example "MM/dd" with no year, in the default time
     * zone; a new formatter per call keeps each use separate.
     */
    private static String formatDate(long timestamp) {
        return (new SimpleDateFormat("MM/dd", Locale.US)).format(new Date(timestamp));
    }

    /**
     * Returns null when the file cannot be read or parsed, or when the constructor throws.
     */
    private static ProjectEditor loadProject(File project) {
        ProjectEditor projectEditor;
        try {
            projectEditor = new ProjectEditor();
            long start = System.currentTimeMillis();
            BufferedReader reader = null;

            try {
                reader = new BufferedReader(new FileReader(project));
                // Track objects go through ProjectDeserializer. A file with nothing at track index
                // 3 gets a new Track(2) stored there via setTrackFour, so later calls never see
                // null.
                projectEditor.data = (new GsonBuilder()).registerTypeAdapter(Track.class, new ProjectDeserializer()).create().fromJson(reader, ProjectData.class);
                if (projectEditor.data.getTrack(3) == null) {
                    projectEditor.data.setTrackFour(new Track(2));
                }

                // Clips on tracks 0, 1 and 3 are registered with the editor; track 2 is not.
                projectEditor.registerTrackClips(projectEditor.data.getTrack(0));
                projectEditor.registerTrackClips(projectEditor.data.getTrack(1));
                projectEditor.registerTrackClips(projectEditor.data.getTrack(3));
            } catch (Exception e) {
                // read errors make the project unusable
                projectEditor = null;
            } finally {
                IoUtil.closeQuietly(reader);
            }
        } catch (Throwable t) {
            // Covers the ProjectEditor constructor and Errors that the inner catch lets through.
            projectEditor = null;
        }

        return projectEditor;
    }

    /**
     * Scans track 0 in order and returns the path of the first valid video or picture clip, or
     * null if there is none.
     */
    private static String findProjectCover(ProjectEditor projectEditor) {
        int clipCount = projectEditor.getClipCount(0);

        for (int i = 0; i < clipCount; ++i) {
            TimelineEntry timelineEntry = projectEditor.getClipAt(0, i);
            MediaSource mediaSource;
            MediaSource.MediaType mediaType;
            if (timelineEntry != null && timelineEntry.valid && timelineEntry.clip instanceof MediaSource) {
                mediaSource = (MediaSource) timelineEntry.clip;
                mediaType = mediaSource.getMediaType();
                if (MediaSource.MediaType.VIDEO == mediaType || MediaSource.MediaType.PICTURE == mediaType) {
                    return mediaSource.getPath();
                }
            }
        }

        return null;
    }

    static {
        // Runs once, when the class is first used. A plain file at the folder path is deleted and
        // the folder is created, and mkdirs' result is ignored because ensureProjectDirectory
        // checks again before each task.
        File extStroageDir = Environment.getExternalStorageDirectory();
        projectsDir = new File(extStroageDir, "Video Editor" + File.separator + "projects");
        if (projectsDir.exists() && !projectsDir.isDirectory()) {
            projectsDir.delete();
        }

        if (!projectsDir.exists()) {
            projectsDir.mkdirs();
        }

        executor = Executors.newSingleThreadExecutor();
        projectsByName = new HashMap();
        noOpCallback = new ResultCallback<Void, ProjectErrorCode>() {
            @Override
            public void deliverResult(Void result) {
            }

            @Override
            public void deliverError(ProjectErrorCode error) {
            }
        };
    }
}
