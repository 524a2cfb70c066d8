/*
 * Binds a caller-owned list of timeline clips, each row showing a thumbnail, the rotation set by
 * the user and the clip's length. The adapter and its DragHelper share one list object, which the
 * helper gets through getItems, so counts and bindings follow whatever the helper changes. Every
 * clip's entry.clip must be a VideoClip, because binding casts it.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.storyboard;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.widget.ReorderableListHelper;
import com.torletro.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker's storyboard strip: a thumbnail and the length of each clip. A clip is dragged
 * sideways to move it and swiped up to take it out; both change the caller's list in place.
 */
public final class ClipListAdapter extends RecyclerView.Adapter<ClipListAdapter.ClipViewHolder> {
    /**
     * This is the caller's own list, not a copy, so moves and removals are visible to the caller
     * as well.
     */
    private final ArrayList<TimelineClip> clips;
    public final DragHelper dragHelper;

    public ClipListAdapter(ArrayList<TimelineClip> clips) {
        this.clips = clips;
        this.dragHelper = new DragHelper();
    }

    public final class DragHelper extends ReorderableListHelper {
        DragHelper() {
            // Passes this adapter and ItemTouchHelper.UP to the base helper.
            super(ClipListAdapter.this, ItemTouchHelper.UP);
        }

        @Override
        public List getItems() {
            // Returns the live list, so the helper's edits change the same list that getItemCount
            // and onBindViewHolder read.
            return clips;
        }
    }

    static final class ClipViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView durationText;

        ClipViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.storyboardClipThumb);
            durationText = (TextView) itemView.findViewById(R.id.storyboardClipDuration);
        }
    }

    @Override
    public ClipViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClipViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_storyboard_clip_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ClipViewHolder holder, int position) {
        TimelineClip clip = clips.get(position);
        // This cast throws ClassCastException if an entry holds any other kind of clip.
        VideoClip videoClip = (VideoClip) clip.entry.clip;
        // Glide is given the application context, which ties the load to the application's
        // lifecycle rather than to one screen's.
        Glide.with(holder.itemView.getContext().getApplicationContext())
                .load(new File(videoClip.filePath))
                .placeholder(videoClip.isVideo() ? R.drawable.thumbnail_video_default_n : R.drawable.thumbnail_photo_default_n)
                .centerCrop()
                .into(holder.thumb);
        // A clip turned to the storyboard's orientation shows turned.
        holder.thumb.setRotation(clip.entry.userRotate);
        // getDurationUs is in microseconds, and dividing by 1000 gives milliseconds: 2,500,000 µs
        // becomes 2500 ms before formatting.
        holder.durationText.setText(CommonUtils.formatTime(clip.entry.getDurationUs() / 1000));
    }

    @Override
    public int getItemCount() {
        return clips.size();
    }
}
