package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.SampleStorage;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem2;
import com.torletro.util.MediaInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The sticker panel's list of one orientation. Position 0 opens the sticker store ("more
 * stickers"); position i + 1 is items[i]: the bundled samples first, then the downloaded stickers,
 * newest first. A tap adds the sticker, a long press previews it. The stickers are read from their
 * folders off the main thread, one after another, and each is inserted when read.
 */
public final class SampleAdapter extends RecyclerView.Adapter<SampleAdapter.ItemHolder> {
    private static final int TYPE_MORE = 0;
    private static final int TYPE_STICKER = 1;

    public interface Listener {
        void onStickerClick(MediaItem2 item);

        void onStickerPreview(MediaItem2 item);

        void onMoreStickersClick(boolean isPortrait);
    }

    final Context context;
    public final List<MediaItem2> items = new ArrayList<>();
    final Listener listener;
    /**
     * The GUID of a downloaded sticker that is not listed yet: it is selected when it is added.
     */
    public String pendingGuid;
    public final Selector selector = new Selector();
    private final boolean portrait;
    private int selectedPosition = -1;

    public SampleAdapter(Listener listener, boolean portrait) {
        this.context = App.getContext();
        this.listener = listener;
        this.portrait = portrait;
        new AsyncTask<Object, Void, List<SampleItem>>() {
            @Override
            protected List<SampleItem> doInBackground(Object... params) {
                return listStickers();
            }

            @Override
            protected void onPostExecute(List<SampleItem> stickers) {
                for (int i = 0; i < stickers.size(); i++) {
                    loadItem(stickers.get(i), i);
                }
            }
        }.execute();
    }

    /**
     * The samples (copied and unpacked first where missing), then every other sticker folder of
     * the orientation, newest first.
     */
    private List<SampleItem> listStickers() {
        SampleItem.copySamplesToStorage(portrait);
        List<SampleItem> stickers = SampleItem.getSampleItems(portrait);
        List<String> sampleNames = new ArrayList<>();
        for (SampleItem sample : stickers) {
            sampleNames.add(sample.fileName);
        }
        File[] folders = SampleStorage.getStickerDirectory(portrait).listFiles();
        if (folders != null) {
            Arrays.sort(folders, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    return Long.compare(b.lastModified(), a.lastModified());
                }
            });
            for (File folder : folders) {
                if (!sampleNames.contains(folder.getName()) && MediaInfo.exists(folder)) {
                    stickers.add(new SampleItem(folder.getName(), 0, false));
                }
            }
        }
        return stickers;
    }

    private void loadItem(SampleItem item, final int position) {
        new AsyncTask() {
            @Override // android.os.AsyncTask
            protected final Object doInBackground(Object[] objArr) {
                // Only the first element of the params array is read; any further items are
                // ignored, and an empty array throws.
                SampleItem[] samplesItems = (SampleItem[]) objArr;
                // Samples and downloads alike are read from their folder in the sticker folder of
                // the list's orientation.
                return new MediaItem2(new File(SampleStorage.getStickerDirectory(portrait), samplesItems[0].fileName));
            }

            @Override // android.os.AsyncTask
            protected final void onPostExecute(Object obj) {
                MediaItem2 mediaObject = (MediaItem2) obj;
                // Runs on the UI thread, so the list is only changed there; the new item goes in
                // at position and later items shift right.
                items.add(position, mediaObject);
                // The selection index is position + 1, one past the list index used for the
                // insert.
                updateSelection(position + 1);
                String newFileName = new File(mediaObject.contentUrl.getPath()).getName();
                // The item is selected only when the added folder's name equals the pending GUID;
                // a null pendingGuid never matches.
                if (pendingGuid != null && newFileName.equals(pendingGuid)) {
                    selector.select(position + 1);
                }
            }
        }.execute(new SampleItem[]{item});
    }

    /**
     * An item was inserted at this adapter position: a selection at or after it moves along.
     */
    void updateSelection(int position) {
        if (selectedPosition >= position) {
            selectedPosition++;
        }
        notifyItemInserted(position);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_MORE : TYPE_STICKER;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context viewContext = parent.getContext();
        float density = viewContext.getResources().getDisplayMetrics().density;
        View view;
        if (viewType == TYPE_MORE) {
            TextView more = new TextView(viewContext);
            more.setGravity(Gravity.CENTER);
            more.setText(R.string.panel_st_more_stickers);
            view = more;
        } else {
            ImageView image = new ImageView(viewContext);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view = image;
        }
        int size = Math.round(72 * density);
        int padding = Math.round(4 * density);
        view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
        view.setPadding(padding, padding, padding, padding);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        holder.itemView.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(context, R.color.app_main_blue) : 0);
        if (position > 0) {
            MediaInfo info = items.get(position - 1).mediaInfo;
            Glide.with(context).load(new File(info.getFolder(), info.fileName)).fitCenter()
                    .into((ImageView) holder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    /**
     * The highlighted item.
     */
    public final class Selector {
        public void select(int position) {
            int previous = selectedPosition;
            selectedPosition = position;
            if (previous >= 0) {
                notifyItemChanged(previous);
            }
            notifyItemChanged(position);
        }
    }

    final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {
        ItemHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            if (position == 0) {
                listener.onMoreStickersClick(portrait);
            } else if (position > 0) {
                selector.select(position);
                listener.onStickerClick(items.get(position - 1));
            }
        }

        @Override
        public boolean onLongClick(View v) {
            int position = getAdapterPosition();
            if (position > 0) {
                listener.onStickerPreview(items.get(position - 1));
                return true;
            }
            return false;
        }
    }
}
