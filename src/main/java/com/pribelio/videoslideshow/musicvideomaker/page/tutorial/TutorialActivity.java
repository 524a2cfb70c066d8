/*
 * Builds the tutorial list once in onCreate, in display order, and hands it to a TutorialAdapter
 * in a two-column grid. The activity is also the adapter's click listener, so each tap comes back
 * to onTutorialClick with the item's address string.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.tutorial;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.HelpScreen;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The grid of tutorial videos: the home page's banner videos, then the editor's help videos. A tap
 * opens the video.
 */
public class TutorialActivity extends BaseActivity implements TutorialAdapter.TutorialClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById below, or the grid lookup would find no view.
        setContentView(R.layout.activity_tutorial);
        setToolbarTitle(R.string.activity_tutorial_title);

        List<TutorialItem> items = new ArrayList<>();
        // A LauncherPagerAdapter is made only to read its bannerItems; each banner's link becomes
        // the item's action, so a tap opens the same address as the home banner.
        for (LauncherPagerAdapter.BannerItem banner : new LauncherPagerAdapter(this).bannerItems) {
            items.add(new TutorialItem(banner.link.toString(), getString(banner.titleRes), banner.imageRes));
        }
        // These five follow the banners in this order, each with the default video thumbnail
        // rather than an image of its own.
        addHelpVideo(items, HelpScreen.TRIM, R.string.tutorial_trim);
        addHelpVideo(items, HelpScreen.SPEED, R.string.tutorial_speed);
        addHelpVideo(items, HelpScreen.REPEAT, R.string.tutorial_repeat);
        addHelpVideo(items, HelpScreen.REVERSE, R.string.tutorial_reverse);
        addHelpVideo(items, HelpScreen.TITLE, R.string.tutorial_title);

        RecyclerView grid = (RecyclerView) findViewById(R.id.tutorialRecyclerView);
        // Two columns, so the items fill the grid row by row, two per row.
        grid.setLayoutManager(new GridLayoutManager(this, 2));
        grid.setAdapter(new TutorialAdapter(this, items, this));
    }

    private void addHelpVideo(List<TutorialItem> items, HelpScreen screen, int titleRes) {
        // The action is the help screen's url, which onTutorialClick parses as a Uri.
        items.add(new TutorialItem(screen.url, getString(titleRes), R.drawable.thumbnail_video_default_n));
    }

    /**
     * The action is the video's address. Any failure, such as no app handling ACTION_VIEW, is
     * reported with the link instead of crashing.
     */
    @Override
    public void onTutorialClick(String action) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action)));
        } catch (Exception e) {
            App.showMessage(R.string.cannot_open_link_check_browser, action);
        }
    }
}
