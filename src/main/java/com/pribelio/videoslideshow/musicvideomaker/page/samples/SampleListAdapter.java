/*
 * Builds a fixed array of entries once, in the constructor, from the effect catalogue's transition
 * group, with a no-transition entry in slot 0. Each row is bound with its caption, a thumbnail
 * from the app's assets and a highlight. Taps go through one holder handler that has two modes: in
 * single mode it moves currentIndex through setSelectedIndex, and in multi mode it toggles the
 * position in selectedItems. Binding reads whichever state multiSelect picks, so changing the flag
 * shows only on rows that are rebound after the change.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import android.graphics.Color;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.EffectDefinition;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The list of transitions of the effect catalogue ("Transition" group), with "none" (no
 * transition) as entry 0. A tap selects the entry and reports it to the listener.
 */
public final class SampleListAdapter extends RecyclerView.Adapter<SampleListAdapter.TransitionItem> {

    public interface SampleListListener {
        /**
         * Called after the selection state has been updated, with the tapped position and the
         * holder whose entry field names the tapped entry.
         */
        void onItemSelected(int position, TransitionItem item);
    }

    /**
     * One transition of the list; the transition of entry 0 is null.
     */
    public static final class Entry {
        public final Transition transition;
        public final String caption;

        Entry(Transition transition, String caption) {
            this.transition = transition;
            this.caption = caption;
        }
    }

    public final class TransitionItem extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on each bind, so it always names the entry this holder currently shows.
         */
        public Entry entry;
        final ImageView thumbnail;
        final TextView caption;

        TransitionItem(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.transitionItemThumbnail);
            caption = (TextView) view.findViewById(R.id.transitionItemCaption);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            if (multiSelect) {
                // Each tap adds or removes the entry from the selection.
                if (!selectedItems.remove(position)) {
                    // Set.remove returns false when the position was absent, so one call both
                    // tests and removes it; tapping row 3 twice first adds 3 and then removes it.
                    selectedItems.add(position);
                }
                notifyItemChanged(position);
            } else {
                setSelectedIndex(position);
            }
            // The listener is called in both modes without a null check, so the adapter needs a
            // non-null listener.
            listener.onItemSelected(position, this);
        }
    }

    /**
     * The length is the catalogue size plus one; with 12 transitions there are 13 entries.
     */
    public final Entry[] items;
    public boolean multiSelect = false;
    /**
     * Starts at 0, the no-transition entry; it is used only in single mode.
     */
    public int currentIndex = 0;
    /**
     * Holds adapter positions, not transitions; it is read only in multi mode.
     */
    public final Set<Integer> selectedItems = new HashSet<>();
    private final SampleListListener listener;

    public SampleListAdapter(SampleListListener listener) {
        this.listener = listener;
        List<EffectDefinition> effects = GlfxManager.getEffects("Transition");
        items = new Entry[effects.size() + 1];
        items[0] = new Entry(null, App.getResString(R.string.transition_none));
        for (int i = 0; i < effects.size(); i++) {
            EffectDefinition effect = effects.get(i);
            // Catalogue entry i is stored at slot i + 1, so the first transition is at position 1.
            items[i + 1] = new Entry(new Transition(effect), effect.getLocalizedName());
        }
    }

    /**
     * Marks one entry selected; -1 selects none.
     */
    public void setSelectedIndex(int index) {
        int previous = currentIndex;
        currentIndex = index;
        // Both bounds checks keep out-of-range rows from being notified; moving from 2 to -1
        // refreshes only row 2.
        if (previous >= 0 && previous < items.length) {
            notifyItemChanged(previous);
        }
        if (index >= 0 && index < items.length) {
            notifyItemChanged(index);
        }
    }

    @Override
    public TransitionItem onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TransitionItem(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transition_sample, parent, false));
    }

    @Override
    public void onBindViewHolder(TransitionItem holder, int position) {
        Entry entry = items[position];
        holder.entry = entry;
        holder.caption.setText(entry.caption);
        boolean selected = multiSelect ? selectedItems.contains(position) : position == currentIndex;
        holder.itemView.setSelected(selected);
        holder.itemView.setBackgroundColor(selected ? App.getAppResources().getColor(R.color.app_main_blue) : Color.TRANSPARENT);
        if (entry.transition == null) {
            // Entry 0 has no picture, so the image is cleared to stop a recycled holder from
            // showing another transition's thumbnail.
            holder.thumbnail.setImageDrawable(null);
        } else {
            // Each thumbnail is the file thumbnail.png inside the asset folder named by the
            // effect's resourceName under Effects/Transition.
            Glide.with(holder.thumbnail.getContext())
                    .load(Uri.parse("file:///android_asset/Effects/Transition/" + entry.transition.effect.resourceName + "/thumbnail.png"))
                    .into(holder.thumbnail);
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }
}
