/*
 * Shows cloud stickers in a grid and handles their download buttons. A download fetches a zip into
 * a temporary ".dzp" file next to the sticker's local folder, unzips it and then updates the cell.
 * Three static maps track the work and are shared by every adapter instance: tasks are keyed by
 * URL, and states and click positions by GUID. onBindViewHolder links each sticker to the cell now
 * showing it, so download callbacks on other threads can post updates to the right cell through
 * App.runOnUiThread. If a sticker has a content GUID, its related stickers are also listed and
 * downloaded as nested items, which only unzip.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.sticker;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.util.FileUnzipper;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.CloudSticker;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.task.Fraction;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.GuidContentTask;
import com.pribelio.videoslideshow.musicvideomaker.api.ItemListResponse;
import com.pribelio.videoslideshow.musicvideomaker.api.MkIdsTask;
import com.pribelio.videoslideshow.musicvideomaker.download.FileDownloadTask;
import com.pribelio.videoslideshow.musicvideomaker.util.StickerEntry;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class StickerAdapter extends RecyclerView.Adapter implements
        CloudStickerViewHolder.StickerItemListener {

  /**
   * Only DOWNLOADING is ever stored in downloadStates, and a missing key counts as not
   * downloading.
   */
  private enum DownloadState {
    NONE,
    DOWNLOADING,
  }

  /**
   * These maps are static, so they outlive any one adapter; entries are removed on completion,
   * error or cancel.
   */
  static HashMap<String, FileDownloadTask> downloadTasks = new HashMap<>();
  static HashMap<String, DownloadState> downloadStates = new HashMap<>();
  /**
   * Holds the list position at the moment of the download click; isDownloading and the completion
   * handler both read it.
   */
  static HashMap<String, Integer> downloadPositions = new HashMap<>();
  StickerItemListener itemListener;
  /**
   * -1 means no sticker is selected.
   */
  int selectedPosition = -1;

  private List<CloudSticker> stickers;


  public StickerAdapter(List<CloudSticker> stickers, StickerItemListener itemListener) {
    this.stickers = stickers;
    this.itemListener = itemListener;
    notifyDataSetChanged();
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
    View view = layoutInflater.inflate(R.layout.grid_cloud_sticker_item, parent, false);
    CloudStickerViewHolder viewHolder = new CloudStickerViewHolder(parent.getContext(), view, this);
    return viewHolder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // Holders are recycled, so one that was bound to another sticker is unlinked first; otherwise
    // that sticker's progress callbacks would draw into the cell that now shows this one.
    CloudStickerViewHolder viewHolder = (CloudStickerViewHolder) holder;
    CloudSticker sticker = stickers.get(position);
    for (CloudSticker other : stickers) {
      if (other != sticker && other.viewHolder == viewHolder) {
        other.viewHolder = null;
      }
    }
    sticker.viewHolder = viewHolder;
    viewHolder.bind(sticker);
  }

  /**
   * isNested is true for the related stickers of a content GUID; their callback only unzips and
   * clears the map entries, with no listener call, MkIdsTask or cell update.
   */
  final FileDownloadTask.DownloadCallback createDownloadListener(final File tmpFile, final CloudSticker sticker, final ApiClient client, final boolean isNested) {

    final FileDownloadTask.DownloadCallback callback = new FileDownloadTask.DownloadCallback() {
      // Each callback keeps its own last reported percent.
      int lastProgress = 0;

      @Override
      public void onResult(File taskResult) {
        // The task and state entries are dropped before unzipping; the position entry is removed
        // later, on the UI thread.
        sticker.downloadTask = null;
        downloadTasks.remove(sticker.getUrl());
        downloadStates.remove(sticker.getGuid());

        File destFolder = new File(sticker.getLocalDir());
        FileUnzipper.unzip(destFolder, tmpFile);
        tmpFile.delete();

        if (!isNested) {

        if (itemListener != null) {
          itemListener.onStickerDownload(sticker);
        }

        // MkIdsTask goes to the same client that ran the download and carries the sticker's mkId.
        client.submit(new MkIdsTask(client, sticker.mkId));
        App.runOnUiThread(
                new Runnable() {
                  @Override
                  public void run() {
                    if (sticker.viewHolder != null) {
                      CloudStickerViewHolder viewHolder = sticker.viewHolder;
                      viewHolder.setActionIcon(R.drawable.btn_download_play);
                      viewHolder.progressBar.setProgress(0);
                      viewHolder.progressBar.setVisibility(View.INVISIBLE);
                    }

                    // The mask is hidden only if the position saved at click time is not the
                    // currently selected one.
                    if (downloadPositions.containsKey(sticker.getGuid())) {
                    if (downloadPositions.get(sticker.getGuid()) != selectedPosition && sticker.viewHolder != null) {
                      sticker.viewHolder.hideMask();
                    }
                    downloadPositions.remove(sticker.getGuid());
                    }
                  }
                }
        );

        }
      }

      @Override
      public void onProgress(Fraction fraction) {
        // The long factor keeps 100 * numerator from overflowing before the division; for example,
        // 512 of 2048 gives 100 * 512 / 2048 = 25.
        final int currentProgress = (int) (100L * fraction.numerator / fraction.denominator);
        // A UI update is posted only when the whole percent changes, which caps the posts at about
        // 101 per download.
        if (lastProgress != currentProgress) {
          lastProgress = currentProgress;
          App.runOnUiThread(
                  new Runnable() {
                    @Override
                    public void run() {
                      if (sticker.viewHolder != null) {
                        CloudStickerViewHolder viewHolder = sticker.viewHolder;
                        viewHolder.progressBar.setProgress(currentProgress);
                      }
                    }
                  }
          );
        }
      }

      @Override
      public void onError(ApiError taskResult) {
        App.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            resetDownloadItem(sticker);
          }
        });
        // The toast wording depends on connectivity at the time of the failure.
        if (!App.isNetworkAvailable()) {
          App.showToast(R.string.network_not_available);
        } else {
          App.showToast(R.string.download_fail);
        }
      }

      @Override
      public void onCancel() {
        // Cancelling follows the same reset as an error but shows no toast.
        App.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            resetDownloadItem(sticker);
          }
        });
      }
    };

    return callback;
  }

  /**
   * Touches views, so callers run it on the main thread. It cancels any task and clears all three
   * maps for the item. A nested download's item has no cell to reset.
   */
  private static void resetDownloadItem(final CloudSticker item) {
    CloudStickerViewHolder viewHolder = item.viewHolder;
    if (viewHolder != null) {
      viewHolder.setActionIcon(R.drawable.btn_download);
      viewHolder.progressBar.setProgress(0);
      viewHolder.progressBar.setVisibility(View.INVISIBLE);
    }
    if (item.downloadTask != null) {
      item.downloadTask.cancel();
    }
    item.downloadTask = null;
    downloadTasks.remove(item.getUrl());
    downloadStates.remove(item.getGuid());
    downloadPositions.remove(item.getGuid());
  }

  @Override
  public int getItemCount() {
    return stickers.size();
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public void onItemClick(int position, boolean isDownloadClicked) {
    if (isDownloadClicked) {
      final CloudSticker sticker = stickers.get(position);
      if (downloadStates.get(sticker.getGuid()) == DownloadState.DOWNLOADING) {
        resetDownloadItem(sticker);
      } else if (!sticker.isDownloaded()) {
        downloadPositions.put(sticker.getGuid(), position);
        // viewHolder is used without a null check; onBindViewHolder sets it for the clicked cell.
        CloudStickerViewHolder viewHolder = sticker.viewHolder;
        viewHolder.setActionIcon(R.drawable.btn_download_cancel);
        viewHolder.progressBar.setProgress(0);
        viewHolder.progressBar.setVisibility(View.VISIBLE);

        downloadStates.put(sticker.getGuid(), DownloadState.DOWNLOADING);
        final ApiClient client = ApiClient.getDownloadClient();
        // Any stale temporary file from an earlier attempt is deleted so the download starts from
        // nothing.
        final File tmpFile = new File(sticker.getLocalDir() + ".dzp");
        if (tmpFile.exists()) {
          tmpFile.delete();
        }
        // Only spaces are escaped, so "a b.zip" becomes "a%20b.zip"; any other character that is
        // illegal in a URI makes URI.create throw.
        String url = sticker.getUrl().replace(" ", "%20");
        FileDownloadTask task = new FileDownloadTask(URI.create(url), tmpFile, createDownloadListener(tmpFile, sticker, client, false));
        sticker.downloadTask = task;
        // The map is keyed by the unescaped URL, the same key that the callbacks and the reset
        // remove.
        downloadTasks.put(sticker.getUrl(), task);
        client.submit(task);

        String contentGuid = sticker.getContentGuid();
        if (contentGuid != null) {
          // The content list and its nested downloads both run on the general client, not the
          // download client.
          final ApiClient client2 = ApiClient.getInstance();
          GuidContentTask task2 = new GuidContentTask(contentGuid, new GuidContentTask.GuidContentCallback() {
            @Override
            public void onResult(ItemListResponse taskResult) {
              ArrayList<StickerEntry> entryList = taskResult.items;
              for (int i = 0; i < entryList.size(); i++) {
                StickerEntry entry = entryList.get(i);
                // Nested stickers get no mkId and are never added to downloadStates, so a second
                // click on the parent cannot cancel them. Their last constructor argument is
                // !isPortraitMode().
                CloudSticker sticker = new CloudSticker(entry.guid, entry.downloadUrl, entry.guid, 0L, entry.name, entry.refGuid, entry.thumbnailUrl, !itemListener.isPortraitMode());
                final File tmpFile = new File(sticker.getLocalDir() + ".dzp");
                if (tmpFile.exists()) {
                  tmpFile.delete();
                }
                String url = sticker.getUrl().replace(" ", "%20");
                FileDownloadTask task = new FileDownloadTask(URI.create(url), tmpFile, createDownloadListener(tmpFile, sticker, client2, true));
                sticker.downloadTask = task;
                downloadTasks.put(sticker.getUrl(), task);
                client2.submit(task);
              }
            }

            @Override
            public void onCancel(Void taskResult) {
              return;
            }

            @Override
            public void onError(ApiError taskResult) {
              // A failed content list only shows a toast when offline, and the parent download
              // keeps running.
              if (!App.isNetworkAvailable()) {
                App.showToast(R.string.network_not_available);
              }
              return;
            }
          });
          client2.submit(task2);
        }
      } else {
        if (itemListener != null) {
          itemListener.onStickerSelected(sticker.getGuid());
        }
      }
    } else {
      // The old position is read before being overwritten; it is -1 when nothing was selected
      // before (RecyclerView finds no row there to redraw).
      int oldSelectedPosition = selectedPosition;
      selectedPosition = position;
      notifyItemChanged(selectedPosition);
      notifyItemChanged(oldSelectedPosition);
    }
  }

  @Override
  public int getSelectedPosition() {
    return selectedPosition;
  }

  @Override
  public boolean isDownloading(String guid) {
    // True from the download click until completion, error or cancel removes the GUID.
    return downloadPositions.containsKey(guid);
  }

  public interface StickerItemListener {
    boolean isPortraitMode();

    void onStickerSelected(String guid);

    void onStickerDownload(CloudSticker item);
  }
}
