/*
 * Feeds a RecyclerView with the user's projects and adds a native ad row at row 1 once an ad has
 * loaded. The projects are kept newest first in a SortedList whose callback passes each change on
 * as an adapter notification. The constructor registers the adapter for project change and removal
 * events, loads the project list behind a waiting dialog, and starts ad loading unless the upgrade
 * flag is set. rowOf and itemOf translate between list indexes and adapter rows around the ad row.
 * The selection is stored as a row and follows its project as rows shift. Project events are
 * posted to the main-looper handler before they touch the list.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.project;

import android.os.Handler;
import android.support.v7.util.SortedList;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.util.CommonUtils;
import com.torletro.util.ResultCallback;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAd;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAdManager;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectErrorCode;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectListenerRegistry;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ResultHandler;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

import java.util.List;

class ProjectAdapter extends RecyclerView.Adapter
    implements NativeAdManager.AdRequestCallback, ProjectViewHolder.ProjectActionListener, ProjectListenerRegistry.ProjectListener {

    private static final String TAG = ProjectAdapter.class.getSimpleName();

    private final BaseActivity activity;
    private final Handler mainHandler;
    private final SortedList<ProjectInfo> items;
    private final boolean gridMode;

    /**
     * An adapter row, not a list index; -1 means nothing is selected.
     */
    private int selectedPosition = -1;
    private NativeAdManager adLoader;
    /**
     * Only onAdLoaded sets this, and nothing in this class clears it, so once the ad row is shown
     * it stays.
     */
    private boolean showAd = false;

    ProjectAdapter(BaseActivity activity, boolean gridMode) {
        this.activity = activity;
        mainHandler = new Handler(activity.getMainLooper());
        this.gridMode = gridMode;

        // The callbacks turn list indexes into adapter rows, so the notifications step around the
        // ad row.
        items = new SortedList<>(ProjectInfo.class, new SortedList.Callback<ProjectInfo>() {
            @Override
            public boolean areContentsTheSame(ProjectInfo item1, ProjectInfo item2) {
                return item1.equals(item2);
            }

            @Override
            public boolean areItemsTheSame(ProjectInfo item1, ProjectInfo item2) {
                // A project is identified by its file name; full equality decides only whether its
                // row must be redrawn.
                return CommonUtils.isEqual(item1.fileName, item2.fileName);
            }

            @Override
            public int compare(ProjectInfo o1, ProjectInfo o2) {
                // The arguments are swapped so the sort runs descending, with newest created first
                // and ties broken by newest modified. For example, created 5 against 3 gives
                // compareLong(3, 5) = -1, so the project created at 5 comes first.
                return (o1.created != o2.created ? compareLong(o2.created, o1.created) : compareLong(o2.modified, o1.modified));
            }

            private int compareLong(long x, long y) {
                return x < y ? -1 : x == y ? 0 : 1;
            }

            @Override
            public void onInserted(int position, int count) {
                // Shift past the ad row; inserting the first project shows the ad row too
                if (ProjectAdapter.this.showAd && ProjectAdapter.this.items.size() == count) {
                    count++;
                }
                ProjectAdapter.this.notifyItemRangeInserted(rowOf(position), count);
            }

            @Override
            public void onRemoved(int position, int count) {
                // Shift past the ad row; removing the last project removes the ad row too
                if (ProjectAdapter.this.showAd && ProjectAdapter.this.items.size() == 0) {
                    count++;
                }
                ProjectAdapter.this.notifyItemRangeRemoved(rowOf(position), count);
            }

            @Override
            public void onMoved(int fromPosition, int toPosition) {
                ProjectAdapter.this.notifyItemMoved(fromPosition, toPosition);
            }

            @Override
            public void onChanged(int position, int count) {
                // A range from item 0 spans the ad row too
                if (ProjectAdapter.this.showAd && position == 0 && count > 1) {
                    count++;
                }
                ProjectAdapter.this.notifyItemRangeChanged(rowOf(position), count);
            }
        });

        // Registers this adapter so that project edits and removals made elsewhere reach
        // onProjectChanged and onProjectRemoved.
        ProjectListenerRegistry.addListener(this);

        WaitingDialog.Builder builder = new WaitingDialog.Builder(activity);
        builder.delayMillis = 300;
        builder.cancelable = true;
        // Cancelling the waiting dialog finishes the whole activity.
        builder.cancelListener = new WaitingDialog.CancelListener() {
            @Override
            public void onCancel(WaitingDialog dialog) {
                ProjectAdapter.this.activity.finish();
            }
        };
        final WaitingDialog dialog = builder.build();

        // The dialog is dismissed on both success and error, so a failed load does not leave it
        // open.
        reloadProjects(new ResultCallback() {
            @Override
            public void deliverResult(Object content) {
                dialog.dismiss();
            }

            @Override
            public void deliverError(Object content) {
                dialog.dismiss();
            }
        });

        // An ad loader is created and refreshed only while the upgrade flag is clear; otherwise
        // adLoader stays null.
        if (!BillingManager.isUpgradeFlagSet()) {
            adLoader = new NativeAdManager(activity, null, this);
            adLoader.refresh();
        }
    }

    /**
     * The row that shows an item. With the ad row at row 1, item 0 stays at row 0 and item 3 maps
     * to row 4.
     */
    private int rowOf(int item) {
        return showAd && item > 0 ? item + 1 : item;
    }

    /**
     * The item a row shows, for any row but the ad's. For example, row 2 binds item 1.
     */
    private int itemOf(int row) {
        return showAd && row > 1 ? row - 1 : row;
    }

    @Override
    public final int getItemCount() {
        int count = items.size();
        // The ad row is counted only when at least one project exists: 3 projects with an ad give
        // 4 rows, and 0 projects give 0.
        return (showAd && count > 0 ? count + 1 : count);
    }

    @Override
    public final int getItemViewType(int position) {
        // Type 1 is the ad row and type 0 a project row; with a single project, the ad follows it
        // at row 1.
        return showAd && position == 1 ? 1 : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ProjectViewHolder holder;
        if (viewType == 1) {
            // Wraps the ad loader's own layout view as the ad row.
            holder = new ProjectAdHolder(adLoader.adLayout);
        } else if (gridMode) {
            View view = LayoutInflater.from(activity).inflate(R.layout.viewpager_project_grid_item, parent, false);
            holder = new GridProjectHolder(activity, view, this);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.viewpager_project_list_item, parent, false);
            holder = new ListProjectHolder(activity, view, this);
        }

        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        ProjectViewHolder viewHolder = (ProjectViewHolder)holder;
        if (this.showAd) {
            // Position 1 holds the native ad
            if (index == 1) {
                return;
            }
        }
        // Rows after the ad are shifted back by one, so row 3 binds item 2.
        viewHolder.bind(items.get(itemOf(index)));
    }

    /**
     * The index is an adapter row. The new row and the old row are both redrawn so their holders
     * can read the change through getSelectedPosition, and -1 clears the selection.
     */
    @Override
    public final void onItemClick(int index) {
        int oldIndex = this.selectedPosition;
        this.selectedPosition = index;
        if (index >= 0) {
            notifyItemChanged(index);
        }
        if (oldIndex >= 0 && oldIndex != index) {
            notifyItemChanged(oldIndex);
        }
    }

    @Override
    public final int getSelectedPosition() {
        return selectedPosition;
    }

    @Override
    public final void onProjectChanged(final ProjectInfo project) {
        // Posted to the main looper so the sorted list and its notifications change only on the UI
        // thread; a project that is not in the list is ignored.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int index = items.indexOf(project);
                if (index >= 0) {
                    items.updateItemAt(index, project);
                }
            }
        });
    }

    @Override
    public final void onProjectRemoved(final ProjectInfo project) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                int index = items.indexOf(project);
                if (index >= 0) {
                    // The selection is turned into a list index before the removal and back into a
                    // row after it. With the ad shown, row 4 is item 3; removing item 1 moves the
                    // selection to rowOf(2) = 3. Removing the selected project clears the
                    // selection.
                    int selected = itemOf(selectedPosition);
                    items.removeItemAt(index);
                    if (selected == index) {
                        selectedPosition = -1;
                    } else if (selected > index) {
                        selectedPosition = rowOf(selected - 1);
                    }
                }
            }
        });
    }

    final void reloadProjects(final ResultCallback<Void, ProjectErrorCode> callback) {
        // Clears any selection first, because the rows are about to change.
        onItemClick(-1);
        ProjectManager.listProjects(new ResultHandler<List<ProjectInfo>, ProjectErrorCode>(mainHandler) {
            @Override
            public void onResult(List<ProjectInfo> projects) {
                // The batch gathers the insertions so the sorted list sends as few notifications
                // as it can.
                items.beginBatchedUpdates();
                items.addAll(projects);
                items.endBatchedUpdates();
                // An empty add tells the observers nothing, so the page is told to show its hint.
                if (projects.isEmpty()) {
                    notifyDataSetChanged();
                }
                callback.postResult(null);
            }

            @Override
            public void onError(ProjectErrorCode error) {
                App.log(TAG, "Cannot reload projects: " + error);
                // The error is logged and then passed on to the caller's callback.
                callback.postError(error);
            }
        });
    }

    @Override
    public int getLayoutId() {
        // The ad row's layout follows the page's grid or list mode.
        return (gridMode ? R.layout.viewpager_project_grid_native_ad_item : R.layout.viewpager_project_list_native_ad_item);
    }

    @Override
    public int getPrimaryUnitId() {
        // This method and the next return string resource ids of the primary and fallback ad
        // units.
        return R.string.KEY_FB_AD_UNIT_ID_PROJECT_NATIVE;
    }

    @Override
    public int getFallbackUnitId() {
        return R.string.KEY_AD_MOB_UNIT_ID_PROJECT_NATIVE;
    }

    @Override
    public void onAdLoaded(NativeAd ad) {
        // Only the first loaded ad changes the rows; later loads change nothing here.
        if (!this.showAd) {
            this.showAd = true;
            // With no projects getItemCount stays 0, so no row is inserted now; onInserted adds
            // the ad row along with the first project.
            if (items.size() > 0) {
                this.notifyItemInserted(1);
                // A selected project from row 1 on moves down with its row.
                if (selectedPosition >= 1) {
                    selectedPosition++;
                }
            }
        }
    }
}
