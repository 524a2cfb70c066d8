/*
 * Lets the user browse device videos, photos or music in tabs, each tab first listing folders and
 * then the media of one folder, and preview a tapped item in an overlay fragment that moves
 * between a corner and full screen. Picked items either go onto a horizontal storyboard or, when
 * the storyboard is hidden, are taken one at a time. On confirmation ensureProjectThen opens or
 * creates a project, puts the picked clips into track 0, fixes the aspect ratio and transitions,
 * saves, and then either starts the editor or returns the project to the caller. A trimmed music
 * pick skips the project and is returned directly. Per-tab state lives in SparseArrays keyed by
 * pager position, and the clips list is the storyboard model read by every project step.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker;

import android.animation.AnimatorListenerAdapter;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v7.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.torletro.util.CommonUtils;
import com.torletro.util.SeenFlagStore;
import com.torletro.util.ResultCallback;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.AspectTitleUpdater;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.EditorActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.StickerResourceLoader;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.TransitionTypes;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.sort.SortField;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.sort.SortOptionPopup;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.MediaPreviewFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.storyboard.ClipListAdapter;
import com.pribelio.videoslideshow.musicvideomaker.page.storyboard.TimelineClip;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectErrorCode;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectListenerRegistry;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ResultHandler;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipPredicates;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipUtils;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaSource;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the preview fragment's back and full-screen callbacks, and listens for project
 * changes through ProjectListenerRegistry, which it joins in onCreate.
 */
public class MediaPickerActivity extends BaseActivity implements
		MediaPreviewFragment.PreviewBackListener,
		MediaPreviewFragment.PreviewFullScreenListener,
		ProjectListenerRegistry.ProjectListener {

	//////////////////////////////////////////////////////////////////////////////////

	static final String TAG = MediaPickerActivity.class.getSimpleName();

	/**
	 * Per-tab display mode: FOLDER shows the MediaListController folder list, MEDIA shows a
	 * MediaPickerAdapter for one folder; it drives back handling, sort menu visibility and pause
	 * handling.
	 */
	private enum TabMode {
		FOLDER,
		MEDIA,
	}

	/**
	 * First visible folder row and its pixel offset, saved when a folder is opened and restored on
	 * back so the folder list returns to the same spot.
	 */
	private static final class ScrollState {
		final int position;
		final int offset;

		ScrollState(int position, int offset) {
			this.position = position;
			this.offset = offset;
		}
	}

	// SharedPreference used for settings such as sort field.
	private static final class SettingsStore extends SeenFlagStore {}

	/**
	 * Opened or created project; null until loadProject succeeds or ensureProjectThen creates one,
	 * and read lazily by clipRefresher and stickerLoader.
	 */
	ProjectEditor trackList;
	/**
	 * Comes from the intent, the saved state or the createProject result, and names the project
	 * that ensureProjectThen saves.
	 */
	ProjectInfo projectInfo;

	//////////////////////////////////////////////////////////////////////////////////

	private View storyboardArea;
	/**
	 * These storyboard views are looked up in onCreate, but listeners and the adapter are only set
	 * when the storyboard is shown.
	 */
	private TextView storyboardTip;
	private View storyboardOkButton;
	private RecyclerView storyboardList;

	/**
	 * Container of the preview fragment; its visibility is part of what collapsePreview checks to
	 * decide whether a preview is on screen.
	 */
	private View previewFrame;
	/**
	 * Item of the preview last created from the VANISH state, compared by orientation when another
	 * item is tapped while the preview sits in the corner.
	 */
	private MediaItem previewItem;
	private GestureDetector gestureDetector;

	/**
	 * Toolbar title shown on the folder list, restored on back after a folder title replaced it.
	 */
	private int tabTitleResId;

	// Switch to indicate if use hide storyboard area
    private boolean hideStoryboard = false;

	// Variable for keeping tabs states.
	ViewPager pager;
	private TabLayout tabLayout;
	/**
	 * Filled per pager position in instantiateItem, so index i always refers to the page at
	 * position i.
	 */
	SparseArray<RecyclerView> recyclerViews = new SparseArray<>();
	private SparseArray<MediaListController> listControllers = new SparseArray<>();
	/**
	 * Current media adapter per tab, replaced when a folder is opened or the sort order changes.
	 */
	SparseArray<MediaPickerAdapter> mediaItemAdapters = new SparseArray<>();
	private SparseArray<ScrollState> scrollStates = new SparseArray<>();
	private SparseArray<TabMode> tabModes = new SparseArray<>();
	/**
	 * Bit mask of tabs: 1 video, 2 photo, 4 music; for example 5 gives a video page and a music
	 * page.
	 */
	private int tabTypes = 1;

	/**
	 * Stores one sort option string per media type.
	 */
	final SettingsStore preferences = new SettingsStore();
	/**
	 * Storyboard model, shared with ClipListAdapter and filled by picks, by loadProject and by
	 * navigateToClip; ensureProjectThen copies its entries into track 0.
	 */
	final ArrayList<TimelineClip> clips = new ArrayList<>();
	/**
	 * Read from the intent, passed to TransitionTypes and replaced by the resolved type after a
	 * reload.
	 */
	int pipTrackUsage = 0;

	// Clip of the media item to navigate to, if any.
	private TimelineClip navigateToClip = null;

	/**
	 * Keeps transitions consistent after storyboard edits by clearing the transitions of clips
	 * whose neighbour changed. Example: removing the clip at 2 clears the out transition of clip 1
	 * and the in transition of the clip that moved into index 2.
	 */
	private final RecyclerView.AdapterDataObserver storyboardObserver = new RecyclerView.AdapterDataObserver() {
		@Override
		public void onItemRangeRemoved(int positionStart, int itemCount) {
			updateHint();
			// After a removal, positionStart - 1 is the clip before the gap and positionStart is
			// the clip that slid into it; bounds checks cover removal at either end.
			if (positionStart - 1 >= 0 && positionStart - 1 < clips.size())
				clearClipSource(clips.get(positionStart - 1), false);
			if (positionStart >= 0 && positionStart < clips.size())
				clearClipSource(clips.get(positionStart), true);
		}

		@Override
		public void onItemRangeInserted(int positionStart, int itemCount) {
			updateHint();
			// For a single inserted clip at positionStart, the clip before loses its out
			// transition and the clip after loses its in transition.
			if (positionStart - 1 >= 0 && positionStart - 1 < clips.size())
				clearClipSource(clips.get(positionStart - 1), false);
			if (positionStart + 1 >= 0 && positionStart + 1 < clips.size())
				clearClipSource(clips.get(positionStart + 1), true);
		}

		// Every clip between the two positions got new neighbours: their transitions are cleared,
		// with the out transition of the clip before them and the in transition of the one after.
		@Override
		public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
			// Example: moving one item from 1 to 4 gives first 1 and last 4, so clip 0 loses its
			// out transition, clips 1 to 4 lose both, and clip 5 loses its in transition.
			int first = Math.min(fromPosition, toPosition), last = Math.max(fromPosition, toPosition) + itemCount - 1;
			if (first - 1 >= 0 && first - 1 < clips.size())
				clearClipSource(clips.get(first - 1), false);
			for (int i = Math.max(first, 0); i <= last && i < clips.size(); i++) {
				clearClipSource(clips.get(i), true);
				clearClipSource(clips.get(i), false);
			}
			if (last + 1 >= 0 && last + 1 < clips.size())
				clearClipSource(clips.get(last + 1), true);
		}
	};

	/**
	 * Casts the entry's clip to VideoClip; in true clears the in transition, false the out
	 * transition.
	 */
	private static void clearClipSource(TimelineClip clip, boolean in) {
		VideoClip mc = (VideoClip) clip.entry.clip;
		if (in)
			mc.inTransition = null;
		else
			mc.outTransition = null;
	}

	/**
	 * A tap on a media item opens a new preview or reuses the corner preview, depending on the
	 * fragment's state.
	 */
	MediaPickerAdapter.OnMediaClickListener itemClickListener = new MediaPickerAdapter.OnMediaClickListener() {
		@Override
		public void onMediaClicked(final MediaItem item) {
			MediaPreviewFragment frag = getPreviewFragment();
			// No fragment is handled like VANISH, so a new preview is created.
			MediaPreviewFragment.PreviewState state = (frag == null) ? MediaPreviewFragment.PreviewState.VANISH : frag.state;
			switch (state) {
				case CORNER:
					// When the orientation differs from the corner preview, the preview is removed
					// and control falls through into the VANISH case to build a new fragment for
					// the new item.
					if (item.isLandscape() != previewItem.isLandscape()) {
						hidePreview();
					} else {
						// Same orientation: the existing fragment takes the item and expands, with
						// no new transaction.
						frag.setMediaItem(item);
						frag.expand();
						break;
					}
				case VANISH:
					previewItem = item;
					Bundle bundle = new Bundle();
					bundle.putParcelable("Preview_MediaItem", previewItem);
					if(!hideStoryboard) {
						// The storyboard's measured height is passed only while the storyboard is
						// shown.
						bundle.putInt("Anchor_Height", storyboardArea.getMeasuredHeight());
					}
					frag = new MediaPreviewFragment();
					frag.setArguments(bundle);

					MediaPreviewFragment prevFrag = getPreviewFragment();
					FragmentTransaction xact = getFragmentManager().beginTransaction();
					// Add when no preview fragment exists, replace otherwise, so the frame holds
					// at most one preview.
					if (prevFrag == null) {
						xact.add(R.id.mediaPickerPreviewFrame, frag);
					} else {
						xact.replace(R.id.mediaPickerPreviewFrame, frag);
					}
					// commitAllowingStateLoss avoids the exception a plain commit throws after the
					// state has been saved.
					xact.commitAllowingStateLoss();

					// One-second fade-in of the whole preview frame.
					AlphaAnimation anim = new AlphaAnimation(0f, 1f);
					anim.setDuration(1000);
					previewFrame.startAnimation(anim);
					previewFrame.setVisibility(View.VISIBLE);
					break;

				// Taps in any other state, such as full screen or mid-animation, are ignored.
				default:
					break;
			}
		}
	};

	/**
	 * Attached to the preview frame and handed to the fragment when it returns to the corner;
	 * events the gesture detector does not consume go to the activity's own onTouchEvent.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (gestureDetector != null && gestureDetector.onTouchEvent(event))
				return true;
			return MediaPickerActivity.super.onTouchEvent(event);
		}
	};

	/**
	 * Handles gestures on the preview frame; onDown claims the gesture only when it starts inside
	 * the preview while the preview is in the corner.
	 */
	private final class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			// Raw screen coordinates, matching the screen rectangle from getScreenRect.
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			MediaPreviewFragment frag = getPreviewFragment();
			return frag != null && MediaPreviewFragment.getScreenRect(frag.previewView).contains(x, y) &&
					frag.state == MediaPreviewFragment.PreviewState.CORNER;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A single tap on the corner preview expands it.
			getPreviewFragment().expand();
			return true;
		}

		/**
		 * Swiping up expands the corner preview, swiping sideways slides it out.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			MediaPreviewFragment frag = getPreviewFragment();
			if (frag == null)
				return false;
			// The faster axis wins. Example: vx -900 and vy 300 is horizontal with vx <= 0, so
			// moveLeft.
			boolean moveVertically = Math.abs(velocityY) > Math.abs(velocityX);
			boolean moveUp = moveVertically && velocityY <= 0f;
			boolean moveLeft = !moveVertically && velocityX <= 0f;
			boolean moveRight = !moveVertically && velocityX > 0f;

			MediaPreviewFragment.PreviewState state = frag.state;
			switch (state) {
				case CORNER:
					if (moveUp) {
						frag.expand();
						return true;
					} else if (moveLeft || moveRight) {
						state = frag.state;
						AnimatorListenerAdapter listener = new MediaPreviewFragment.HideAnimatorListener(frag);
						switch (state) {
							case CORNERING:
							case CORNER:
								// Animated hide: fades out and slides a third of the screen width
								// in the fling direction over 200 ms, with the hide listener
								// attached to the animation.
								if (frag.animationEnabled) {
									frag.previewView.animate()
											.alpha(0f)
											.translationXBy((moveLeft ? -1 : 1) * DeviceUtils.getScreenWidth() / 3)
											.setInterpolator(new LinearInterpolator())
											.setListener(listener)
											.setDuration(200)
											.start();
								} else {
									// Without animation, the hide listener's start and end
									// callbacks are called directly with a null animator, so the
									// same hide path runs at once.
									frag.previewView.clearAnimation();
									listener.onAnimationStart(null);
									listener.onAnimationEnd(null);
								}
								return true;

							default:
								return true;
						}
					} else return true;

				// Flings in other states are consumed without action.
				default:
					return true;
			}
		}
	}

	/**
	 * Handles a chosen item: in single-pick mode it finishes at once, otherwise it appends a clip
	 * to the storyboard; a trimmed music pick is returned to the caller.
	 */
	MediaPickerAdapter.OnMediaSelectListener pickListener = new MediaPickerAdapter.OnMediaSelectListener() {
		@Override
		public void onMediaSelected(final MediaItem item) {
			hidePreview();

			if(hideStoryboard){
				// if don't use storyboard directly return media selected
				clips.clear();
				// clips is reset to this one clip, so ensureProjectThen puts exactly this clip
				// between any kept head and tail clips of track 0.
				clips.add(TimelineClip.create(item, item.isLandscape()));
				ensureProjectThen(new Runnable() {
					public void run() {
						// No calling activity means the picker was not started for a result, so
						// the editor is opened; otherwise the project is returned and the picker
						// closes.
						if (getCallingActivity() == null) {
							Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
							intent.putExtra("intent.project_info", projectInfo);
							startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.putExtra("intent.project_info", projectInfo);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				});

			}else{
				// Adds media (video/photo) clip to storyboard.
				boolean landscape = (trackList == null || clips.size() == 0) ?
						(clips.size() != 0 ? clips.get(0).mediaItem : item).isLandscape() :
						clips.get(0).entry.isRotatedSideways();

				// The landscape flag computed above makes every new clip follow the first clip:
				// with no project or an empty storyboard it uses the first clip's media item or,
				// if none, the new item; otherwise the first clip's entry rotation. Example: empty
				// storyboard and a portrait item give a portrait clip.
				clips.add(TimelineClip.create(item, landscape));

				// This notification also reaches storyboardObserver, which clears the out
				// transition of the clip that was last before.
				storyboardList.getAdapter().notifyItemInserted(clips.size() - 1);    // add animation to storyboard
				storyboardList.smoothScrollToPosition(storyboardList.getAdapter().getItemCount() - 1);    // scroll to the added clip
			}
		}

		@Override
		public void onAudioTrimmed(MediaItem musicItem, long inUs, long outUs) {
			Intent data = new Intent();
			data.putExtra("mediapicker.Picked_Unit", musicItem);
			data.putExtra("AUDIO_IN_TIME_US", inUs);
			data.putExtra("AUDIO_OUT_TIME_US", outUs);

			setResult(RESULT_OK, data);
			finish();
		}
	};

	/**
	 * Set by onProjectChanged for the open project and consumed once in onRestart.
	 */
	private boolean pendingReload = false;

	/**
	 * Both helpers reach trackList through providers, so they see whichever project is current
	 * when ensureProjectThen calls them.
	 */
	AspectTitleUpdater clipRefresher = new AspectTitleUpdater(new AspectTitleUpdater.ProjectProvider() {
		@Override
		public ProjectEditor getProject() {
			return trackList;
		}
	});

	StickerResourceLoader stickerLoader = new StickerResourceLoader(new StickerResourceLoader.EditorHost() {
		@Override
		public ProjectEditor getProject() {
			return trackList;
		}

		@Override
		public Context getContext() {
			return MediaPickerActivity.this;
		}
	});

	//////////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_media_picker);

		// Initialize tabs (video, photo, audio).
		tabTypes = getIntent().getIntExtra("mediapicker.Tab_Types", 1);
		int titleResId = getIntent().getIntExtra("mediapicker.Picker_Title_ID", -1);
		// Falls back to the app name when the extra is missing (-1) or not positive.
		tabTitleResId = titleResId > 0 ? titleResId : R.string.app_name;

		// navigate to media item
		MediaItem navigateToItem = getIntent().getParcelableExtra("mediapicker.Navigate_to_media_item");
		// Built with the item's own orientation; used to preload the storyboard and to open the
		// video folder in instantiateItem.
		if(navigateToItem != null){
			navigateToClip = TimelineClip.create(navigateToItem, navigateToItem.isLandscape());
		}

		// show storyboard
		hideStoryboard = !getIntent().getBooleanExtra("mediapicker.Show_Storyboard", false);

		setToolbarTitle(tabTitleResId);

		tabLayout = (TabLayout) findViewById(R.id.tabLayout);
		// Two tabs are added by hand so a selected position exists; setupWithViewPager rebuilds
		// tabs from the adapter, and with a single type the strip is removed from the view tree
		// but still queried for its selected position.
		tabLayout.addTab(tabLayout.newTab());
		tabLayout.addTab(tabLayout.newTab());
		// Positions 0, 1 and 2 start in folder mode.
		tabModes.put(0, TabMode.FOLDER);
		tabModes.put(1, TabMode.FOLDER);
		tabModes.put(2, TabMode.FOLDER);

		MediaPagerAdapter mediaPagerAdapter = new MediaPagerAdapter();
		pager = (ViewPager) findViewById(R.id.mediaPickerPager);
		pager.setAdapter(mediaPagerAdapter);
		if (mediaPagerAdapter.mediaTypes.size() > 1) {
			tabLayout.setupWithViewPager(pager);
			tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
			tabLayout.setTabMode(1);
		} else { // single tab
			((ViewGroup)tabLayout.getParent()).removeView(tabLayout);
		}

		previewFrame = findViewById(R.id.mediaPickerPreviewFrame);
		// Touches on the preview frame go through touchListener to gestureDetector.
		previewFrame.setOnTouchListener(touchListener);
		gestureDetector = new GestureDetector(getApplicationContext(), new GestureListener());

		storyboardArea = findViewById(R.id.mediaPickerStoryboardArea);
		storyboardOkButton = storyboardArea.findViewById(R.id.mediaPickerStoryboardOK);
		storyboardTip = (TextView) storyboardArea.findViewById(R.id.mediaPickerStoryboardTip);
		storyboardList = (RecyclerView) storyboardArea.findViewById(R.id.mediaPickerStoryboard);


		// prepare storyboard panel.
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
               // hideStoryboard is true unless the caller set Show_Storyboard, so by default no
               // storyboard is built and each pick finishes immediately.
               if(hideStoryboard){ // just don't show storyboard
				   storyboardArea.setVisibility(View.GONE);
			   } else {
				   storyboardArea.setVisibility(View.VISIBLE);
				   storyboardOkButton.setOnClickListener(new View.OnClickListener() {
					   @Override
					   public void onClick(View v) {
						   // The aspect check needs both a first clip and a loaded project;
						   // otherwise the last branch goes straight to ensureProjectThen.
						   if (clips.size() > 0 && trackList != null) {

							   final boolean landscape = clips.get(0).entry.isRotatedSideways();

							   // ensureProjectThen sets the aspect from the first video or picture
							   // clip, so a mismatch with the project's wide aspect is confirmed
							   // first.
							   if (landscape != trackList.isWideAspect()) {
								   // Ask the user before changing the aspect ratio.
								   DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(MediaPickerActivity.this, getString(R.string.panel_tr_dialog_message_ti_conflict_message_general_change_title_sticker));
								   builder.positiveAction = new Runnable() {
									   @Override
									   public void run() {
										   hidePreview();
										   ensureProjectThen(new Runnable() {
											   public void run() {
												   if (getCallingActivity() == null) {
													   Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
													   intent.putExtra("intent.project_info", projectInfo);
													   startActivity(intent);
												   } else {
													   Intent intent = new Intent();
													   intent.putExtra("intent.project_info", projectInfo);
													   setResult(RESULT_OK, intent);
													   finish();
												   }
											   }
										   });
									   }
								   };
								   builder.negativeText = getString(R.string.cancel);
								   // The dialog cannot be dismissed by back or outside taps, only
								   // by its buttons.
								   builder.cancelable = false;
								   builder.show();
							   } else {
								   hidePreview();
								   ensureProjectThen(new Runnable() {
									   public void run() {
										   if (getCallingActivity() == null) {
											   Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
											   intent.putExtra("intent.project_info", projectInfo);
											   startActivity(intent);
										   } else {
											   Intent intent = new Intent();
											   intent.putExtra("intent.project_info", projectInfo);
											   setResult(RESULT_OK, intent);
											   finish();
										   }
									   }
								   });
							   }
						   } else {
							   // With an empty storyboard or no loaded project, ensureProjectThen
							   // creates the project if needed and saves whatever clips exist.
							   hidePreview();
							   ensureProjectThen(new Runnable() {
								   public void run() {
									   if (getCallingActivity() == null) {
										   Intent intent = new Intent(getApplicationContext(), EditorActivity.class);
										   intent.putExtra("intent.project_info", projectInfo);
										   startActivity(intent);
									   } else {
										   Intent intent = new Intent();
										   intent.putExtra("intent.project_info", projectInfo);
										   setResult(RESULT_OK, intent);
										   finish();
									   }
								   }
							   });
						   }
					   }
				   });

				   // The adapter is built on the clips list; its drag helper enables reordering,
				   // and storyboardObserver is registered so inserts, removals and moves clear
				   // neighbouring transitions.
				   ClipListAdapter adapter = new ClipListAdapter(clips);
				   LinearLayoutManager layout = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
				   adapter.dragHelper.itemTouchHelper.attachToRecyclerView(storyboardList);

				   // The observer is registered before updateHint and before the navigate clip is
				   // added, so that insertion is observed too.
				   adapter.registerAdapterDataObserver(storyboardObserver);
				   storyboardList.setLayoutManager(layout);
				   storyboardList.setAdapter(adapter);
				   updateHint();
			   }

				// Add the clip of the media item to navigate to
				if(navigateToClip != null && !hideStoryboard) {
					// The navigate clip is appended after any clips loaded from the project.
					clips.add(navigateToClip);
					storyboardList.getAdapter().notifyItemInserted(clips.size()-1);

				}else if(trackList != null && !hideStoryboard){//  Show storyboard when ready
					// Otherwise the storyboard is shown only when a project is loaded; it stays
					// hidden until onFolderSelected shows it.
					storyboardArea.setVisibility(View.VISIBLE);
				}else{
					storyboardArea.setVisibility(View.GONE);
				}
			}
		};

		// Registers for onProjectChanged and onProjectRemoved callbacks.
		ProjectListenerRegistry.addListener(this);

		// The intent extra takes precedence over the saved instance state.
		if (getIntent().hasExtra("intent.project_info")) {
			projectInfo = getIntent().getParcelableExtra("intent.project_info");
		} else if (savedInstanceState != null &&
				savedInstanceState.containsKey("intent.project_info")) {
			projectInfo = savedInstanceState.getParcelable("intent.project_info");
		}

		if (getIntent().hasExtra("editor.pip_track_usage"))
			pipTrackUsage = getIntent().getIntExtra("editor.pip_track_usage", 0);

		// With a project, storyboard setup waits for the load; on a load error loadProject
		// finishes the activity and setup never runs.
		if (projectInfo != null) {
			loadProject(projectInfo, new Runnable() {
				@Override
				public void run() {
					runnable.run();
				}
			});
		} else {
			runnable.run();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The preview is dropped after recreation and the toolbar reshown, since full-screen
		// preview hides it.
		super.onRestoreInstanceState(savedInstanceState);
		setToolbarShown(true);
		hidePreview();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Keeps a project created by ensureProjectThen across recreation.
		if (projectInfo != null) {
			outState.putParcelable("intent.project_info", projectInfo);
		}

		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads only when the open project changed while the activity was stopped; loadProject
		// rebuilds clips from track 0.
		if (pendingReload) {
			pendingReload = false;
			loadProject(projectInfo, new Runnable() {
				@Override
				public void run() {
					if (trackList == null)
						return;

					// force update transition data
					TransitionTypes.TransitionType type =
							TransitionTypes.resolveType(pipTrackUsage, trackList, false);
					// Replaces the stored usage with the type resolved from the reloaded project.
					pipTrackUsage = type.type;
					if (!hideStoryboard)
						storyboardList.getAdapter().notifyDataSetChanged();
				}
			});
		}
	}

	private void updateHint() {
		storyboardOkButton.setEnabled(clips.size() > 0);
		// Example: with one clip the hint asks to tap to add, from two clips on it explains
		// reordering.
		int hintId = clips.size() < 2 ?
				R.string.select_tap_to_add_clip : R.string.drag_to_reorder;
		storyboardTip.setText(hintId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.media_picker_toolbar, menu);
		MenuItem item = menu.findItem(R.id.mediaPickerMenuSort);
		int selectedPosition = tabLayout.getSelectedTabPosition();
		// The sort action is visible only while the selected tab lists media;
		// supportInvalidateOptionsMenu re-runs this after mode changes.
		item.setVisible(tabModes.get(selectedPosition) == TabMode.MEDIA);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.mediaPickerMenuSort) {
			final int positionToBeSort;
			final int mediaType;
			// The page index maps to a media type through the pager's list; with tabTypes 6, page
			// 0 is photo (2) and page 1 is music (4).
			positionToBeSort = pager.getCurrentItem();
			mediaType = ((MediaPagerAdapter) pager.getAdapter()).mediaTypes.get(positionToBeSort);
			String sortOption = getSortOption(mediaType);
			SortOptionPopup popup = new SortOptionPopup(getLayoutInflater(), sortOption, mediaType,
					new SortOptionPopup.OnSortChangedListener() {
						@Override
						public void onSortChanged(String sortOption) {
							// Nothing happens when the chosen option equals the stored one.
							String prevOption = getSortOption(mediaType);
							if (!prevOption.equals(sortOption)) {
								int currentPosition = pager.getCurrentItem();

								MediaPickerAdapter adapter = mediaItemAdapters.get(currentPosition);
								// The current folder adapter is re-sorted, gets the listeners
								// again and is set on the list again so its rows rebind.
								adapter.sortItems(sortOption);
								adapter.mediaSelectListener = pickListener;
								adapter.mediaClickListener = itemClickListener;

								// Cache changed item adapter.
								mediaItemAdapters.put(currentPosition, adapter);

								((RecyclerView) recyclerViews.get(currentPosition)).setAdapter(adapter);

								// Each media type keeps its own key, so sorting videos leaves
								// photo and music order unchanged.
								switch (mediaType) {
									case 1:
										preferences.putString("mediapicker.video.sortOption", sortOption);
										break;

									case 2:
										preferences.putString("mediapicker.photo.sortOption", sortOption);
										break;

									case 4:
										preferences.putString("mediapicker.audio.sortOption", sortOption);
										break;
								}
							}
						}
					});

			View sortItemView = findViewById(R.id.mediaPickerMenuSort);
			popup.popupWindow.showAsDropDown(sortItemView);

			RadioGroup rgField = (RadioGroup) popup.view.findViewById(R.id.group_sort_option);
			RadioGroup rgOrder = (RadioGroup) popup.view.findViewById(R.id.group_sort_order);
			// Radio groups are checked from the popup's parsed field and order after the popup is
			// shown.
			rgField.check(SortOptionPopup.toOptionId(popup.sortField));
			rgOrder.check(SortOptionPopup.orderToOptionId(popup.sortOrder));
			return true;
		} else {
			return false;
		}
	}

	final String getSortOption(int mediaType) {
		String sortOption;

		// Videos and photos default to date taken, music to name; MediaPagerAdapter only produces
		// types 1, 2 and 4.
		switch (mediaType) {
			case 1: {
				String defaultVideoSort = SortField.DATE_TAKEN.toString();
				sortOption = preferences.getString("mediapicker.video.sortOption", defaultVideoSort);
				break;
			}

			case 2: {
				String defaultPhotoSort = SortField.DATE_TAKEN.toString();
				sortOption = preferences.getString("mediapicker.photo.sortOption", defaultPhotoSort);
				break;
			}

			case 4: {
				String defaultAudioSort = SortField.NAME.toString();
				sortOption = preferences.getString("mediapicker.audio.sortOption", defaultAudioSort);
				break;
			}

			default: {
				throw new IllegalArgumentException("Unexpected media tab: " + mediaType);
			}
		}

		return sortOption;
	}

	@Override
	public final void onPreviewBackPressed() {
		collapsePreview();
	}

	private boolean collapsePreview() {
		MediaPreviewFragment frag = getPreviewFragment();
		// Returns true only when a full-screen preview starts animating back to the corner, so
		// back is consumed; false lets onBackPressed go on.
		boolean previewShowing = frag != null && previewFrame.getVisibility() == View.VISIBLE;
		if (previewShowing) {
			MediaPreviewFragment.PreviewState state = frag.state;
			switch (state) {
				case FULL_SCREEN: {
					View.OnTouchListener touchListener = this.touchListener;
					if (frag.state == MediaPreviewFragment.PreviewState.FULL_SCREEN) {
						// The target becomes the corner, the fragment gets the activity's touch
						// listener so corner gestures reach GestureListener, and keeping the
						// screen on is released.
						frag.setTarget(MediaPreviewFragment.PreviewTarget.CORNER);
						frag.setTouchListener(true, touchListener);
						frag.playerView.setKeepScreenOn(false);

						// 400 ms animation from the full-screen bounds to the corner bounds;
						// FullScreenExitListener is set as its listener.
						MediaPreviewFragment.PreviewAnimation anim = frag.new PreviewAnimation(
								frag.previewView, frag.fullScreenBounds, frag.cornerBounds);
						anim.setDuration(400L);
						anim.setAnimationListener(new MediaPreviewFragment.FullScreenExitListener(frag));
						frag.animation = anim;
						frag.previewView.startAnimation(anim);
					}
					return true;
				}

				// The corner and the transitional states do not consume back.
				case BACKING_TO_FULL_SCREEN:
				case CORNER:
				case CORNERING:
				case VANISHING:
					return false;

				default:
					// Any state not listed, such as VANISH, is logged and back is not consumed.
					Log.e(TAG, "Preview has improper state = " + state);
					return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public void onBackPressed() {
		int selectPosition = tabLayout.getSelectedTabPosition();
		// Back steps in order: collapse a full-screen preview, then leave a folder's media list,
		// then the default back.
		if (!collapsePreview()) {
			if (tabModes.size() == 0 || tabModes.get(selectPosition) == TabMode.FOLDER) {
				super.onBackPressed();
			} else {
				setToolbarTitle(tabTitleResId);
				if(!hideStoryboard) {
					// Leaving a folder keeps the storyboard only when it has clips; hiding it
					// plays the move-down animation.
					int visibility = clips.size() > 0 ? View.VISIBLE : View.GONE;
					storyboardArea.setVisibility(visibility);
					if (visibility == View.GONE) {        // animation
						storyboardArea.clearAnimation();
						storyboardArea.startAnimation(AnimationUtils.loadAnimation(this, R.anim.move_down));
					}
				}

				RecyclerView recyclerView = recyclerViews.get(selectPosition);
				MediaListController listController = listControllers.get(selectPosition);
				// The cached folder list controller goes back on the same RecyclerView, so no
				// folder scan is rebuilt here.
				recyclerView.setAdapter(listController);

				// No state is stored when the folder list was empty at the time the folder was
				// opened.
				ScrollState state = scrollStates.get(selectPosition);
				if (state != null) {
					LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
					layout.scrollToPositionWithOffset(state.position, state.offset);
				}

				// Flipping to FOLDER and invalidating the menu hides the sort action.
				tabModes.put(selectPosition, TabMode.FOLDER);
				supportInvalidateOptionsMenu();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		int selectPosition = tabLayout.getSelectedTabPosition();
		if (tabModes.get(selectPosition) == TabMode.MEDIA) {
			MediaPickerAdapter adapter = mediaItemAdapters.get(selectPosition);
			// Stops the player of the focused row in a media list and rebinds the selected row.
			MediaPickerAdapter.stopPlayerFor(adapter.focusedHolder);
			adapter.notifyItemChanged(adapter.selectedPosition);
		}
	}

	private MediaPreviewFragment getPreviewFragment() {
		// Null when no preview fragment is in the frame.
		return (MediaPreviewFragment) findFragmentById(R.id.mediaPickerPreviewFrame);
	}

	//////////////////////////////////////////////////////////////////////////////////

	private void setToolbarShown(boolean shown) {
		// Does nothing when the activity has no support action bar.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (shown)
				actionBar.show();
			else
				actionBar.hide();
		}
	}

	@Override
	public final void onPreviewEnterFullScreen() {
		setToolbarShown(false);
	}

	@Override
	public final void onPreviewExitFullScreen() {
		setToolbarShown(true);
	}

	@Override
	public final void onPreviewClosed() {
		hidePreview();
	}

	final void hidePreview() {
		// Without a fragment, only the frame is hidden.
		MediaPreviewFragment frag = getPreviewFragment();
		if (frag != null) {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			transaction.remove(frag);
			transaction.commitAllowingStateLoss();
		}

		previewFrame.setVisibility(View.GONE);
	}

	//////////////////////////////////////////////////////////////////////////////////

	@Override
	public final void onProjectChanged(ProjectInfo projectInfo) {
		// Callbacks after the activity is destroyed are ignored.
		if (isActivityDestroyed()) {
			return;
		}

		// Reload on restart if the opened project was changed.
		if (this.projectInfo != null && CommonUtils.isEqual(this.projectInfo.fileName, projectInfo.fileName)) {
			// Only a flag is set here, matched by file name; the reload runs in onRestart.
			pendingReload = true;
		}
	}

	@Override
	public final void onProjectRemoved(ProjectInfo projectInfo) {
	}

	private void loadProject(ProjectInfo projectInfo, final Runnable runnable) {
		WaitingDialog.Builder waitingBuilder = new WaitingDialog.Builder(this);
		// The waiting dialog has a 300 ms delay, set through delayMillis on its builder.
		waitingBuilder.delayMillis = 300L;
		final WaitingDialog waitingDialog = waitingBuilder.build();
		boolean silent = false;
		ProjectManager.openProject(projectInfo, silent, new ResultHandler<ProjectEditor, ProjectErrorCode>(handler) {
			@Override
			public final void onResult(ProjectEditor result) {
				trackList = result;
				clips.clear();
				// Rebuilds clips from track 0, skipping entries for which TimelineClip.create
				// returns null.
				for (int i = 0, clipCount = trackList.getClipCount(0); i < clipCount; i++) {
					TimelineClip clip = TimelineClip.create(trackList.getClipAt(0, i));
					if (clip != null) clips.add(clip);
				}
				waitingDialog.dismiss();
				runnable.run();
			}

			@Override
			public final void onError(ProjectErrorCode error) {
				// A failed open is logged and closes the picker.
				waitingDialog.dismiss();
				App.logError(TAG, "R:" + error.toString());
				finish();
			}
		});
	}

	private void ensureProjectThen(final Runnable runnable) {
		// Pipeline: get a project (existing or newly created), rewrite track 0 from clips, fix
		// aspect, transitions and overlays, save, then run the given step; the step runs only
		// after a successful save.
		WaitingDialog.Builder waitingBuilder = new WaitingDialog.Builder(this);
		waitingBuilder.delayMillis = 300L;
		final WaitingDialog waitingDialog = waitingBuilder.build();

		final ResultCallback<ProjectInfo, ProjectErrorCode> resultHandler =
				new ResultHandler<ProjectInfo, ProjectErrorCode>(handler) {
					@Override
					public final void onResult(final ProjectInfo result) {
						// A newly created project has no editor yet, so an empty ProjectEditor is
						// used.
						if (trackList == null)
							trackList = new ProjectEditor();

						// Remove all clips in the middle
						int count = trackList.getClipCount(0),
								firstId = count > 0 && ClipPredicates.isEnabledClip(trackList.getClipAt(0, 0).clip) ? 1 : 0,
								lastId = count > 0 && ClipPredicates.isEnabledClip(trackList.getClipAt(0, count - 1).clip) ? count - 1 : count;

						// Enabled first and last clips are kept as head and tail, everything
						// between is removed, back to front. Example: five clips with both ends
						// enabled give firstId 1 and lastId 4, so indices 3, 2 and 1 go; with
						// neither enabled all five go.
						for (int i = lastId - 1; i >= firstId; i--)
							trackList.removeClipAt(0, i);

						// Insert the picked clips before the trailing clip, if any
						for (TimelineClip clip : clips) {
							// Each clip goes just before the kept tail, or at the end when there
							// is none. Example: head and tail left, the first pick goes to 1, the
							// next to 2, keeping storyboard order.
							int insertion = trackList.getClipCount(0) - (lastId == count ? 0 : 1);
							trackList.insertClip(0, insertion, clip.entry);
						}

						count = trackList.getClipCount(0);
						// Update aspect ratio automatically as the setting.
						boolean updateTitle = false;
						// The first video or picture clip decides: sideways sets aspect 2,
						// otherwise 0; updateTitle records that this differs from the previous
						// wide setting.
						for (int i = 0; i < count; i++) {
							TimelineEntry tlClip = trackList.getClipAt(0, i);
							VideoClip videoClip = (VideoClip) tlClip.clip;
							MediaSource.MediaType type = videoClip.getMediaType();
							if (MediaSource.MediaType.VIDEO != type && MediaSource.MediaType.PICTURE != type)
								continue;
							boolean sideways = tlClip.isRotatedSideways();
							if (sideways != trackList.isWideAspect()) {
								updateTitle = true;
							}
							trackList.setAspectRatio(sideways ? 2 : 0);
							break;
						}

						// Transitions are applied before color, text and overlay fixes.
						TransitionTypes.applyTransition(pipTrackUsage, trackList);

						ClipUtils.fixColorClips(trackList);
						ClipUtils.alignTextClips(trackList);
						ClipUtils.trimOverlayLayer(trackList);

						// force update titles when the aspect ratio changed.
						if (updateTitle) {
							// Refresh aspect title.
							clipRefresher.updateTitles();
							// Refresh sticker.
							stickerLoader.startLoad();
						}

						TransitionTypes.applyTransition(pipTrackUsage, trackList);

						// IMPORTANT: clip list is processed before saving.
						ProjectManager.saveProjectWithCallback(projectInfo, trackList,
								new ResultHandler<Void, ProjectErrorCode>(handler) {
									@Override
									public final void onResult(final Void result) {
										// The dialog is dismissed and the follow-up step runs only
										// after the project was written.
										waitingDialog.dismiss();
										runnable.run();
									}

									@Override
									public final void onError(ProjectErrorCode error) {
										reportError(error);
									}
								});
					}

					@Override
					public final void onError(ProjectErrorCode error) {
						reportError(error);
					}

					private void reportError(ProjectErrorCode error) {
						waitingDialog.dismiss();
						// A full disk shows a toast; other errors are only logged, and the
						// follow-up step does not run.
						if (error == ProjectErrorCode.DISK_FULL) {
							App.showToast(R.string.project_space_not_enough);
						} else {
							App.logError(TAG, "U:" + error.toString());
						}
					}
				};

		// Save to existing project, if there is one.
		if (projectInfo != null) {
			// The argument is ignored. onResult reads the projectInfo field, which is why the
			// create branch stores its result in that field before calling postResult.
			resultHandler.postResult(null);
		} else {
			// Generate a new project info
			ProjectManager.createProject(new ResultHandler<ProjectInfo, ProjectErrorCode>(handler) {
				@Override
				public final void onResult(ProjectInfo result) {
					// The new project is stored in the field before posting, since onResult reads
					// it.
					MediaPickerActivity.this.projectInfo = result;
					resultHandler.postResult(null);
				}

				@Override
				public final void onError(ProjectErrorCode error) {
					resultHandler.postError(error);
				}
			});
		}

	}

	//////////////////////////////////////////////////////////////////////////////////

	private final class MediaPagerAdapter extends PagerAdapter {
		/**
		 * One page per set bit of tabTypes, always in the order video, photo, music.
		 */
		ArrayList<Integer> mediaTypes = new ArrayList<>();

		MediaPagerAdapter() {
			if ((tabTypes & 1) > 0) {
				mediaTypes.add(Integer.valueOf(1));
			}
			if ((tabTypes & 2) > 0) {
				mediaTypes.add(Integer.valueOf(2));
			}
			if ((tabTypes & 4) > 0) {
				mediaTypes.add(Integer.valueOf(4));
			}
		}

		@Override
		public final int getCount() {
			return mediaTypes.size();
		}

		@Override
		public final boolean isViewFromObject(View view, Object object) {
			// Each page object is its inflated view.
			return object == view;
		}

		@Override
		public final CharSequence getPageTitle(int position) {
			// Fixed English titles per media type.
			String title;
			switch (mediaTypes.get(position).intValue()) {
				case 1:
					title = "Video";
					break;
				case 2:
					title = "Photo";
					break;
				case 4:
					title = "Music";
					break;
				default:
					title = "Unsupported Type";
					break;
			}
			return title;
		}

		@Override
		public final Object instantiateItem(ViewGroup container, final int position) {
			// Each page gets its own folder list and RecyclerView, registered by position in the
			// shared SparseArrays.
			final View itemView = getLayoutInflater()
					.inflate(R.layout.viewpager_mediapickerpager_item, container, false);
			container.addView(itemView);
			final RecyclerView recyclerView = (RecyclerView) itemView.findViewById(R.id.RecyclerViewMedia);
			recyclerView.setLayoutManager(new LinearLayoutManager(MediaPickerActivity.this));
			final int mediaType = mediaTypes.get(position).intValue();

			// Shows a hint when the list is empty.
			MediaListController.OnItemCountListener countListener = new MediaListController.OnItemCountListener() {
				@Override
				public void onItemCountChanged(int count) {
					// The hint shows only when the list has no items, with text chosen by media
					// type.
					View hintView = itemView.findViewById(R.id.mediaPickerHintMsgView);
					if (count > 0) {
						hintView.setVisibility(View.GONE);
					} else {
						hintView.setVisibility(View.VISIBLE);
					}
					TextView hintText = (TextView) hintView.findViewById(R.id.view_hint_msg);
					if (mediaType == 4) {
						hintText.setText(R.string.media_picker_music_empty_hint_msg);
					} else if (mediaType == 1) {
						hintText.setText(R.string.media_picker_video_empty_hint_msg);
					} else if (mediaType == 2) {
						hintText.setText(R.string.media_picker_photo_empty_hint_msg);
					}
				}
			};

			MediaListController listController = new MediaListController(MediaPickerActivity.this, mediaType, countListener);
			listController.folderSelectedListener = new MediaListController.OnFolderSelectedListener() {
				@Override
				public void onFolderSelected(String folderPath, String folderName) {
					// Opening a folder sets the title, shows the storyboard when enabled and
					// builds a media adapter with the stored sort option.
					setToolbarTitle(folderName);
					if (!hideStoryboard) {
						storyboardArea.setVisibility(View.VISIBLE);
					}
					int type = mediaTypes.get(position).intValue();
					String sortOption = getSortOption(type);
					MediaPickerAdapter adapter = new MediaPickerAdapter(MediaPickerActivity.this, type, folderPath, sortOption);
					adapter.mediaSelectListener = pickListener;
					adapter.mediaClickListener = itemClickListener;

					// Remember the folder list position to restore it on back.
					int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
					// A negative first visible position means no rows, so nothing is saved; the
					// offset is the row's Y inside the list.
					if (firstVisible >= 0) {
						int offset = (int) recyclerView.getLayoutManager().findViewByPosition(firstVisible).getY();
						scrollStates.put(position, new ScrollState(firstVisible, offset));
					}

					recyclerView.setAdapter(adapter);
					// The tab flips to MEDIA and the menu is invalidated so the sort action
					// appears.
					tabModes.put(position, TabMode.MEDIA);
					mediaItemAdapters.put(position, adapter);
					supportInvalidateOptionsMenu();
				}
			};

			// The page starts in folder mode, matching tabModes set in onCreate.
			recyclerView.setAdapter(listController);
			recyclerViews.put(position, recyclerView);
			listControllers.put(position, listController);

			MediaItem navigateToItem;
			// The navigate item comes from navigateToClip, built in onCreate.
			if (navigateToClip != null) {
				navigateToItem = navigateToClip.mediaItem;
			} else {
				navigateToItem = null;
			}

			// Open the folder of the media item to navigate to.
			if (navigateToItem != null && mediaType == 1) {
				// title holds the file path (path holds its MIME type).
				String folderPath = new File(navigateToItem.title).getParent();
				// Only the video page navigates; the callback scrolls this page's list to the
				// position it receives.
				MediaListController.ScrollCallback scrollCallback = new MediaListController.ScrollCallback() {
					@Override
					public void scrollTo(int itemPosition) {
						recyclerView.scrollToPosition(itemPosition);
					}
				};
				// The task is attached to the controller with the folder that holds the file.
				listController.navigateTask = listController.new NavigateTask(folderPath, scrollCallback);
			}
			return itemView;
		}

		@Override
		public final void destroyItem(ViewGroup container, int position, Object object) {
			// Only the view is removed; the SparseArrays keep their entries for this position.
			container.removeView((View) object);
		}
	}

}
