/*
 * Lists the cloud sticker catalogue in the chosen sort order. It asks the server page by page
 * until a page comes back empty, then hands the collected stickers to a new StickerAdapter.
 * loadGeneration lets a load that was replaced by a newer sort order finish without touching the
 * grid. Choosing a downloaded sticker builds a one-clip ProjectEditor, and a full-screen
 * MediaPreviewFragment reads it back through getPreviewResult. Back first closes an open preview;
 * otherwise it returns the GUID of the last finished download.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.sticker;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;

import com.torletro.util.MediaInfo;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.CloudSticker;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.MediaPreviewFragment;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.ItemListResponse;
import com.pribelio.videoslideshow.musicvideomaker.api.ItemListTask;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ParticleClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.StickerEntry;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StickerDownloadActivity extends BaseActivity
        implements MediaPreviewFragment.PlayerFragmentListener {
  /**
   * Insertion order follows server order, so the adapter list keeps the catalogue order;
   * stickerIds holds the same GUIDs for the duplicate check while paging.
   */
  private Map<String, CloudSticker> stickersById = new LinkedHashMap<>();
  private ArrayList<String> stickerIds = new ArrayList<>();
  private StickerAdapter stickerAdapter;
  private RecyclerView stickerRecyclerView;
  private View previewFrame;
  private ProjectEditor previewResult;
  private boolean isPortrait = false;
  /**
   * Stays null if nothing finished downloading on this screen, and the result extra then carries
   * null.
   */
  private String lastDownloadGuid;
  String sortKey = "NEW";
  /**
   * volatile because paging callbacks read it off the main thread to tell whether their load is
   * still current.
   */
  private volatile int loadGeneration = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_sitcker_download);

    isPortrait = this.getIntent().getBooleanExtra("StickerDownloadActivity.Is_Portrait", false);
    previewFrame = findViewById(R.id.stickerDownloadPreviewFrame);
    stickerRecyclerView = (RecyclerView) findViewById(R.id.downloadStickerRecyclerView);
    // The column count is the screen width in dp divided by 100, truncated: a 360 dp wide screen
    // gives 3 columns.
    GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(),
            (int) (DeviceUtils.pxToDp(DeviceUtils.getScreenWidth()) / 100.0F));
    stickerRecyclerView.setLayoutManager(gridLayoutManager);
    setToolbarTitle(R.string.panel_main_btn_sticker);
    loadStickers(sortKey);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.sticker_download_toolbar, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled = false;
    if (menuItem.getItemId() == R.id.stickerDownloadMenuSort) {
      StickerSortPopup popup = new StickerSortPopup(getLayoutInflater(), sortKey, new StickerSortPopup.SortChangeListener() {
        @Override
        public void onSortChanged(String sortKey) {
          // The field is set after the call, which is fine because loadStickers reads only its
          // argument.
          if (!StickerDownloadActivity.this.sortKey.equals(sortKey)) {
            loadStickers(sortKey);
            StickerDownloadActivity.this.sortKey = sortKey;
          }
        }
      });
      View anchor = findViewById(R.id.stickerDownloadMenuSort);
      popup.popupWindow.showAsDropDown(anchor);
      ((RadioGroup) popup.contentView.findViewById(R.id.group_sort_option))
              .check(StickerSortPopup.toSortId(popup.sortOrder));
      handled = true;
    }
    return handled;
  }

  @Override
  public void onBackPressed() {
    if (previewFrame != null && previewFrame.getVisibility() == View.VISIBLE) {
      hidePreview();
    } else {
      Intent returnIntent = new Intent();
      returnIntent.putExtra("StickerDownloadActivity.Last_Download_GUID", lastDownloadGuid);
      setResult(Activity.RESULT_OK, returnIntent);
      super.onBackPressed();
    }
  }

  private void loadStickers(String sortKey) {
    final WaitingDialog.Builder waitingDialogBuilder = new WaitingDialog.Builder(this);
    // The dialog is built with a 500 ms delay and can be cancelled.
    waitingDialogBuilder.delayMillis = 500;
    waitingDialogBuilder.cancelable = true;
    final WaitingDialog dialog = waitingDialogBuilder.build();
    // Each load takes a new generation; the check in its callbacks drops results once a newer load
    // has started.
    final int generation = ++loadGeneration;

    // The shared maps are emptied so that the new sort order is built from scratch.
    if (stickersById.size() > 0) {
      stickersById.clear();
    }
    if (stickerIds.size() > 0) {
      stickerIds.clear();
    }

    requestStickers(1, sortKey, new DownloadCallback() {
      @Override
      public void onSuccess() {
        App.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            // The dialog is dismissed even for a stale load, but only the current generation
            // replaces the adapter.
            dialog.dismiss();
            if (generation != loadGeneration) {
              return;
            }
            // A fresh adapter over a copy of the values, in server order, replaces the old one.
            ArrayList<CloudSticker> stickers = new ArrayList<CloudSticker>(stickersById.values());
            stickerAdapter = new StickerAdapter(stickers, adapterListener);
            stickerRecyclerView.setAdapter(stickerAdapter);
          }
        });
      }

      @Override
      public void onError() {
        // Errors are not checked against the generation, so a failed stale load still shows its
        // toast.
        App.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            dialog.dismiss();
            if (!App.isNetworkAvailable()) {
              App.showToast(R.string.network_not_available);
            } else {
              App.showToast(R.string.network_connect_to_server_fail);
            }
          }
        });
      }
    });
  }


  /**
   * Paging starts at index 1, and each next request starts after the items received so far: pages
   * of 20 are requested from 1, 21, 41 and so on until a page is null or empty.
   */
  private void requestStickers(final int fromIndex, final String sortKey, final DownloadCallback callback) {
    ApiClient client2 = ApiClient.getInstance();
    // The catalogue root depends on orientation, so portrait and landscape lists are separate.
    String itemRoot = this.isPortrait ? "pip_9_16" : "pip";
    // The generation is captured when the request is made, so the check in onResult compares it
    // with any later load.
    final int generation = loadGeneration;
    ItemListTask task = new ItemListTask(client2, fromIndex, sortKey, itemRoot, new ItemListTask.ItemListCallback() {
      @Override
      public void onResult(ItemListResponse taskResult) {
        // A stale load reports success without touching the maps, which ends its chain;
        // loadStickers then ignores it by generation.
        if (generation != loadGeneration) {
          callback.onSuccess();
          return;
        }
        ArrayList<StickerEntry> entryList = taskResult.items;
        if (entryList != null && entryList.size() > 0) {
          ArrayList<CloudSticker> returnItems = new ArrayList<>();
          for (StickerEntry entry : entryList) {
            CloudSticker cloudSticker = null;
            // A GUID seen on an earlier page reuses the existing sticker instead of creating a
            // duplicate.
            if (stickerIds.contains(entry.guid)) {
              cloudSticker = stickersById.get(entry.guid);
            } else {
              // The list gives no length: a downloaded sticker's folder does. Its id is its GUID.
              cloudSticker = new CloudSticker(
                      entry.guid,
                      entry.downloadUrl,
                      entry.guid,
                      0L,
                      entry.name,
                      entry.refGuid,
                      entry.thumbnailUrl,
                      isPortrait);
              cloudSticker.mkId = entry.mkId;
              stickerIds.add(entry.guid);
              stickersById.put(entry.guid, cloudSticker);
            }
            returnItems.add(cloudSticker);

            // For stickers already on disk, MediaInfo is read from the local folder.
            if (cloudSticker.isDownloaded()) {
              MediaInfo mediaInfo = new MediaInfo(new File(cloudSticker.getLocalDir()));
              cloudSticker.setMediaInfo(mediaInfo);
            }
          }
          // keep paging until the server returns no more items
          requestStickers(fromIndex + entryList.size(), sortKey, callback);
        } else {
          callback.onSuccess();
        }
      }

      @Override
      public void onCancel(Void taskResult) {
        // not used
      }

      @Override
      public void onError(ApiError taskResult) {
        // An error on any page ends the chain; stickers from earlier pages stay in the maps but no
        // adapter is set.
        callback.onError();
      }
    });
    client2.submit(task);
  }

  /**
   * Builds an image clip from the unzipped file, with size, scale and origin taken from the
   * sticker. The animation duration comes from the folder's MediaInfo unless the sticker lists its
   * own frames, in which case its own duration is used.
   */
  private static MediaClip createMediaClip(CloudSticker sticker) {
    String mediaPath = sticker.getLocalDir() + File.separator + sticker.getFileName();
    MediaInfo info = new MediaInfo(new File(sticker.getLocalDir()));
    float originX = sticker.getOriginX();
    float originY = sticker.getOriginY();
    MediaClip clip = new MediaClip(mediaPath, "image/sticker", sticker.getWidth(), sticker.getHeight(), 0, sticker.getScaleX(), sticker.getScaleY(), originX, originY);

    clip.originalDurationUs = -1L;
    clip.animationDurationMs = info.animationDurationMs;
    if (sticker.getAnimationImages().size() > 0) { // frames already listed on the sticker take precedence
      for (int i = 0, m = sticker.getAnimationImages().size(); i < m; i += 1) {
        String gifFrame = sticker.getAnimationImages().get(i);
        clip.animationImages.add(gifFrame);
      }
      clip.animationDurationMs = sticker.getAnimationDurationMs();

    }
    return clip;
  }

  @Override
  public void hidePreview() {
    // The fragment is removed before the frame is hidden; committing with state loss also allows
    // this after the activity's state has been saved.
    MediaPreviewFragment fragment = (MediaPreviewFragment) findFragmentById(R.id.stickerDownloadPreviewFrame);
    if (fragment != null) {
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.remove(fragment);
      transaction.commitAllowingStateLoss();
    }
    previewFrame.setVisibility(View.GONE);
  }

  @Override
  public ProjectEditor getPreviewResult() {
    return previewResult;
  }

  interface DownloadCallback {
    void onSuccess();

    void onError();
  }

  /**
   * Assigned by a field initializer, so it is set before onCreate starts any load that passes it
   * to an adapter.
   */
  private StickerAdapter.StickerItemListener adapterListener = new StickerAdapter.StickerItemListener() {
    @Override
    public boolean isPortraitMode() {
      return isPortrait;
    }

    @Override
    public void onStickerSelected(String id) {
      // Assumes the GUID is in stickersById, which holds for the adapter built from the current
      // load.
      CloudSticker sticker = stickersById.get(id);
      Clip clip = null;
      long clipDurationUs = 0L;
      // Type 4 stickers become a ParticleClip built from the folder's TitleTemplate.xml, the
      // sticker file and its SKU; all others become a MediaClip.
      if (sticker.getMediaType() == 4) {
        clip = new ParticleClip(
            sticker.getLocalDir() + File.separator + "TitleTemplate.xml",
            sticker.getLocalDir() + File.separator + sticker.getFileName(),
            sticker.getSku());
        clipDurationUs = -1;
        // Because clipDurationUs was just set to -1, it always ends up as the sticker's own
        // duration.
        if (clipDurationUs < 0) clipDurationUs = sticker.getDurationUs();
      } else {
        clip = createMediaClip(sticker);
        clipDurationUs = -1;
        if (clipDurationUs < 0) clipDurationUs = sticker.getDurationUs();
      }
      clip.inTimeUs = 0;
      // The clip spans the sticker's full duration and is placed at time 0.
      clip.outTimeUs = clipDurationUs;

      TimelineEntry timelineEntry = new TimelineEntry();
      timelineEntry.clip = clip;
      timelineEntry.beginUs = 0L;
      timelineEntry.endUs = timelineEntry.beginUs + clipDurationUs;

      ProjectEditor result = new ProjectEditor();
      // The aspect-ratio code is 2 in portrait and 0 otherwise.
      result.setAspectRatio(isPortrait ? 2 : 0);
      result.insertClip(3, 0, timelineEntry);

      // The result is stored before the fragment is attached, so getPreviewResult returns it when
      // the fragment asks.
      previewResult = result;
      MediaPreviewFragment fragment = new MediaPreviewFragment();
      Bundle arguments = new Bundle();
      arguments.putBoolean("Full_Screen_Player", true);
      fragment.setArguments(arguments);
      FragmentTransaction transaction = getFragmentManager().beginTransaction();
      transaction.replace(R.id.stickerDownloadPreviewFrame, fragment);
      transaction.commitAllowingStateLoss();

      previewFrame.setVisibility(View.VISIBLE);
    }

    @Override
    public void onStickerDownload(CloudSticker stickerToDownload) {
      // Runs after unzipping, so MediaInfo is read from the newly filled folder before any preview
      // uses it.
      if (stickerToDownload.isDownloaded()) {
        MediaInfo mediaInfo = new MediaInfo(new File(stickerToDownload.getLocalDir()));
        stickerToDownload.setMediaInfo(mediaInfo);
      }
      lastDownloadGuid = stickerToDownload.getGuid();
    }
  };
}
