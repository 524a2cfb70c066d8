/*
 * Shows tutorial entries in a RecyclerView. onBindViewHolder stores the entry in its holder and
 * loads its title and image. A click on the row sends that entry's action string to the click
 * listener. The holder's item is replaced on each bind, so a recycled row always reports the entry
 * it currently shows.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.tutorial;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.R;

import java.util.ArrayList;
import java.util.List;

public final class TutorialAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<TutorialItem> items;
    private TutorialClickListener listener;

    final class TutorialViewHolder extends RecyclerView.ViewHolder {
        TutorialItem item;
        final ImageView thumbnail;
        final TextView title;

        TutorialViewHolder(View view, final TutorialClickListener listener) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.tutorialItemThumbnail);
            this.title = (TextView) view.findViewById(R.id.tutorialItemName);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The listener may be null, in which case clicks are ignored.
                    if (listener != null) {
                        listener.onTutorialClick(TutorialViewHolder.this.item.action);
                    }
                }
            });
        }
    }

    public interface TutorialClickListener {
        void onTutorialClick(String str);
    }

    TutorialAdapter(Context context, List<TutorialItem> tutorialItems, TutorialClickListener listener) {
        this.context = context;
        // A null list is treated as empty, so getItemCount returns 0 instead of throwing.
        this.items = tutorialItems == null ? new ArrayList<>() : tutorialItems;
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TutorialViewHolder(LayoutInflater.from(this.context).inflate(R.layout.grid_tutorial_item, parent, false), this.listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TutorialViewHolder tutorialViewHolder = (TutorialViewHolder) holder;
        tutorialViewHolder.item = this.items.get(position);
        tutorialViewHolder.title.setText(tutorialViewHolder.item.title);
        // imageRes is boxed to Integer so Glide treats it as a resource id. The application
        // context ties the request to the app rather than to this screen.
        Glide.with(this.context.getApplicationContext()).load(Integer.valueOf(tutorialViewHolder.item.imageRes)).placeholder(R.drawable.thumbnail_video_default_n).centerCrop().crossFade().into(tutorialViewHolder.thumbnail);
    }

    @Override
    public final int getItemCount() {
        return this.items.size();
    }
}
