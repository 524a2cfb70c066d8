package com.pribelio.videoslideshow.musicvideomaker;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.torletro.cesar.glfx.GlfxManager;

/**
 * The application: holds the process-wide context and the main-thread handler, and gives the
 * static helpers that pages, panels and worker threads call without an Activity at hand.
 */
public class App extends Application {
    private static final String TAG = App.class.getSimpleName();

    private static App instance;
    private static Handler mainHandler;

    @Override
    public void onCreate() {
        // Set first: static initialisers of other classes call getContext() when they load.
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        super.onCreate();
        GlfxManager.init(this);
    }

    public static Context getContext() {
        return instance;
    }

    public static Resources getAppResources() {
        return instance.getResources();
    }

    public static String getResString(int resId) {
        return instance.getString(resId);
    }

    public static String getResString(int resId, Object... formatArgs) {
        return instance.getString(resId, formatArgs);
    }

    public static LayoutInflater getLayoutInflater() {
        return LayoutInflater.from(instance);
    }

    /**
     * A short toast; callable from any thread.
     */
    public static void showToast(int resId) {
        showToast(getResString(resId));
    }

    public static void showToast(int resId, Object... formatArgs) {
        showToast(getResString(resId, formatArgs));
    }

    public static void showToast(final String text) {
        showText(text, Toast.LENGTH_SHORT);
    }

    /**
     * A message for the user with no page to show it on: a long toast, callable from any thread.
     */
    public static void showMessage(int resId) {
        showMessage(getResString(resId));
    }

    public static void showMessage(int resId, Object... formatArgs) {
        showMessage(getResString(resId, formatArgs));
    }

    public static void showMessage(String text) {
        showText(text, Toast.LENGTH_LONG);
    }

    /**
     * Logged always; shown only in a debuggable build.
     */
    public static void showDebugMessage(String text) {
        Log.d(TAG, text);
        if ((instance.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            showToast(text);
        }
    }

    private static void showText(final String text, final int duration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(instance, text, duration).show();
            }
        });
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Runs at once when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Queues the task behind what the main thread has already been given, even from the main thread.
     */
    public static void runTask(Runnable task) {
        mainHandler.post(task);
    }

    public static boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Premium is the bought upgrade.
     */
    public static boolean isPremium() {
        return BillingManager.isUpgradeFlagSet();
    }

    /**
     * Ads load only for users who have not bought the upgrade.
     */
    public static boolean isAdLoadEnabled() {
        return !isPremium();
    }
}
