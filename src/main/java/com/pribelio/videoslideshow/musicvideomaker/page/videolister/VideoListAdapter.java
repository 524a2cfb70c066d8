/*
 * Shows video files as a grid of thumbnails, each row with play, delete and share buttons and a
 * selection mask. The files list is shared with VideoListerActivity, which removes entries from it
 * on delete. A single Selection tracks which holder is selected. Every listener call receives a
 * fresh copy of the holder's VideoItem, and onBindViewHolder creates a new VideoItem on each bind
 * so a recycled holder reports the file it now shows.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.videolister;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.ViewPropertyAnimation;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.Selectable;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.Selection;

import java.io.File;
import java.util.List;

public final class VideoListAdapter extends RecyclerView.Adapter {
    /**
     * One Selection is shared by all holders; the activity's delete handler also clears it through
     * this field.
     */
    Selection<VideoViewHolder> selection = new Selection<>();
    List<File> files;
    private VideoListListener listener;

    final class VideoViewHolder extends RecyclerView.ViewHolder implements Selectable {
        VideoItem item;
        final ImageView thumbnail;
        final ViewGroup mask;

        VideoViewHolder(View view, final VideoListListener listener) {
            super(view);
            this.thumbnail = (ImageView) view.findViewById(R.id.videoListerItemThumbnail);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Tapping a row flips its selected state, and onShowInfo is called either way,
                    // even when the tap has just unselected the row.
                    VideoListAdapter.this.selection.setSelected(VideoViewHolder.this, !VideoListAdapter.this.selection.isSelected(VideoViewHolder.this));
                    if (listener != null) {
                        listener.onShowInfo(VideoViewHolder.this.item.copy());
                    }
                }
            });
            this.mask = (ViewGroup) view.findViewById(R.id.videoListItemMask);
            view.findViewById(R.id.videoListPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (listener != null) {
                        listener.onPlay(VideoViewHolder.this.item.copy());
                    }
                }
            });
            view.findViewById(R.id.videoListDelete).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (listener != null) {
                        // Passes the adapter position along with the item; the delete handler removes that index
                        // from files.
                        listener.onDelete(VideoViewHolder.this.item.copy(), VideoViewHolder.this.getAdapterPosition());
                    }
                }
            });
            view.findViewById(R.id.videoListShare).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    if (listener != null) {
                        listener.onShare(VideoViewHolder.this.item.copy());
                    }
                }
            });
        }

        @Override
        public final View getSelectableView() {
            return this.mask;
        }
    }

    public interface VideoListListener {
        void onDelete(VideoItem videoItem, int i);

        void onPlay(VideoItem videoItem);

        void onShare(VideoItem videoItem);

        @Deprecated
        void onShowInfo(VideoItem videoItem);
    }

    public VideoListAdapter(List<File> list, VideoListListener listener) {
        this.files = list;
        this.listener = listener;
        // Stable ids let RecyclerView match rows across data changes; getItemId derives them from
        // file paths.
        setHasStableIds(true);
    }

    @Override
    public final long getItemId(int position) {
        // Ids come from the file path, so they stay with the file when an earlier file is removed.
        return this.files.get(position).getAbsolutePath().hashCode();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_video_lister_item, parent, false), this.listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
        File video = this.files.get(position);
        videoViewHolder.item = new VideoItem(video);
        // Selection state is looked up by holder, not by position, and is applied before the
        // thumbnail starts loading.
        Selection.applySelection(videoViewHolder, this.selection.isSelected(videoViewHolder));
        // Glide loads straight from the video File and shows the default thumbnail until the image
        // is ready.
        Glide.with(videoViewHolder.itemView.getContext()).load(video).placeholder(R.drawable.thumbnail_video_default_n).centerCrop().animate(new ViewPropertyAnimation.Animator() {
            @Override
            public final void animate(View target) {
                // Fades the loaded thumbnail in from 30% to full opacity over 500 ms.
                AlphaAnimation animation = new AlphaAnimation(0.3f, 1.0f);
                animation.setDuration(500);
                target.startAnimation(animation);
            }
        }).into(videoViewHolder.thumbnail);
    }

    @Override
    public final int getItemCount() {
        // The count follows the shared files list, so removals made by the activity appear once it
        // notifies the adapter.
        return this.files.size();
    }
}
