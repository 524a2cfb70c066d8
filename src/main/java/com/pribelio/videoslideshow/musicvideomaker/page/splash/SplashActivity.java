/*
 * Shows the splash screen on the first launch and runs three background tasks on a three-thread
 * pool: preloading, a one-second delay and native library loading. It moves on once every task has
 * reported back. The static splashShown flag makes later creations skip the splash and either
 * navigate straight away or close. Navigation goes to the notice screen when the activity was
 * opened from a notification, to the launcher when it is the task root, and otherwise just
 * finishes. A launch due while the activity is not resumed waits until onStart.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.util.CommonUtils;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.launcher.LauncherActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeActivity;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SplashActivity extends BaseActivity implements SplashTask.SplashTaskListener {
    private static final String TAG = SplashActivity.class.getSimpleName();
    /**
     * Static, so it lasts across activity instances for as long as the class stays loaded; it is
     * set once the first splash has started its tasks.
     */
    private static boolean splashShown = false;

    private long startTime;
    private boolean pendingLaunch = false;
    private boolean fromNotification = false;
    private final HashSet<SplashTask> pendingTasks = new HashSet<SplashTask>();

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Read before the splashShown check so that repeat creations also route notification
        // launches to the notice screen.
        fromNotification = intent.getBooleanExtra("INTENT_FROM_NOTIFICATION", false);

        if (splashShown){
            // Brought to the front and not the task root means an existing task is being resumed,
            // so this extra instance just closes.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0 && !isTaskRoot()) {
                finish();
            } else {
                navigateNext(true);
            }
            return;
        }

        startTime = System.currentTimeMillis();
        setContentView(R.layout.activity_splash);
        TextView title = (TextView)findViewById(R.id.splash_Title);
        TextView subtitle = (TextView)findViewById(R.id.splash_Subtitle);
        // The subtitle is hidden when it would repeat the title's text.
        if (CommonUtils.isEqual(title.getText(), subtitle.getText())) {
            subtitle.setVisibility(View.GONE);
        }

        // One thread per task, so all three run at once and the splash lasts about as long as the
        // slowest of them.
        ExecutorService taskExecutor = Executors.newFixedThreadPool(3);
        SplashTask preloadTask = new PreloadTask(getApplicationContext());
        preloadTask.listener = this;
        pendingTasks.add(preloadTask);
        SplashTask delayTask = new DelayTask();
        delayTask.listener = this;
        pendingTasks.add(delayTask);
        SplashTask nativeLibLoadTask = new NativeLibLoadTask();
        nativeLibLoadTask.listener = this;
        pendingTasks.add(nativeLibLoadTask);
        for (SplashTask task : pendingTasks) {
            task.executeOnExecutor(taskExecutor);
        }
        // Shutdown lets the submitted tasks finish but accepts no new ones.
        taskExecutor.shutdown();

        splashShown = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set by launchActivity when the tasks finished while the activity was not resumed.
        if (pendingLaunch) {
            navigateNext(true);
        }
    }

    @Override
    public void onTaskFinished(SplashTask task) {
        // The last task to finish triggers navigation, without skipDelay, so the launch waits
        // until the activity is resumed.
        this.pendingTasks.remove(task);
        if (this.pendingTasks.isEmpty()) {
            navigateNext(false);
        }
    }

    private void navigateNext(boolean skipDelay) {
        if (fromNotification) {
            launchActivity(NoticeActivity.class, skipDelay);
        } else if (isTaskRoot()) {
            launchActivity(LauncherActivity.class, skipDelay);
        } else {
            finish();
        }
    }

    private void launchActivity(Class<? extends BaseActivity> targetActivity, boolean skipDelay) {
        // Nothing is started once the activity is finishing or destroyed.
        if (isFinishing() || isDestroyed())
            return;

        if (skipDelay || isResumed()) {
            startActivity(new Intent(getApplicationContext(), targetActivity));
            finish();
        } else {
            // onStart picks this up and launches with skipDelay set.
            this.pendingLaunch = true;
        }
    }
}
