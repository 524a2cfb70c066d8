package com.pribelio.videoslideshow.musicvideomaker.timeline;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * project data layer
 */
public class ProjectData {
    @SerializedName("projectName")
    String projectName = null;
    /**
     * -1 means unset, and getAspectRatio reads it back as 0.
     */
    @SerializedName("aspectRatio")
    int aspectRatio = -1;
    @SerializedName("created")
    long created = -1;
    @SerializedName("version")
    public long version = 20170123L;
    @SerializedName("tracks")
    ArrayList<Track> tracks = new ArrayList<Track>(4);

    /*
     * No external instantiation is allowed.
     */
    ProjectData() {
    }

    /**
     * Appends a track to the end of data track list.
     *
     * @param trackType the track type
     */
    public final synchronized void addTrack(int trackType) {
        // Locks this ProjectData, not the ProjectEditor.
        tracks.add(new Track(trackType));
    }

    /**
     * Pads the list with null entries up to four, then replaces whatever sits at index 3.
     */
    public final synchronized void setTrackFour(Track t) {
        for (int i = tracks.size(); i <= 3; i++) {
            tracks.add(null);
        }
        tracks.set(3, t);
    }

    /**
     * Get the track with the given track index.
     */
    public final Track getTrack(int trackIndex) {
        // A negative index throws; an index past the end returns null.
        return (trackIndex < tracks.size()) ? tracks.get(trackIndex) : null;
    }

    /**
     * Gets the track count of main timeline
     */
    final synchronized int getTrackCount() {
        return tracks.size();
    }
}
