package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.a.AssetEffect;

/**
 * The title panel's library: an intro, a regular title, an outro and credits, in that order, each
 * a title template of the effect catalogue. A tap asks for that kind of title, given by its
 * position (0 intro, 1 regular, 2 outro, 3 credits); a long press previews the template.
 */
public final class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ItemHolder> {

    public interface LibraryItemListener {
        void onItemClick(AssetEffect effect, int position);

        void onItemPreview(AssetEffect effect);
    }

    private static final String TITLE_GROUP = "Title";
    private static final String[] TEMPLATES = {"Movie_Opening_03", "Clover_01", "Wedding_Secrets", "Unite2"};
    private static final int[] CAPTIONS = {R.string.panel_ti_title_effect_intro, R.string.defaultString,
            R.string.panel_ti_title_effect_outro, R.string.panel_ti_title_effect_credits};
    /** Suffix of a template's portrait variant (AspectVariantMap pairs them). */
    private static final String PORTRAIT_SUFFIX = "_9_16";

    private final LibraryItemListener listener;
    private final AssetEffect[] items = new AssetEffect[TEMPLATES.length];
    /** The item last tapped, shown selected; the panel scrolls the list to it. */
    public int selectedPosition = 0;

    /**
     * isWide is the project's isWideAspect(), which holds for a portrait (9:16) project: it takes
     * the templates' portrait variants.
     */
    public LibraryAdapter(LibraryItemListener listener, boolean isWide) {
        this.listener = listener;
        for (int i = 0; i < TEMPLATES.length; i++) {
            items[i] = AssetEffect.create(TITLE_GROUP, isWide ? TEMPLATES[i] + PORTRAIT_SUFFIX : TEMPLATES[i],
                    CAPTIONS[i], i);
        }
    }

    @Override
    public int getItemCount() {
        return items.length;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_title_library_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        AssetEffect effect = items[position];
        holder.caption.setText(effect.caption);
        holder.itemView.setSelected(position == selectedPosition);
        Glide.with(holder.itemView.getContext()).load(effect.thumbnail).centerCrop().into(holder.thumbnail);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION) {
                    return;
                }
                int previous = selectedPosition;
                selectedPosition = index;
                notifyItemChanged(previous);
                notifyItemChanged(index);
                if (listener != null) {
                    listener.onItemClick(items[index], index);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                int index = holder.getAdapterPosition();
                if (index == RecyclerView.NO_POSITION || listener == null) {
                    return false;
                }
                listener.onItemPreview(items[index]);
                return true;
            }
        });
    }

    static final class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView caption;

        ItemHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.titleLibraryItemThumbnail);
            caption = (TextView) itemView.findViewById(R.id.titleLibraryItemCaption);
        }
    }
}
