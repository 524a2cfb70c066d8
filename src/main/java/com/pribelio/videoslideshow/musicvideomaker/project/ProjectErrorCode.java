/*
 * Failure kinds that ProjectManager posts to callbacks when a project operation cannot complete.
 */
package com.pribelio.videoslideshow.musicvideomaker.project;

public enum ProjectErrorCode {
    UNKNOWN,
    FOLDER_MISSING,
    PROJECT_MISSING,
    PROJECT_CLIP_MISSING,
    PROJECT_CLIPS_MISSING,
    PROJECT_PERMISSION,
    DISK_FULL,
    PROJECT_CORRUPTED,
    PROJECT_OUT_OF_MEMORY,
    APP_OUT_OF_DATE
}
