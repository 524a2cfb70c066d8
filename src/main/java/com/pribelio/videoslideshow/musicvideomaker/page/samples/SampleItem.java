/*
 * Lists the bundled sample archives for portrait or landscape and copies them from raw resources
 * into sample storage. Each copy is then unpacked into a sticker folder named after the sample.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import com.torletro.util.FileUnzipper;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.SampleStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class SampleItem {
    public final String fileName;
    public final int rawResId;
    boolean preload;

    SampleItem(String fileName, int rawResId, boolean preload) {
        this.fileName = fileName;
        this.rawResId = rawResId;
        this.preload = preload;
    }

    /**
     * Builds a new list on each call. Both orientations use the same five names in the same order;
     * only the raw resource differs, for example "road_trip" maps to road_trip_9_16 in portrait
     * and road_trip otherwise.
     */
    public static List<SampleItem> getSampleItems(boolean portrait) {
        ArrayList<SampleItem> sampleItems = new ArrayList<>();
        if (portrait) {
            sampleItems.add(new SampleItem("like_default_anime", R.raw.like_9_16, true));
            sampleItems.add(new SampleItem("camera_focus", R.raw.camera_focus_9_16, true));
            sampleItems.add(new SampleItem("photoframe_05", R.raw.photoframe_05_9_16, true));
            sampleItems.add(new SampleItem("road_trip", R.raw.road_trip_9_16, true));
            sampleItems.add(new SampleItem("tropical_island", R.raw.tropical_island_9_16, true));
        } else {
            sampleItems.add(new SampleItem("like_default_anime", R.raw.like, true));
            sampleItems.add(new SampleItem("camera_focus", R.raw.camera_focus, true));
            sampleItems.add(new SampleItem("photoframe_05", R.raw.photoframe_05, true));
            sampleItems.add(new SampleItem("road_trip", R.raw.road_trip, true));
            sampleItems.add(new SampleItem("tropical_island", R.raw.tropical_island, true));
        }
        return sampleItems;
    }

    /**
     * Runs the file I/O on the caller's thread. Because of the existence check, repeat calls are
     * cheap and only missing samples are written.
     */
    public static void copySamplesToStorage(boolean portrait) {
        List<SampleItem> sampleItems = getSampleItems(portrait);
        File directory = SampleStorage.getDirectory(portrait);
        for (SampleItem sampleItem : sampleItems) {
            File sampleFile = new File(directory, sampleItem.fileName);
            // Only the archive file is checked, so a sample counts as present once its archive
            // exists, whatever its sticker folder holds.
            if (!sampleFile.exists()) {
                FileUnzipper.writeStream(sampleFile, App.getContext().getResources().openRawResource(sampleItem.rawResId));
                // The copy is the sample's archive; it unpacks into the sample's sticker folder.
                FileUnzipper.unzip(new File(SampleStorage.getStickerDirectory(portrait), sampleItem.fileName), sampleFile);
            }
        }
    }
}
