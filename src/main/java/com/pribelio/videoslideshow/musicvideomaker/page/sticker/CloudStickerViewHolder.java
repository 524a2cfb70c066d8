/*
 * Binds one downloadable sticker row. bind fills the title and thumbnail and picks an action icon
 * from the sticker's download state. setActionIcon then shows the mask only when this row's
 * position is the listener's selected position. The listener holds the shared state: it supplies
 * the selected position and which ids are downloading, and it receives each row click. When the
 * selected position changes, bind or setActionIcon must run again for the mask to follow it.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.sticker;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.CloudSticker;

public final class CloudStickerViewHolder extends RecyclerView.ViewHolder {
    private final Context context;
    protected final StickerItemListener listener;
    private final ImageView thumbnail;
    private final TextView title;
    private final ImageView actionIcon;
    protected final View maskView;
    final ProgressBar progressBar;

    CloudStickerViewHolder(Context context, View view, StickerItemListener listener) {
        super(view);
        this.context = context;
        this.listener = listener;
        this.thumbnail = (ImageView) view.findViewById(R.id.cloudStickerItemThumbnail);
        this.title = (TextView) view.findViewById(R.id.cloudStickerItemTitle);
        this.actionIcon = (ImageView) view.findViewById(R.id.cloudStickerMaskAction);
        this.maskView = view.findViewById(R.id.cloudStickerItemMask);
        this.progressBar = (ProgressBar) view.findViewById(R.id.progress_bar_download);
        // A click reports the row's current adapter position and whether that position is the
        // selected one, both computed at click time rather than at bind time.
        this.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                CloudStickerViewHolder.this.listener.onItemClick(CloudStickerViewHolder.this.getAdapterPosition(), CloudStickerViewHolder.this.isSelected());
            }
        });
    }

    /**
     * Icon precedence: a downloaded sticker shows play even if a download is still tracked for its
     * id. Only the downloading branch shows the progress bar; every other state hides it.
     */
    final void bind(CloudSticker result) {
        this.title.setText(result.title);
        // Loads the thumbnail from its thumbnail URL, with a default drawable as the placeholder.
        Glide.with(this.itemView.getContext()).load(result.thumbnailUrl).placeholder(R.drawable.thumbnail_video_default_n).centerCrop().crossFade().into(this.thumbnail);
        int actionIconId;
        // Reset first, so a recycled holder that last showed a downloading sticker does not keep
        // its progress bar.
        this.progressBar.setVisibility(View.GONE);
        if (result.isDownloaded()) {
            actionIconId = R.drawable.btn_download_play;
        } else if (this.listener.isDownloading(result.id)) {
            actionIconId = R.drawable.btn_download_cancel;
            this.progressBar.setVisibility(View.VISIBLE);
        } else {
            actionIconId = R.drawable.btn_download;
        }
        setActionIcon(actionIconId);
    }

    /**
     * INVISIBLE keeps the mask's layout space, unlike the GONE that setActionIcon uses.
     */
    final void hideMask() {
        this.maskView.setVisibility(View.INVISIBLE);
    }

    /**
     * True when the listener's selected position equals getAdapterPosition().
     */
    private boolean isSelected() {
        return this.listener.getSelectedPosition() == getAdapterPosition();
    }

    final void setActionIcon(int resId) {
        // Both views are null-checked because findViewById returns null when the inflated layout
        // lacks that id.
        if (this.actionIcon != null) {
            this.actionIcon.setImageDrawable(ContextCompat.getDrawable(this.context, resId));
        }
        if (this.maskView != null) {
            int i;
            View view = this.maskView;
            // 0 is View.VISIBLE and 8 is View.GONE. With selected position 3, the holder at
            // position 3 shows its mask and every other bound holder hides it.
            if (isSelected()) {
                i = 0;
            } else {
                i = 8;
            }
            view.setVisibility(i);
        }
    }

    interface StickerItemListener {
        int getSelectedPosition();

        boolean isDownloading(String guid);

        void onItemClick(int position, boolean isDownloadClicked);
    }
}
