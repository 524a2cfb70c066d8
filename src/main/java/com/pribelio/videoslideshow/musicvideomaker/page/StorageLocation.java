/*
 * Lists the possible output folders and picks one. Each constant resolves its folder, creating it
 * when missing, and returns the shared NONE sentinel when that fails. getSelected maps the stored
 * id to a constant whose folder resolves and otherwise falls back to primary storage. The
 * secondary constant finds a removable volume through getExternalFilesDirs on API 19 and up, and
 * through getMountedVolumes on older releases.
 */
package com.pribelio.videoslideshow.musicvideomaker.page;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.produce.AppPreferences;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Scanner;
import java.util.Set;

public enum StorageLocation {
    PRIMARY_EXTERNAL_STORAGE(R.id.produce_storage_primary_external, R.string.produce_internal_storage, "INTERNAL") {
        @Override
        public final File getDirectory() {
            File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            File dir = new File(movies.getAbsolutePath() + File.separator + "videostudio" + File.separator + "Video Editor");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // mkdirs can fail, so existence is checked again and NONE is returned if the folder is
            // still missing.
            return !dir.exists() ? NONE : dir;
        }
    },
    SECONDARY_EXTERNAL_STORAGE(R.id.produce_storage_secondary_external, R.string.produce_external_storage, "EXTERNAL") {
        @Override
        public final File getDirectory() {
            File storageRoot = getStorageRoot();
            if (storageRoot == NONE) {
                return NONE;
            }
            File dir = new File(storageRoot, "Video Editor");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            return !dir.exists() ? NONE : dir;
        }

        @Override
        @TargetApi(19)
        public final File getStorageRoot() {
            Context context = App.getContext();
            File sdCard;
            if (context == null) {
                sdCard = NONE;
            } else if (Build.VERSION.SDK_INT >= 19) {
                // Entry 0 of getExternalFilesDirs is the primary volume, so the scan starts at 1
                // and returns the first mounted entry. A single entry means there is no removable
                // volume.
                File[] volumes = context.getExternalFilesDirs(null);
                if (volumes == null || volumes.length <= 1) {
                    sdCard = NONE;
                } else {
                    for (int i = 1; i < volumes.length; i++) {
                        sdCard = volumes[i];
                        if (sdCard != null && Environment.MEDIA_MOUNTED.equals(Environment.getStorageState(sdCard))) {
                            return sdCard;
                        }
                    }
                    sdCard = NONE;
                }
            } else {
                // Older platforms: guess the SD card among the mounted volumes
                Set<File> volumePaths = StorageLocation.getMountedVolumes();
                File internalPath = context.getExternalFilesDir(null);
                if (internalPath == null) {
                    sdCard = NONE;
                } else {
                    String internalRoot = internalPath.getAbsolutePath();
                    Iterator<File> it = volumePaths.iterator();
                    while (it.hasNext()) {
                        File volume = it.next();
                        String sdCardRoot = volume.getAbsolutePath();
                        // A volume qualifies only if it is neither /mnt/sdcard nor the path from
                        // getExternalStoragePublicDirectory(""), has "sd" in its lower-cased path,
                        // exists and is readable. The first match in HashSet order wins.
                        if (!(sdCardRoot.equals("/mnt/sdcard") || sdCardRoot.equals(Environment.getExternalStoragePublicDirectory("").getAbsolutePath()) || !sdCardRoot.toLowerCase(Locale.US).contains("sd") || !volume.exists() || !volume.canRead())) {
                            // The app's directory is rebuilt on that volume: with
                            // /storage/emulated/0/Android/data/app/files and volume
                            // /storage/sdcard1, the result is
                            // /storage/sdcard1/Android/data/app/files.
                            sdCard = new File(sdCardRoot + internalRoot.substring(internalRoot.indexOf("/Android")));
                            if (!sdCard.exists()) {
                                sdCard.mkdirs();
                            }
                            return !sdCard.exists() ? NONE : sdCard;
                        }
                    }
                    sdCard = NONE;
                }
            }
            return sdCard;
        }
    };

    /**
     * Sentinel compared by reference with ==, so callers must test against NONE itself and not by
     * path.
     */
    public static final File NONE = new File("");
    private final int labelRes;
    /**
     * View id of the matching option, and also the value stored under KEY_PRODUCE_STORAGE.
     */
    public final int id;
    private String label;

    public abstract File getDirectory();

    private StorageLocation(int id, int labelRes, String label) {
        this.labelRes = labelRes;
        this.id = id;
        this.label = label;
    }

    @Override
    public String toString() {
        return this.label;
    }

    public File getStorageRoot() {
        return NONE;
    }

    public static StorageLocation getSelected() {
        StorageLocation selected = PRIMARY_EXTERNAL_STORAGE;
        int selectedId = new AppPreferences().getInt("KEY_PRODUCE_STORAGE", 0);
        // A stored 0 means nothing has been chosen yet and maps to primary storage.
        if (selectedId == 0) {
            selectedId = PRIMARY_EXTERNAL_STORAGE.id;
        }
        StorageLocation[] values = values();
        for (StorageLocation f : values) {
            // getDirectory runs only for the matching id and may create folders. When it yields
            // NONE, the primary constant is kept without its own folder being checked; for
            // example, a stored secondary id with no SD card returns PRIMARY_EXTERNAL_STORAGE.
            if (f.id == selectedId && f.getDirectory() != NONE) {
                selected = f;
            }
        }
        return selected;
    }

    // Collects the mount points of vold-managed block devices listed in /proc/mounts
    static Set<File> getMountedVolumes() {
        Set<File> volumes = new HashSet<>();
        Scanner s = null;
        try {
            s = new Scanner(new File("/proc/mounts"));
            while (s.hasNext()) {
                String line = s.nextLine();
                // Only vold-managed block devices count, and the second space-separated field of a
                // mounts line is the mount point.
                if (line.startsWith("/dev/block/vold/")) {
                    volumes.add(new File(line.split(" ")[1]));
                }
            }
        } catch (Exception e) {
            // A read failure is only printed. The volumes gathered so far, possibly none, are
            // returned, and the scanner is closed in finally.
            e.printStackTrace();
        } finally {
            if (s != null) {
                s.close();
            }
        }
        return volumes;
    }
}
