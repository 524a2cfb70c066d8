/*
 * Shows an array of colour presets as a list in which one index is tracked as selected. The
 * adapter holds that index, and each holder's click handler changes it, refreshes the old and new
 * rows, scrolls the given RecyclerView to the tapped row and then reports the preset. Binding
 * reads the same index to set the highlight and background, so a row's look changes only when
 * notifyItemChanged rebinds it.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.a.PresetEffect;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.PanelSeenState;

/**
 * The colour presets of the colour panel: each with its preview picture (colorFrom) and caption,
 * one selected; with showNewBadge, the presets added in the colour panel's current version
 * (colorTo) carry the "new" badge. A tap selects the preset and reports it.
 */
public final class PresetAdapter extends RecyclerView.Adapter<PresetAdapter.PresetHolder> {

    public interface PresetSelectionListener {
        void onPresetSelected(PresetEffect effect);
    }

    /**
     * This is an inner class rather than a static one, so a holder can read and change the
     * adapter's selected index and reach its recyclerView, listener and effects.
     */
    final class PresetHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView caption;
        final View newBadge;

        PresetHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.presetItemImage);
            caption = (TextView) view.findViewById(R.id.presetItemCaption);
            newBadge = view.findViewById(R.id.presetItemNew);
            // The listener is attached once, when the holder is created, and the position is
            // looked up only at tap time, so a recycled holder always reports the row it currently
            // shows.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // getAdapterPosition returns NO_POSITION while the row has no settled adapter
            // position, and such a tap is dropped.
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int previous = selected;
            selected = position;
            // The starting index can be negative, for example -1 for none; tapping row 2 then
            // refreshes only row 2.
            if (previous >= 0) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(position);
            recyclerView.smoothScrollToPosition(position);
            // The listener is called without a null check, so the caller must pass a non-null one.
            listener.onPresetSelected(effects[position]);
        }
    }

    private final PresetEffect[] effects;
    private final RecyclerView recyclerView;
    private final PresetSelectionListener listener;
    private final boolean showNewBadge;
    /**
     * Index into effects of the highlighted row; a value outside the array highlights no row.
     */
    private int selected;

    /**
     * selected is the row highlighted at first, and recyclerView is the list that taps scroll.
     */
    public PresetAdapter(PresetEffect[] effects, int selected, RecyclerView recyclerView,
                         PresetSelectionListener listener, boolean showNewBadge) {
        this.effects = effects;
        this.selected = selected;
        this.recyclerView = recyclerView;
        this.listener = listener;
        this.showNewBadge = showNewBadge;
    }

    @Override
    public PresetHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PresetHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_color_preset, parent, false));
    }

    @Override
    public void onBindViewHolder(PresetHolder holder, int position) {
        PresetEffect effect = effects[position];
        holder.image.setImageResource(effect.colorFrom);
        holder.caption.setText(effect.caption);
        holder.itemView.setSelected(position == selected);
        holder.itemView.setBackgroundColor(position == selected
                ? holder.itemView.getResources().getColor(R.color.app_main_blue) : Color.TRANSPARENT);
        // Index 0 (the original) never carries the badge.
        boolean isNew = showNewBadge && position > 0
                && effect.colorTo == PanelSeenState.PanelType.COLOR.currentVersion;
        // Visibility is set on every bind because a recycled holder still carries the badge state
        // of the row it showed before.
        holder.newBadge.setVisibility(isNew ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return effects.length;
    }
}
