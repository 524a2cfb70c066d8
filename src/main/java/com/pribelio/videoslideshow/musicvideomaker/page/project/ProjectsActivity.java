/*
 * Shows the saved projects in a grid or a list, and falls back to a hint view when there is
 * nothing to show or storage access is refused. loadProjects asks for storage permission, then
 * builds a layout manager and a fresh ProjectAdapter for the current mode. An observer on that
 * adapter switches between the list and an empty-state hint as items change. Swipe-to-refresh asks
 * the current adapter to reload and applies the same switch when it finishes. Tapping the toolbar
 * title flips the mode and reloads.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.project;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.torletro.util.ResultCallback;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;

public class ProjectsActivity extends BaseActivity {
    private static final String TAG = ProjectsActivity.class.getSimpleName();

    SwipeRefreshLayout refreshLayout;
    RecyclerView projectsList;
    View hintView;

    /**
     * Starts in grid mode and is flipped only by the title tap.
     */
    private boolean gridMode = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_projects);
        setToolbarTitle(R.string.project_page_title);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.projectRefreshLayout);
        // The listener reads projectsList, which is assigned below; it runs on a later swipe, not
        // while the listener is being set.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only a ProjectAdapter can reload. Refreshing is kept disabled by loadProjects
                // until permission is granted and an adapter is created.
                if (projectsList.getAdapter() instanceof ProjectAdapter) {

                    ((ProjectAdapter) projectsList.getAdapter()).reloadProjects(new ResultCallback() {
                        @Override
                        public void deliverResult(Object result) {
                            finishRefresh();
                        }

                        @Override
                        public void deliverError(Object result) {
                            finishRefresh();
                        }

                        // Called on success and on error alike, so the spinner stops and the view
                        // follows the adapter's item count either way.
                        private void finishRefresh() {
                            refreshLayout.setRefreshing(false);
                            if (projectsList.getAdapter().getItemCount() == 0) {
                                showHint(R.string.project_empty_hint, R.string.project_create_one, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The empty-state action is guarded against double taps.
                                        // It opens the media picker with two extras, then finishes
                                        // this activity so it is removed from the back stack.
                                        if (!DeviceUtils.isDoubleClick()) {
                                            Intent mediaPickerIntent = new Intent(getApplicationContext(), MediaPickerActivity.class);
                                            mediaPickerIntent.putExtra("mediapicker.Tab_Types", 1);
                                            mediaPickerIntent.putExtra("mediapicker.Show_Storyboard", true);
                                            startActivity(mediaPickerIntent);

                                            finish();
                                        }
                                    }
                                });
                            } else {
                                hintView.setVisibility(View.GONE);
                                // The fade-in runs only when the list was hidden, so repeated
                                // refreshes don't restart it on an already visible list.
                                if (projectsList.getVisibility() != View.VISIBLE) {
                                    projectsList.setVisibility(View.VISIBLE);
                                    projectsList.setAlpha(0);
                                    projectsList.animate().alpha(1).setDuration(300).start();
                                }
                            }
                        }
                    });
                }
            }
        });
        projectsList = (RecyclerView) findViewById(R.id.projectsRecyclerView);
        hintView = findViewById(R.id.projectHintMsgView);

        // Runs after projectsList and hintView are assigned, because the permission callbacks use
        // both.
        loadProjects();
    }

    @Override
    protected final void setToolbarTitle(@StringRes int titleId) {
        super.setToolbarTitle(titleId);
        // Tapping the title toggles between grid and list layout
        findViewById(R.id.topToolbarTitle).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each toggle goes through loadProjects, so the permission request, layout manager
                // and adapter are all redone for the new mode.
                gridMode = !gridMode;
                loadProjects();
            }
        });
    }

    final void loadProjects() {
        // Refresh stays off until permission is granted; after a denial it remains off.
        refreshLayout.setEnabled(false);
        PermissionUtil.requestPermission(this, new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                refreshLayout.setEnabled(true);
                RecyclerView.LayoutManager layoutManager;
                if (gridMode) {
                    // Columns are the screen width in dp divided by 160, truncated. A 411 dp wide
                    // screen gives 2.57, so 2 columns; 480 dp gives exactly 3.
                    layoutManager = new StaggeredGridLayoutManager(
                    (int) (DeviceUtils.pxToDp(DeviceUtils.getScreenWidth()) / 160.0F), StaggeredGridLayoutManager.VERTICAL);
                } else {
                    layoutManager = new LinearLayoutManager(ProjectsActivity.this);
                }

                projectsList.setLayoutManager(layoutManager);
                // A new adapter is made on every load and is told whether grid mode is on.
                ProjectAdapter adapter = new ProjectAdapter(ProjectsActivity.this, gridMode);
                // Registered before the adapter is attached, so every notification it sends from
                // then on is seen. The three overrides apply the same list-or-hint switch as
                // finishRefresh. Moves and range changes are not overridden and leave the view as
                // it is.
                adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    @Override
                    public void onChanged() {
                        if (projectsList.getAdapter().getItemCount() == 0) {
                            showHint(R.string.project_empty_hint, R.string.project_create_one, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!DeviceUtils.isDoubleClick()) {
                                        Intent mediaPickerIntent = new Intent(getApplicationContext(), MediaPickerActivity.class);
                                        mediaPickerIntent.putExtra("mediapicker.Tab_Types", 1);
                                        mediaPickerIntent.putExtra("mediapicker.Show_Storyboard", true);
                                        startActivity(mediaPickerIntent);

                                        finish();
                                    }
                                }
                            });
                        } else {
                            hintView.setVisibility(View.GONE);
                            if (projectsList.getVisibility() != View.VISIBLE) {
                                projectsList.setVisibility(View.VISIBLE);
                                projectsList.setAlpha(0);
                                projectsList.animate().alpha(1).setDuration(300).start();
                            }
                        }
                    }

                    @Override
                    public void onItemRangeInserted(int positionStart, int itemCount) {
                        // Inserting the first item hides the hint and fades the list in.
                        if (projectsList.getAdapter().getItemCount() == 0) {
                            showHint(R.string.project_empty_hint, R.string.project_create_one, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!DeviceUtils.isDoubleClick()) {
                                        Intent mediaPickerIntent = new Intent(getApplicationContext(), MediaPickerActivity.class);
                                        mediaPickerIntent.putExtra("mediapicker.Tab_Types", 1);
                                        mediaPickerIntent.putExtra("mediapicker.Show_Storyboard", true);
                                        startActivity(mediaPickerIntent);

                                        finish();
                                    }
                                }
                            });
                        } else {
                            hintView.setVisibility(View.GONE);
                            if (projectsList.getVisibility() != View.VISIBLE) {
                                projectsList.setVisibility(View.VISIBLE);
                                projectsList.setAlpha(0);
                                projectsList.animate().alpha(1).setDuration(300).start();
                            }
                        }
                    }

                    @Override
                    public void onItemRangeRemoved(int positionStart, int itemCount) {
                        // Removing the last item brings the empty-state hint back.
                        if (projectsList.getAdapter().getItemCount() == 0) {
                            showHint(R.string.project_empty_hint, R.string.project_create_one, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!DeviceUtils.isDoubleClick()) {
                                        Intent mediaPickerIntent = new Intent(getApplicationContext(), MediaPickerActivity.class);
                                        mediaPickerIntent.putExtra("mediapicker.Tab_Types", 1);
                                        mediaPickerIntent.putExtra("mediapicker.Show_Storyboard", true);
                                        startActivity(mediaPickerIntent);

                                        finish();
                                    }
                                }
                            });
                        } else {
                            hintView.setVisibility(View.GONE);
                            if (projectsList.getVisibility() != View.VISIBLE) {
                                projectsList.setVisibility(View.VISIBLE);
                                projectsList.setAlpha(0);
                                projectsList.animate().alpha(1).setDuration(300).start();
                            }
                        }
                    }
                });

                projectsList.setAdapter(adapter);
            }

            @Override
            public void onPermissionDenied(boolean shouldShow) {
                // Denial shows a hint whose action calls loadProjects again, which repeats the
                // permission request.
                showHint(R.string.permission_warning_storage_permission_in_setting, R.string.project_permission_reload, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!DeviceUtils.isDoubleClick()) {
                            loadProjects();
                        }
                    }
                });
                // shouldShow is passed unchanged to the base activity's denial handling.
                ProjectsActivity.this.handlePermissionDenied(shouldShow);

            }
        }, PermissionType.STORAGE);
    }

    /**
     * Puts a message and an optional action into the hint view, shows the hint and hides the list.
     * Every empty-state and denial path ends here.
     */
    final void showHint(@StringRes int messageIds, @StringRes int actionId, View.OnClickListener actionListener) {
        ((TextView) hintView.findViewById(R.id.view_hint_msg)).setText(messageIds);
        Button actionButton = (Button) hintView.findViewById(R.id.view_hint_action);
        // An actionId of 0 hides the button with INVISIBLE, which keeps its space in the layout;
        // the listener is still attached.
        if (actionId == 0) {
            actionButton.setVisibility(View.INVISIBLE);
            actionButton.setOnClickListener(actionListener);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setText(actionId);
            actionButton.setOnClickListener(actionListener);
        }
        // Fades in over 300 ms only when the hint was not already visible, so replacing its text
        // doesn't restart the animation.
        if (hintView.getVisibility() != View.VISIBLE) {
            hintView.setVisibility(View.VISIBLE);
            hintView.setAlpha(0);
            hintView.animate().alpha(1).setDuration(300).start();
        }
        // The list is hidden on every call, so the hint and the list are not shown together from
        // this path.
        projectsList.setVisibility(View.GONE);

    }
}
