/*
 * Opens the saved project named in the launching intent and shows a cancelable waiting dialog
 * while ProjectManager loads it. When loading finishes, a full-screen MediaPreviewFragment is
 * placed in the preview frame. The loaded ProjectEditor is kept in player, which the fragment
 * reads back through getPreviewResult. Load errors become messages chosen by error code. Canceling
 * the dialog finishes the activity. The dialog is shown before the open call and is hidden first
 * in both result callbacks, so it never outlives the load.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.player;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.PurchaseDialogPage;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.MediaPreviewFragment;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectErrorCode;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ResultHandler;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

/**
 * Full-screen playback of a saved project. The preview fragment gets the loaded editor back
 * through getPreviewResult(); closing the preview closes the page.
 */
public class MoviePlayerActivity extends PurchaseDialogPage implements MediaPreviewFragment.PlayerFragmentListener {
	private static final String TAG = MoviePlayerActivity.class.getSimpleName();

	private WaitingDialog loadingDialog = null;
	ProjectEditor player;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_movie_player);

		// Without a ProjectInfo extra there is nothing to open, so the activity closes before any
		// dialog or load starts.
		final ProjectInfo projectInfo = getIntent().getParcelableExtra("intent.project_info");
		if (projectInfo == null) {
			finish();
			return;
		}

		// open and init timeline player
		setLoadingVisible(true);
		// player stays null until onResult runs, so getPreviewResult() returns null until loading
		// finishes.
		ProjectManager.openProject(projectInfo, true, new ResultHandler(handler) {
			@Override
			public void onResult(Object data) {
				ProjectEditor editor = (ProjectEditor) data;
				setLoadingVisible(false);

				player = editor;

				// init media preview fragment
				if (!isActivityDestroyed()) {
					// get fragment instance
					MediaPreviewFragment mediaFragment = new MediaPreviewFragment();
					Bundle extra = new Bundle();
					extra.putBoolean("Full_Screen_Player", true);
					mediaFragment.setArguments(extra);
					FragmentManager fragmentManager = MoviePlayerActivity.this.getFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();

					transaction.replace(R.id.playerPreviewFrame, mediaFragment);
					// commitAllowingStateLoss lets the transaction go through even when the result
					// arrives after the activity's state was saved, where a plain commit would
					// throw.
					transaction.commitAllowingStateLoss();
				}
			}

			@Override
			public void onError(Object data) {
				ProjectErrorCode errorCode = (ProjectErrorCode) data;
				setLoadingVisible(false);

				// The three known codes each get a specific message and return, so the generic
				// message below is not shown as well.
				if (ProjectErrorCode.PROJECT_CLIP_MISSING == errorCode) {
					showErrorMessage(getString(R.string.project_loaded_clip_missing));
					return;
				} else if (ProjectErrorCode.PROJECT_CLIPS_MISSING == errorCode) {
					showErrorMessage(getString(R.string.project_loaded_clips_missing));
					return;
				} else if (ProjectErrorCode.APP_OUT_OF_DATE == errorCode) {
					showErrorMessage(getString(R.string.project_load_fail_new_version));
					return;
				}
				
				// Any other code, including null, falls through to a message that names the
				// project file.
				showErrorMessage(getString(R.string.project_file_gone, projectInfo.fileName));
			}
		});
	}

	/**
	 * Shows or hides one shared WaitingDialog. Showing creates it only if none exists, so repeated
	 * calls don't stack dialogs. Hiding dismisses it and clears the field, so a later show builds
	 * a fresh one.
	 */
	private void setLoadingVisible(boolean visible) {
		if (visible) {
			if (loadingDialog == null) {
				WaitingDialog.Builder builder = new WaitingDialog.Builder(this);
				// The builder gets a 200 ms delay, and the dialog can be canceled by the user.
				builder.delayMillis = 200L;
				builder.cancelable = true;
				builder.cancelListener = new WaitingDialog.CancelListener() {
					@Override
					public void onCancel(WaitingDialog dialog) {
						// Canceling abandons the page, but the load callback may still run
						// afterwards; the isActivityDestroyed check there guards the fragment
						// step.
						finish();
					}
				};
				loadingDialog = builder.build();
			}
		} else {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
				loadingDialog = null;
			}
		}
	}

	@Override
	public final void hidePreview() {
		finish();
	}

	@Override
	public final ProjectEditor getPreviewResult() {
		return player;
	}

}
