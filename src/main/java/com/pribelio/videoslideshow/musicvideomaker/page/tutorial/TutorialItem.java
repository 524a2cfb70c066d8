/*
 * Immutable tutorial entry holding the action string sent on click, its title and an image
 * resource id.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.tutorial;

public final class TutorialItem {
    public final String action;
    public final int imageRes;
    public final String title;

    TutorialItem(String action, String title, int imageRes) {
        this.action = action;
        this.title = title;
        this.imageRes = imageRes;
    }
}
