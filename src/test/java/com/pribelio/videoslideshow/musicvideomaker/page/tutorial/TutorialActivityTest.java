/*
 * Checks that the tutorial page lists seven videos and that tapping the trim entry, the third
 * cell, starts a view intent for the trim help screen's URL. The main looper is drained after
 * setup, so the grid's cells are laid out before they are read.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.tutorial;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.HelpScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Test
    public void tutorialOpensTheVideoTapped() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) tutorial.findViewById(R.id.tutorialRecyclerView);
        assertEquals(7, grid.getAdapter().getItemCount());
        // Prints the number of laid-out cells to standard output; no assertion depends on it.
        System.out.println("CHILDREN " + grid.getChildCount());
        // The banners' videos first, then the editor's help videos.
        android.view.View trim = grid.getChildAt(2);
        assertEquals(tutorial.getString(R.string.tutorial_trim), ((TextView) trim.findViewById(R.id.tutorialItemName)).getText().toString());
        trim.performClick();
        Intent video = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(Uri.parse(HelpScreen.TRIM.url), video.getData());
    }
}
