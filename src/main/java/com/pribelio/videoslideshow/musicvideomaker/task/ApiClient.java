package com.pribelio.videoslideshow.musicvideomaker.task;

import android.content.pm.ApplicationInfo;
import android.net.http.AndroidHttpClient;
import android.os.Build;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.BaseTask;
import com.pribelio.videoslideshow.musicvideomaker.api.ConfigTask;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusResponse;
import com.pribelio.videoslideshow.musicvideomaker.api.NoticeStatusTask;
import com.pribelio.videoslideshow.musicvideomaker.util.NetworkUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.NewBadgeTracker;
import com.pribelio.videoslideshow.musicvideomaker.util.PrefsHelper;

import java.io.IOException;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The client of the app's server: runs the api tasks one at a time off the main thread, gives
 * them the server's URLs and common parameters, and keeps the notice badge of the session.
 * <p>
 * The server's address is a setting (KEY_SERVER_URL in PrefsHelper's preferences). The config
 * request goes to that address; the domains it answers replace the address's host in every other
 * request, the testbed domain when staging. Until a config request to the current address has
 * succeeded, each request that needs a domain runs one first, and uses the address itself if it
 * fails.
 */
public final class ApiClient {
    private static final String TAG = ApiClient.class.getSimpleName();

    public static final String KEY_SERVER_URL = "ApiClient.ServerUrl";
    public static final String DEFAULT_SERVER_URL = "https://api.example";

    /**
     * The "status" of every reply, upper-cased.
     */
    public enum ApiStatus {
        OK, ERROR
    }

    public interface SessionListener {
        void updateNoticeIcon();
    }

    /**
     * The form of the notice list's start date ("sdate"). Used only on the api thread.
     */
    public static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    private static ApiClient instance = null;
    private static ApiClient downloadClient = null;
    private static String productionDomain = null;
    private static String testbedDomain = null;
    /**
     * The server address the domains were answered by.
     */
    private static String domainsServer = null;
    /**
     * Held while a config request runs, so that the requests behind it wait for its domains.
     */
    private static final Object configLock = new Object();

    public final AndroidHttpClient httpClient = AndroidHttpClient.newInstance("ApiClientAgent");
    public final NewBadgeTracker badgeTracker;
    private final Executor executor;
    private final List<SessionListener> listeners = new ArrayList<>();

    private ApiClient(final boolean downloads) {
        badgeTracker = new NewBadgeTracker(this);
        executor = new Executor() {
            @Override
            public void execute(Runnable runnable) {
                if (downloads) {
                    NetworkUtils.submitIo(runnable);
                } else {
                    NetworkUtils.submitWork(runnable);
                }
            }
        };
    }

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient(false);
        }
        return instance;
    }

    /**
     * A client of its own for file downloads, so that a download does not hold up the requests.
     */
    public static synchronized ApiClient getDownloadClient() {
        if (downloadClient == null) {
            downloadClient = new ApiClient(true);
        }
        return downloadClient;
    }

    /**
     * Runs the task after those submitted before it. A task that throws reports an ApiError
     * holding the exception through its onFailure, on the main thread.
     */
    public void submit(final BaseTask task) {
        new BackgroundTask(task, new BackgroundTask.Callback() {
            @Override
            public void onResult(Void result) {
            }

            @Override
            public void onError(Exception error) {
                task.onFailure(new ApiError(null, error));
            }

            @Override
            public void onCancel(Void result) {
            }
        }).executeOnExecutor(executor);
    }

    public void addListener(SessionListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removeListener(SessionListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Tells the session listeners on the main thread.
     */
    public void onBadgeCountChanged() {
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<SessionListener> current;
                synchronized (listeners) {
                    current = new ArrayList<>(listeners);
                }
                for (SessionListener listener : current) {
                    listener.updateNoticeIcon();
                }
            }
        });
    }

    /**
     * Asks the server for its notice status. The largest notice id is kept as the server's; when it
     * is above the largest one seen on the notice page, the notice item is flagged new, the badge
     * counts the ids in between and the listeners are told.
     */
    public void refresh() {
        submit(new NoticeStatusTask(App.getContext(), this, new NoticeStatusTask.NoticeStatusCallback() {
            @Override
            public void onResult(NoticeStatusResponse response) {
                if (response.noticeStatus == null) {
                    return;
                }
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        long maxId = response.noticeStatus.maxId;
                        NewBadgeTracker.NoticeKind kind = NewBadgeTracker.NoticeKind.Notice;
                        badgeTracker.serverMaxTids.put(kind, maxId);
                        PrefsHelper.saveLong(NewBadgeTracker.getServerMaxTidKey(kind), maxId, App.getContext());
                        long seen = badgeTracker.seenMaxTids.get(NewBadgeTracker.NoticeViewKind.NoticeView);
                        if (maxId > seen) {
                            NewBadgeTracker.NoticeItemKind itemKind = NewBadgeTracker.NoticeItemKind.NoticeItem;
                            badgeTracker.isNewByItem.put(itemKind, true);
                            PrefsHelper.saveBoolean(NewBadgeTracker.getIsNewKey(itemKind), true, App.getContext());
                            badgeTracker.setBadgeCount(kind, maxId - seen);
                        }
                    }
                });
            }

            @Override
            public void onError(ApiError error) {
                ErrorLog.warn(TAG, "notice status: " + error);
            }

            @Override
            public void onCancel(Void result) {
            }
        }));
    }

    /**
     * The text shown for a failed request; a null exception is a reply the server refused.
     */
    public static String getErrorMessage(Exception exception) {
        if (!App.isNetworkAvailable()) {
            return App.getResString(R.string.network_not_available);
        }
        if (exception instanceof IOException) {
            return App.getResString(R.string.network_connect_to_server_fail);
        }
        return App.getResString(R.string.more_error);
    }

    public static String getServerUrl() {
        return PrefsHelper.loadString(KEY_SERVER_URL, DEFAULT_SERVER_URL, App.getContext());
    }

    public static String getConfigUrl() {
        return getServerUrl() + "/api/config";
    }

    public static String getNoticeStatusUrl() {
        return getApiUrl("/api/notice/status");
    }

    public static String getNoticeListUrl() {
        return getApiUrl("/api/notice/list");
    }

    public static String getItemListUrl() {
        return getApiUrl("/api/item/list");
    }

    public static String getMkIdsUrl() {
        return getApiUrl("/api/item/mkids");
    }

    public static String getFontListUrl() {
        return getApiUrl("/api/font/list");
    }

    /**
     * Runs the config request on the calling thread when the domains are not the current
     * server's.
     */
    private static String getApiUrl(String path) {
        String server = getServerUrl();
        synchronized (configLock) {
            if (getDomain(server) == null) {
                new ConfigTask(App.getContext(), getInstance(), new ConfigTask.ConfigCallback() {
                    @Override
                    public void onResult(Object result) {
                    }

                    @Override
                    public void onError(Object error) {
                        ErrorLog.warn(TAG, "config: " + error);
                    }

                    @Override
                    public void onCancel(Object result) {
                    }
                }).run();
            }
        }
        String domain = getDomain(server);
        URI uri = URI.create(server);
        return uri.getScheme() + "://" + (domain != null ? domain : uri.getRawAuthority()) + path;
    }

    /**
     * Sent with every request but the download of a file.
     */
    public static void addCommonParams(List<NameValuePair> params) {
        params.add(new BasicNameValuePair("platform", "Android"));
        params.add(new BasicNameValuePair("osversion", Build.VERSION.RELEASE));
        params.add(new BasicNameValuePair("model", Build.MODEL));
        params.add(new BasicNameValuePair("appversion", "2.6.1"));
    }

    /**
     * Replies are kept (notice status and list) except in a debug build, which sees every change
     * on the server at once.
     */
    public static boolean isCacheEnabled() {
        return !isDebugEnabled();
    }

    /**
     * A debuggable build.
     */
    public static boolean isDebugEnabled() {
        return (App.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A debug build talks to the testbed servers.
     */
    public static boolean isStaging() {
        return isDebugEnabled();
    }

    /**
     * The domain to use for that server, null when it gave none.
     */
    private static synchronized String getDomain(String server) {
        return server.equals(domainsServer) ? (isStaging() ? testbedDomain : productionDomain) : null;
    }

    public static synchronized void setDomains(String production, String testbed) {
        productionDomain = production;
        testbedDomain = testbed;
        domainsServer = getServerUrl();
    }
}
