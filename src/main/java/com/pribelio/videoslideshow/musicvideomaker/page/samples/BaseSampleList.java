/*
 * Base for horizontal sample lists: it builds a SampleListAdapter that reports back to the
 * subclass as its SampleListListener, then attaches it to the given RecyclerView.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class BaseSampleList implements SampleListAdapter.SampleListListener {
    public SampleListAdapter adapter;
    public LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;

    public BaseSampleList(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.adapter = new SampleListAdapter(this);
        // Orientation 0 is horizontal; false keeps the items in normal, not reversed, order.
        this.layoutManager = new LinearLayoutManager(this.recyclerView.getContext(), 0, false);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setAdapter(this.adapter);
        // With no item animator, item changes are drawn at once without fade or move animation.
        this.recyclerView.setItemAnimator(null);
    }

}
