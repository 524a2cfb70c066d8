/*
 * Sets up a horizontal RecyclerView with a SampleAdapter built from the given listener and
 * selectable flag. It keeps that adapter public for callers.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public final class SampleListController {
    public SampleAdapter adapter;
    private boolean selectable;
    private RecyclerView recyclerView;
    private SampleAdapter.Listener listener;
    private LinearLayoutManager layoutManager;

    public SampleListController(RecyclerView recyclerView, SampleAdapter.Listener listener, boolean selectable) {
        this.selectable = selectable;
        this.recyclerView = recyclerView;
        this.listener = listener;
        // The adapter is created before the RecyclerView is configured, so the listener and
        // selectable flag are fixed for this controller's lifetime.
        this.adapter = new SampleAdapter(this.listener, this.selectable);
        // Orientation 0 is horizontal and false keeps the normal item order. The item animator is
        // turned off just after, so updates redraw without animation.
        this.layoutManager = new LinearLayoutManager(this.recyclerView.getContext(), 0, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setItemAnimator(null);
    }
}
