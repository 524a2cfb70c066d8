/*
 * Binds one saved project to a list row and turns taps on it into project actions. A tap on the
 * row asks the listener to select that adapter position, or passes NO_POSITION when the row is
 * already selected. bind then shows the mask and the four action buttons only for the selected
 * position, so delete, share, edit and play act only while their row is selected. Rename, share,
 * edit and play first pass a per-action throttle and a version check on the bound ProjectInfo,
 * while delete passes only the throttle. Rename and delete hand the work to ProjectManager and
 * keep a waiting dialog up until a result or error arrives.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.project;

import android.content.Intent;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.util.SparseLongArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.EditorActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.player.MoviePlayerActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.produce.ProduceActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ResultHandler;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper.InputDialogBuilder;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A view holder for the item in Projects Activity
 */
abstract class ProjectViewHolder extends RecyclerView.ViewHolder {
    static final String TAG = ProjectViewHolder.class.getSimpleName();
    final BaseActivity activity;
    /**
     * Bound to the main looper and handed to each ResultHandler created for rename and delete.
     */
    final Handler handler;
    protected final ProjectActionListener listener;

    private final ImageView thumbView;
    private final TextView titleView;
    protected final View maskView;
    private final View deleteButton;
    private final View shareButton;
    private final View playButton;
    private final View editButton;

    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.US);

    /**
     * Set by bind and replaced each time the holder is reused for another row; the click handlers
     * read it at click time, so they act on whichever project was bound last.
     */
    protected ProjectInfo projectInfo = null;

    ProjectViewHolder(BaseActivity activity, View part, ProjectActionListener listener) {
        super(part);
        this.activity = activity;
        this.handler = new Handler(activity.getMainLooper());
        this.listener = listener;
        thumbView = (ImageView) part.findViewById(R.id.projectItemThumb);
        titleView = (TextView) part.findViewById(R.id.projectItemTitle);
        maskView = part.findViewById(R.id.projectItemMask);
        deleteButton = part.findViewById(R.id.projectItemDelete);
        shareButton = part.findViewById(R.id.projectItemShare);
        playButton = part.findViewById(R.id.projectItemPlay);
        editButton = part.findViewById(R.id.projectItemEdit);
        // If row 3 is tapped while row 1 is selected, row 3 becomes selected; tapping row 3 again
        // passes NO_POSITION, which asks the listener to clear the selection.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener.getSelectedPosition() != getAdapterPosition()) {
                    listener.onItemClick(getAdapterPosition());
                } else {
                    listener.onItemClick(RecyclerView.NO_POSITION);
                }
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Renaming needs no selection. The throttle is checked first, so a throttled tap
                // shows no version alert. A project from a newer version stops here after its
                // alert has been shown.
                if (!ClickThrottle.isRapidClick(ClickThrottle.TYPE_RENAME) && !showVersionWarning(R.string.project_load_edit_new_version)) {
                    InputDialogBuilder inputDialog = new InputDialogBuilder(activity, new InputDialogBuilder.InputListener() {
                        @Override
                        public void onInput(String text) {
                            WaitingDialog.Builder b = new WaitingDialog.Builder(activity);
                            // The builder's delay is set to 300 ms. The dialog is dismissed on
                            // both result and error, so a failed rename does not leave it on
                            // screen.
                            b.delayMillis = 300;
                            final WaitingDialog waitingDialog = b.build();
                            ProjectManager.renameProject(projectInfo, text, new ResultHandler(handler) {
                                @Override
                                public void onResult(Object result) {
                                    waitingDialog.dismiss();
                                }

                                @Override
                                public void onError(Object error) {
                                    waitingDialog.dismiss();
                                    App.logError(TAG, "Cannot change project name: " + error);
                                }
                            });
                        }
                    });
                    // Input is capped at 50 characters, and the field starts with the current
                    // name.
                    inputDialog.maxLength = 50;
                    inputDialog.title = activity.getString(R.string.project_dialog_title);
                    inputDialog.hint = activity.getString(R.string.project_dialog_hint);
                    inputDialog.inputText = projectInfo.name;
                    inputDialog.show();
                }
            }
        });

        // Called from the constructor, so an override runs before any subclass field initializers
        // or subclass constructor body.
        setupActions();
    }

    protected void setupActions() {
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Delete acts only on the selected row and, unlike the other actions, skips the
                // version check. The deletion itself starts only from the confirm dialog's
                // positive action.
                if (listener.getSelectedPosition() == getAdapterPosition() && !ClickThrottle.isRapidClick(ClickThrottle.TYPE_DELETE)) {
                    DialogHelper.AlertDialogBuilder confirmDialog = new DialogHelper.AlertDialogBuilder(activity, activity.getString(R.string.project_file_confirm_delete));
                    confirmDialog.negativeText = activity.getString(R.string.cancel);
                    confirmDialog.positiveText = activity.getString(R.string.ok);
                    confirmDialog.positiveAction = new Runnable() {
                        @Override
                        public void run() {
                            WaitingDialog.Builder b = new WaitingDialog.Builder(activity);
                            b.delayMillis = 300;
                            // As with rename, the waiting dialog is dismissed on both outcomes,
                            // and a failure is only logged.
                            final WaitingDialog waitingDialog = b.build();
                            ProjectManager.deleteProject(projectInfo, new ResultHandler(handler) {
                                @Override
                                public void onResult(Object result) {
                                    waitingDialog.dismiss();
                                }

                                @Override
                                public void onError(Object error) {
                                    waitingDialog.dismiss();
                                    App.logError(TAG, "Cannot delete project: " + error);
                                }
                            });
                        }
                    };
                    confirmDialog.show();
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Share, edit and play refuse projects from newer versions.
                if (listener.getSelectedPosition() == getAdapterPosition() && !ClickThrottle.isRapidClick(ClickThrottle.TYPE_SHARE) && !showVersionWarning(R.string.project_load_fail_new_version)) {
                    Intent intent = new Intent(activity, ProduceActivity.class);
                    // Share, edit and play all pass the bound ProjectInfo to their activity under
                    // the same extra key, intent.project_info.
                    intent.putExtra("intent.project_info", projectInfo);
                    activity.startActivity(intent);
                }
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit uses the same warning text as rename, while share and play use the
                // load-failure text.
                if (listener.getSelectedPosition() == getAdapterPosition() && !ClickThrottle.isRapidClick(ClickThrottle.TYPE_EDIT) && !showVersionWarning(R.string.project_load_edit_new_version)) {
                    Intent intent = new Intent(activity, EditorActivity.class);
                    intent.putExtra("intent.project_info", projectInfo);
                    activity.startActivity(intent);
                }
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener.getSelectedPosition() == getAdapterPosition() && !ClickThrottle.isRapidClick(ClickThrottle.TYPE_PLAY) && !showVersionWarning(R.string.project_load_fail_new_version)) {
                    Intent intent = new Intent(activity, MoviePlayerActivity.class);
                    intent.putExtra("intent.project_info", projectInfo);
                    activity.startActivity(intent);
                }
            }
        });
    }

    // Projects saved by a newer app version cannot be opened here
    private boolean showVersionWarning(@StringRes int warningText) {
        // A version at or below the fixed threshold passes with false. Above it, the given text is
        // shown in an alert, and true tells the caller to stop.
        if (projectInfo.version <= 20170123L) {
            return false;
        } else {
            DialogHelper.showAlertDialog(activity, activity.getString(warningText));
            return true;
        }
    }

    /**
     * Must run each time the holder is reused: it swaps the project, reloads the cover and
     * recomputes button visibility. A change of selection therefore shows only after the affected
     * rows are bound again.
     */
    final void bind(ProjectInfo projectInfo) {
        this.projectInfo = projectInfo;

        titleView.setText(this.projectInfo.name);

        // The cover is loaded through the application context, with a default placeholder,
        // center-cropped and cross-faded.
        Glide.with(itemView.getContext().getApplicationContext()).load(this.projectInfo.cover).placeholder(R.drawable.thumbnail_video_default_n).centerCrop().crossFade().into(thumbView);

        boolean showingButtons = listener.getSelectedPosition() == getAdapterPosition();
        // GONE rather than INVISIBLE, so on unselected rows the mask and buttons take no layout
        // space.
        final int visibility = showingButtons ? View.VISIBLE : View.GONE;
        maskView.setVisibility(visibility);
        deleteButton.setVisibility(visibility);
        shareButton.setVisibility(visibility);
        playButton.setVisibility(visibility);
        editButton.setVisibility(visibility);
    }

    /**
     * Supplied by the list owner, it holds the single selected position that every holder compares
     * with its own adapter position.
     */
    interface ProjectActionListener {
        void onItemClick(int position);
        int getSelectedPosition();
    }

    private static final class ClickThrottle {
        static final int TYPE_RENAME = 0;
        static final int TYPE_DELETE = 1;
        static final int TYPE_SHARE = 2;
        static final int TYPE_EDIT = 3;
        static final int TYPE_PLAY = 4;

        /**
         * Static, so one timestamp per action type is shared by every holder: a rename on one row
         * blocks a rename on any other row for 700 ms.
         */
        private static final SparseLongArray lastClickTimes = new SparseLongArray();
        static boolean isRapidClick(int type) {
            long currentTime = System.currentTimeMillis();
            // SparseLongArray.get returns 0 for a missing key, so the first click of each type is
            // never rapid.
            long lastTime = lastClickTimes.get(type);
            // If a click is accepted at 1000 ms, a click at 1500 is rapid and leaves the stored
            // time at 1000. A click at 1800 is then 800 apart, so it passes and becomes the new
            // mark. The abs also treats a stored time up to 700 ms ahead of the clock as rapid.
            if (Math.abs(lastTime - currentTime) < 700) {
                return true;
            } else {
                lastClickTimes.put(type, currentTime);
                return false;
            }
        }
    }

    /**
     * Leaves every field null and attaches no click listeners or actions.
     */
    ProjectViewHolder(View itemView) {
        super(itemView);
        this.activity = null;
        this.handler = null;
        this.listener = null;
        this.thumbView = null;
        this.titleView = null;
        this.maskView = null;
        this.deleteButton = null;
        this.shareButton = null;
        this.playButton = null;
        this.editButton = null;
    }
}
