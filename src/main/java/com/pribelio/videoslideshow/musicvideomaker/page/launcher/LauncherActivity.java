/*
 * Runs the launcher screen: a looping banner pager whose selections change a background image,
 * buttons for the editor, project list, video list, camera, settings and help, and a native ad
 * slot that upgraded users never see. The editor, project and video buttons request storage
 * permission before opening their pages, and the camera button first asks for photo or video.
 * Camera captures leave with request code 30001 or 30003 and come back through onActivityResult,
 * which locates the file, scans it, checks format and resolution and opens the media picker on it.
 * captureUri and the pager page are kept in saved state across recreation and picked up before or
 * in onResume. Back presses either show a leave dialog or, for upgraded users, need a second press
 * within 2000 ms.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torletro.util.CommonUtils;
import com.torletro.util.FileUtils;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;
import com.greme.SdkStartup;
import com.greme.ZAndroidSDK;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAd;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAdManager;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItemLoader;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeHelper;
import com.pribelio.videoslideshow.musicvideomaker.page.project.ProjectsActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.setting.SettingActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.tutorial.TutorialActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.videolister.VideoListerActivity;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.DebugLayoutUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceCapabilityDetector;
import com.pribelio.videoslideshow.musicvideomaker.util.MediaInfoUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;
import com.pribelio.videoslideshow.musicvideomaker.widget.BannerLayout;
import com.pribelio.videoslideshow.musicvideomaker.widget.CircleIndicator;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.LeaveAppDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.SmoothViewPager;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

import java.io.File;

public class LauncherActivity extends BaseActivity implements ApiClient.SessionListener {
    private final static String TAG = LauncherActivity.class.getSimpleName();

    /**
     * Last ViewPager scroll state reported by the banner listener: 0 idle, 1 dragging, 2 settling.
     * The auto-scroll task only advances the pager when this is 0.
     */
    int scrollState = 0;

    /**
     * File URI handed to the camera app as its output target; it is null for video from API 24 on.
     * It is written to saved state so it is still set if the activity is recreated while the
     * camera runs, and onActivityResult reads it first when looking for the captured file.
     */
    Uri captureUri;

    SmoothViewPager topViewPager;
    Runnable autoScrollTask;
    LauncherPagerAdapter pagerAdapter;

    private BannerLayout bannerLayout;
    private LinearLayout debugLayout;

    /**
     * Page index restored from saved state, or -1 when there is none; onResume consumes it once
     * and then resets it to -1.
     */
    private int pendingPage = -1;

    /**
     * Created on the first non-upgraded updateAdVisibility call and reused afterwards, so later
     * onResume calls only refresh it.
     */
    private NativeAdManager adLoader;
    /**
     * Holds the leave dialog from the most recent back press that showed one; each such press
     * replaces it.
     */
    private LeaveAppDialog leaveAppDialog;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A grant result of 0 is PackageManager.PERMISSION_GRANTED. Both request codes pass a
        // grant on to ZAndroidSDK; an interrupted request has no results and grants nothing.
        switch (requestCode) {
            case 3001: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    ZAndroidSDK.onPermissionGranted(this);
                }
                break;
            }
            case 3002:{
                if(grantResults.length > 0 && grantResults[0]==0){
                    ZAndroidSDK.onPermissionGranted(this);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ZAndroidSDK.init(this);
        SdkStartup.prepare(LauncherActivity.this);
        SdkStartup.start(LauncherActivity.this);
        setContentView(R.layout.activity_launcher);
        bannerLayout = (BannerLayout)findViewById(R.id.launcherBgView);
        debugLayout = (LinearLayout) findViewById(R.id.debugLayout);
        DebugLayoutUtils.showDebugLayout(this, debugLayout);
        topViewPager = (SmoothViewPager) findViewById(R.id.launcherTopViewPager);
        pagerAdapter = new LauncherPagerAdapter(this);
        topViewPager.setAdapter(pagerAdapter);
        CircleIndicator indicator = (CircleIndicator)findViewById(R.id.indicator);
        // Attach the indicator to the pager and sync it with the current page
        indicator.viewPager = topViewPager;
        indicator.looping = true;
        if (indicator.viewPager != null && indicator.viewPager.getAdapter() != null) {
            indicator.lastPosition = -1;
            indicator.createIndicators();
            // Removing before adding keeps pageChangeListener registered exactly once, even if
            // this block runs on an indicator already bound to the pager.
            indicator.viewPager.removeOnPageChangeListener(indicator.pageChangeListener);
            indicator.viewPager.addOnPageChangeListener(indicator.pageChangeListener);
            indicator.pageChangeListener.onPageSelected(indicator.viewPager.getCurrentItem());
        }

        // Advances one page and wraps to 0 after the last: with 5 pages, item 4 goes to 0. It
        // skips the move unless the pager is idle. The task never reposts itself;
        // onPageScrollStateChanged schedules it again each time the pager returns to idle, and
        // onResume schedules it too.
        autoScrollTask = new Runnable() {
            @Override
            public final void run() {
                if (scrollState == 0) {
                    topViewPager.setCurrentItem((topViewPager.getCurrentItem() + 1) % pagerAdapter.getCount());
                }
            }
        };

        // The wrapper is registered on the pager, and the anonymous listener below is then stored
        // in its listener field; banner changes and auto-scroll timing come from that inner
        // listener.
        LauncherPageChangeListener pageChangeListener = new LauncherPageChangeListener(topViewPager);
        topViewPager.addOnPageChangeListener(pageChangeListener);
        pageChangeListener.listener = new ViewPager.OnPageChangeListener() {
            private int lastPosition = 0;

            @Override
            public final void onPageScrolled(int position, float offset, int offsetPixels) {
            }

            @Override
            public final void onPageSelected(int position) {
                int position2;
                // Direction picks the banner transition: an index higher than the previous
                // selection uses type 2, any other uses type 3. lastPosition is updated on every
                // selection, even ones that change no banner.
                boolean isScrollLeft = position > this.lastPosition;
                this.lastPosition = position;
                // The banner follows only selections made while settling (state 2). The index is
                // then mapped to a banner item: with a count of 6, positions 4 and 5 map to item 0
                // and position 2 stays 2.
                if (scrollState == 2) {
                    if (position < 0) {
                        position2 = pagerAdapter.getCount() - 3;
                    } else if (position >= pagerAdapter.getCount() - 2) {
                        position2 = 0;
                    } else {
                        position2 = position;
                    }
                    showBannerItem(position2, isScrollLeft ? 2 : 3);
                }
            }

            @Override
            public final void onPageScrollStateChanged(int state) {
                // Stored so autoScrollTask and onPageSelected can read it. Dragging cancels the
                // pending advance; idle cancels and reposts it, so the next advance comes 18000 ms
                // after the last scroll ends. Settling leaves the pending task alone.
                scrollState = state;
                if (state == 1) {
                    handler.removeCallbacks(autoScrollTask);
                } else if (state == 0) {
                    handler.removeCallbacks(autoScrollTask);
                    handler.postDelayed(autoScrollTask, 18000);
                }
            }
        };

        findViewById(R.id.launcherCameraButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // The dialog inflates view_camera_capture and hands the view to
                // cameraOptionCallback, which wires its photo and video buttons.
                new DialogHelper.LayoutDialog(LauncherActivity.this, R.layout.view_camera_capture, cameraOptionCallback).show();
            }
        });
        // Edit button: after storage permission is granted, the media picker opens with the
        // storyboard.
        findViewById(R.id.launcherEditButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PermissionUtil.requestPermission(LauncherActivity.this, new PermissionCallback() {
                    /**
                     * Opens the media picker on tab 1 with the storyboard, like the path after a capture but
                     * with no item to focus. A refusal goes to handlePermissionDenied.
                     */
                    @Override
                    public final void onPermissionGranted() {
                        Intent intent = new Intent(getApplicationContext(), MediaPickerActivity.class);
                        intent.putExtra("mediapicker.Tab_Types", 1);
                        intent.putExtra("mediapicker.Show_Storyboard", true);
                        startActivity(intent);
                    }

                    @Override
                    public final void onPermissionDenied(boolean neverAskAgain) {
                        handlePermissionDenied(neverAskAgain);
                    }
                }, PermissionType.STORAGE);
            }
        });
        findViewById(R.id.launcherProjectListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PermissionUtil.requestPermission(LauncherActivity.this, new PermissionCallback() {
                    // A grant opens the project list. A refusal is passed to handlePermissionDenied.
                    @Override
                    public final void onPermissionGranted() {
                        startActivity(new Intent(getApplicationContext(), ProjectsActivity.class));
                    }

                    @Override
                    public final void onPermissionDenied(boolean neverAskAgain) {
                        handlePermissionDenied(neverAskAgain);
                    }
                }, PermissionType.STORAGE);
            }
        });
        // The videos button and the small videos button (shown instead of it once an ad has
        // loaded) share VideoListPermissionCallback, so both open the same video list.
        View.OnClickListener videosClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                PermissionUtil.requestPermission(LauncherActivity.this, new VideoListPermissionCallback(), PermissionType.STORAGE);
            }
        };
        findViewById(R.id.launcherVideosButton).setOnClickListener(videosClickListener);
        findViewById(R.id.launcherSmallVideosButton).setOnClickListener(videosClickListener);
        findViewById(R.id.launcherSettingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent;
                // While the notice flag is set the notice page opens first, with BACK_TO_SETTING
                // true; otherwise the settings page opens directly.
                if (NoticeHelper.isFlagSet(NewBadgeTracker.NoticeItemKind.NoticeItem)) {
                    intent = new Intent(getApplicationContext(), NoticeActivity.class);
                    intent.putExtra("BACK_TO_SETTING", true);
                } else {
                    intent = new Intent(getApplicationContext(), SettingActivity.class);
                }
                startActivity(intent);
            }
        });
        findViewById(R.id.launcherHelpButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), TutorialActivity.class));
            }
        });

        ApiClient.getInstance().addListener(this);
        updateNoticeIcon();
        ApiClient.getInstance().refresh();

        // Also runs in onResume, so on first start both calls refresh the ad.
        updateAdVisibility();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The restored index minus one goes to the banner with transition type 0: a saved page 3
        // shows banner item 2, while a saved page 0 gives -1, which showBannerItem logs and
        // ignores.
        if (pendingPage != -1) {
            showBannerItem(pendingPage - 1, 0);
            pendingPage = -1;
        }
        // Matches the removeCallbacks in onPause, so auto-scroll runs only between onResume and
        // onPause.
        handler.postDelayed(autoScrollTask, 18000);
        updateAdVisibility();

        DebugLayoutUtils.refreshDebugLayout(this, debugLayout);
    }

    @Override
    public void onBackPressed() {
        // Three cases in order: a fragment back-stack entry is popped first; users without the
        // upgrade flag get the leave dialog; upgraded users must press back twice within 2000 ms
        // to exit.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            super.onBackPressed();
        } else if(!BillingManager.isUpgradeFlagSet()){
            // A dialog left under the same tag is dismissed first, so a new press does not stack a
            // second leave dialog on the first.
            DialogFragment preDialogFragment=(DialogFragment)getFragmentManager().findFragmentByTag("leaveAppDialogTag");
            if(preDialogFragment!=null){
                preDialogFragment.dismissAllowingStateLoss();
            }
            leaveAppDialog = new LeaveAppDialog();
            leaveAppDialog.show(getFragmentManager(),"leaveAppDialogTag");
            leaveAppDialog.onDismissListener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    // Nothing to do on dismiss
                }
            };

        } else {
            // Message 79001 serves only as a timer: the first press posts it with a 2000 ms delay
            // and shows the toast, and a press while it is still pending removes it and exits. A
            // press 2.5 s after the first finds nothing pending and starts over.
            if (handler.hasMessages(79001)) {
                handler.removeMessages(79001);
                super.onBackPressed();
            } else {
                handler.sendEmptyMessageDelayed(79001, 2000);
                App.showToast(R.string.tap_back_again_to_exit);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(autoScrollTask);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // captureUri is null for API 24+ video and before any capture, so its key is written only
        // when set; onRestoreInstanceState checks containsKey for the same reason.
        if (captureUri != null) {
            outState.putParcelable("com.pribelio.videoslideshow.musicvideomaker.cc", captureUri);
        }
        // The saved pager page comes back as pendingPage after recreation.
        outState.putInt("com.pribelio.videoslideshow.musicvideomaker.tp", topViewPager.getCurrentItem());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Android calls this after onStart and before onResume, so pendingPage is set in time for
        // onResume to show its banner.
        if (savedInstanceState.containsKey("com.pribelio.videoslideshow.musicvideomaker.cc")) {
            captureUri = savedInstanceState.getParcelable("com.pribelio.videoslideshow.musicvideomaker.cc");
        }
        if (savedInstanceState.containsKey("com.pribelio.videoslideshow.musicvideomaker.tp")) {
            pendingPage = savedInstanceState.getInt("com.pribelio.videoslideshow.musicvideomaker.tp");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows the banner image for one adapter item. Indexes outside bannerItems, including negative
     * ones, are logged and dropped, as are calls once the activity is destroyed or finishing.
     * transitionType goes straight to BannerLayout.showImage; this class passes 0 on restore and 2
     * or 3 by swipe direction.
     */
    void showBannerItem(int position, int transitionType) {
        LauncherPagerAdapter adapter = this.pagerAdapter;
        LauncherPagerAdapter.BannerItem item;
        if (position >= 0 && position < adapter.bannerItems.size()) {
            item = adapter.bannerItems.get(position);
        } else {
            Log.e(LauncherPagerAdapter.TAG, "Item is unavailable at " + position);
            item = null;
        }
        if (isDestroyed() || isFinishing() || item == null) {
            return;
        }
        bannerLayout.showImage(getResources().getDrawable(item.imageRes), transitionType);
    }

    /**
     * Camera choice dialog. Both buttons request storage permission, then CapturePermissionCallback
     * starts video capture for launcherVideo and photo capture otherwise. The dialog closes as
     * soon as the request is made, not after the grant.
     */
    DialogHelper.LayoutDialog.ViewInflatedListener cameraOptionCallback = new DialogHelper.LayoutDialog.ViewInflatedListener() {
        @Override
        public void onViewReady(View view, final AlertDialog dialog) {
            View.OnClickListener myListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Both buttons share this listener; the id of the clicked view decides between
                    // video and photo.
                    boolean isVideo = v.getId() == R.id.launcherVideo;
                    PermissionUtil.requestPermission(LauncherActivity.this, new CapturePermissionCallback(isVideo), PermissionType.STORAGE);
                    dialog.dismiss();
                }
            };
            view.findViewById(R.id.launcherPhoto).setOnClickListener(myListener);
            view.findViewById(R.id.launcherVideo).setOnClickListener(myListener);
        }
    };

    @Override
    public void updateNoticeIcon() {
        // Shows the badge through NoticeHelper while the notice flag is set and hides it with GONE
        // otherwise, so calling it again after the flag changes brings the badge in line.
        final View noticeNewIcon = findViewById(R.id.launcherNoticeNewIcon);
        if (NoticeHelper.isFlagSet(NewBadgeTracker.NoticeItemKind.NoticeItem)) {
            NoticeHelper.showNewIcon(noticeNewIcon, NewBadgeTracker.NoticeItemKind.NoticeItem, LauncherActivity.this);
        } else {
            noticeNewIcon.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled results are ignored. 30002 takes the same capture path but counts as an image,
        // since only 30001 is treated as video below.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                // Capture request codes: 30001 is video, 30003 is image
                case 30001:
                case 30002:
                case 30003:
                    // Looks for the captured file first at the URI this activity gave the camera,
                    // then at the URI in the result intent, the only source for API 24+ video. If
                    // neither names an existing file, the result is dropped without a message.
                    String capturePath = null;
                    if (captureUri != null) {
                        capturePath = FileUtils.getPath(getApplicationContext(), captureUri);
                    }
                    if (isFileMissing(capturePath)) {
                        if (data != null && data.getData() != null) {
                            Uri dataUri = data.getData();
                            capturePath = FileUtils.getPath(getApplicationContext(), dataUri);
                            if (isFileMissing(capturePath)) {
                                return;
                            }
                        } else {
                            return;
                        }
                    }

                    // MIME type and media type follow the request code: 30001 gives video/mp4 and
                    // VIDEO, 30003 or 30002 gives image/jpg and IMAGE.
                    final boolean isVideoCaptured = requestCode == 30001;
                    final String[] mimeTypes = new String[] { isVideoCaptured? "video/mp4": "image/jpg" };
                    final MediaInfoUtils.MediaType mediaType = isVideoCaptured? MediaInfoUtils.MediaType.VIDEO: MediaInfoUtils.MediaType.IMAGE;

                    final WaitingDialog dialog = new WaitingDialog.Builder(this)
                            .build();
                    // The file is scanned first so the media store has an entry for it; the
                    // callback gets its URI, which MediaItemLoader turns into the item handed to
                    // the picker.
                    MediaScannerConnection.scanFile(this, new String[]{capturePath}, mimeTypes, new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(final String path, Uri uri) {
                            MediaItem item = MediaItemLoader.load(getApplicationContext(), uri);
                            MediaInfoUtils.MediaInfo info = MediaInfoUtils.getMediaInfo(new File(item.title), mediaType);
                            // Images always pass this check. A video passes only when its smaller
                            // side is above 0 and DeviceCapabilityDetector accepts its width and
                            // height.
                            boolean isResolutionAllowed = true;
                            if (isVideoCaptured) {
                                int minResolution = Math.min(item.width, item.height);
                                isResolutionAllowed = minResolution > 0 && DeviceCapabilityDetector.isResolutionAllowed(item.width, item.height);
                            }
                            // Grouping is (video and unsupported) or resolution refused. A refused
                            // resolution shows the low-resolution text, otherwise the
                            // different-format text; the alert cannot be cancelled and the picker
                            // does not open.
                            if (isVideoCaptured && !info.isSupported || !isResolutionAllowed) {
                                Log.w(TAG, "Recorded video resolution was " + info.getSize());
                                int infoMessageId = isResolutionAllowed? R.string.launcher_record_with_diff_format: R.string.launcher_record_with_low_resolution;
                                DialogHelper.AlertDialogBuilder alertBuilder = new DialogHelper.AlertDialogBuilder(LauncherActivity.this,
                                        getString(infoMessageId));
                                alertBuilder.cancelable = false;
                                alertBuilder.show();
                            } else {
                                // An accepted capture opens the picker like the edit button does,
                                // and also passes the item under the Navigate_to_media_item key.
                                Intent intent = new Intent(getApplicationContext(), MediaPickerActivity.class);
                                intent.putExtra("mediapicker.Tab_Types", 1);
                                intent.putExtra("mediapicker.Show_Storyboard", true);
                                intent.putExtra("mediapicker.Navigate_to_media_item", item);
                                startActivity(intent);
                            }

                            // Reached on both branches, after the check has chosen between the
                            // alert and the picker.
                            dialog.dismiss();
                        }
                    });
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Starts the camera for one capture kind once storage permission is granted. The request code
     * it uses is what onActivityResult switches on, and the captureUri it sets is what that method
     * reads first.
     */
    final class CapturePermissionCallback extends PermissionCallback {
        final boolean isVideo;

        CapturePermissionCallback(boolean isVideo) {
            this.isVideo = isVideo;
        }

        @Override
        public final void onPermissionGranted() {
            Intent intent;
            int requestCode;
            File outputPath;
            if (this.isVideo) {
                intent = new Intent("android.media.action.VIDEO_CAPTURE");
                requestCode = 30001;
                // Below API 24, video is written to a timestamped file in 100AcD_Capture. From API 24
                // no output extra is given, so the camera picks the location and onActivityResult
                // falls back to the URI in the result intent (an earlier photo's file is not taken
                // for it).
                captureUri = null;
                if (Build.VERSION.SDK_INT < 24) {
                    outputPath = FileUtils.getRootDirectory();
                    outputPath = new File(outputPath, "100AcD_Capture");
                    FileUtils.ensureDirectory(outputPath);
                    captureUri = Uri.fromFile(new File(outputPath, "AcD_" + CommonUtils.formatFileTimestamp(System.currentTimeMillis()) + ".mp4"));
                    // "output" is the MediaStore EXTRA_OUTPUT key, telling the camera app where to
                    // write.
                    intent.putExtra("output", captureUri);
                }
                // 1 is the high-quality value for the MediaStore EXTRA_VIDEO_QUALITY key.
                intent.putExtra("android.intent.extra.videoQuality", 1);
            } else {
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                requestCode = 30003;
                outputPath = FileUtils.getRootDirectory();
                outputPath = new File(outputPath, "100AcD_Capture");
                FileUtils.ensureDirectory(outputPath);
                // The name is AcD_ plus a formatted timestamp, .jpg here and .mp4 for pre-24
                // video, inside 100AcD_Capture under the root directory, which ensureDirectory
                // prepares first.
                captureUri = Uri.fromFile(new File(outputPath, "AcD_" + CommonUtils.formatFileTimestamp(System.currentTimeMillis()) + ".jpg"));
                intent.putExtra("output", captureUri);
            }
            try {
                // Without a camera app the exception is caught and only a debug message shows;
                // captureUri stays set, but no result arrives.
                startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException e) {
                App.showDebugMessage("R&D: No Camera activity found.");
            }
        }

        @Override
        public final void onPermissionDenied(boolean neverAskAgain) {
            handlePermissionDenied(neverAskAgain);
        }
    }

    /**
     * Opens the video list once storage permission is granted. The videos and the small videos
     * buttons both use it, and a refusal goes to handlePermissionDenied.
     */
    final class VideoListPermissionCallback extends PermissionCallback {
        @Override
        public final void onPermissionGranted() {
            startActivity(new Intent(getApplicationContext(), VideoListerActivity.class));
        }

        @Override
        public final void onPermissionDenied(boolean neverAskAgain) {
            handlePermissionDenied(neverAskAgain);
        }
    }

    private static boolean isFileMissing(String path) {
        // True for a null path and for a path with no file behind it; onActivityResult uses it to
        // move from captureUri to the result intent and then to stop.
        return path == null || !(new File(path).exists());
    }

    @Override
    protected void onDestroy() {
        // Pairs with addListener in onCreate, so the shared ApiClient stops calling back into this
        // activity once it is destroyed.
        ApiClient.getInstance().removeListener(this);
        super.onDestroy();
    }

    private void updateAdVisibility(){
        // Upgraded users get the full-size videos button and no ad views. For others the shared
        // NativeAdManager is refreshed, and the ad views keep their state until onAdLoaded swaps
        // them in.
        if(BillingManager.isUpgradeFlagSet()){
            findViewById(R.id.launcherSmallVideosButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.launcherAdContainer).setVisibility(View.INVISIBLE);
            findViewById(R.id.launcherAdTitleTextView).setVisibility(View.INVISIBLE);
            findViewById(R.id.launcherVideosButton).setVisibility(View.VISIBLE);
            findViewById(R.id.launcherVideosTextView).setVisibility(View.VISIBLE);
        }else{
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.launcherAdContainer);
            if (adLoader == null) {
                adLoader = new NativeAdManager(this, adContainer, adListener);
            }
            adLoader.refresh();
        }
    }

    /**
     * Tells NativeAdManager which ads to request and how to show them: a primary and a fallback
     * unit id, both string resources, and launcher_native_ad_item as the layout.
     */
    private NativeAdManager.AdRequestCallback adListener = new NativeAdManager.AdRequestCallback() {
        @Override
        public int getPrimaryUnitId() {
            return R.string.KEY_FB_AD_UNIT_ID_LAUNCHER_NATIVE;
        }
        @Override
        public int getFallbackUnitId() {
            return R.string.KEY_AD_MOB_UNIT_ID_LAUNCHER_NATIVE;
        }
        @Override
        public void onAdLoaded(NativeAd nativeAd) {
            // When an ad loads, the large videos button and its label give way to the small
            // button, the ad container and the title view, which shows the ad's title;
            // updateAdVisibility reverses this for upgraded users.
            findViewById(R.id.launcherVideosButton).setVisibility(View.INVISIBLE);
            findViewById(R.id.launcherVideosTextView).setVisibility(View.INVISIBLE);
            findViewById(R.id.launcherSmallVideosButton).setVisibility(View.VISIBLE);
            findViewById(R.id.launcherAdContainer).setVisibility(View.VISIBLE);
            TextView launcherAdTitle=(TextView)findViewById(R.id.launcherAdTitleTextView);
            launcherAdTitle.setText(nativeAd.getTitle());
            launcherAdTitle.setVisibility(View.VISIBLE);
        }
        @Override
        public int getLayoutId() {
            return R.layout.launcher_native_ad_item;
        }
    };
}
