/*
 * Keeps a count for each ad ID, stored as a JSON string in shared preferences, and draws the
 * counts as sorted key/value rows in a debug container. incrementAdIdCount reads the stored JSON,
 * bumps one key and writes it back. showDebugLayout (only when ApiClient reports debug on) and
 * refreshDebugLayout both rebuild the rows through renderDebugLayout, which reloads the map on
 * every call so it shows the latest counts.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.task.ApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DebugLayoutUtils
{
    private static final String TAG;

    static {
        TAG = DebugLayoutUtils.class.getSimpleName();
    }

    /**
     * A stored string that does not parse as JSON yields an empty map, so the debug list then
     * shows no rows instead of failing.
     */
    private static JSONObject loadAdIdCountMap() {
        final String string = PrefsHelper.loadString("DebugLayoutUtils.AdIdList", new JSONObject().toString(), App.getContext());
        try {
            return new JSONObject(string);
        }
        catch (JSONException ex) {
            Log.e(DebugLayoutUtils.TAG, "getAdIdRequestCountMap error: " + ex.toString());
            return new JSONObject();
        }
    }

    public static void incrementAdIdCount(final String str) {
        // Null or empty ids are ignored, so no blank key enters the map.
        if (TextUtils.isEmpty((CharSequence)str)) {
            return;
        }
        final String string = PrefsHelper.loadString("DebugLayoutUtils.AdIdList", new JSONObject().toString(), App.getContext());
        try {
            final JSONObject jsonObject = new JSONObject(string);
            // A key seen for the first time starts at 1; a stored {"a":2} becomes {"a":3} after
            // incrementAdIdCount("a").
            if (!jsonObject.has(str)) {
                jsonObject.put(str, 1);
            } else {
                jsonObject.put(str, jsonObject.getInt(str) + 1);
            }
            final String json = jsonObject.toString();
            final Context context = App.getContext();
            // The write is skipped when App.getContext() returns null, so that increment is lost
            // but is still logged below.
            if (json != null && context != null) {
                // Mode 0 is Context.MODE_PRIVATE; apply() commits in the background without
                // blocking the caller.
                context.getSharedPreferences("ACD_ANDROID_SETTING", 0).edit()
                        .putString("DebugLayoutUtils.AdIdList", json).apply();
            }
            Log.d(DebugLayoutUtils.TAG, str + " increment, now count = " + jsonObject.getInt(str));
        }
        catch (JSONException ex) {
            // Unparseable stored JSON, or a value under this key that can't be read as an int,
            // leaves the stored count unchanged.
            Log.e(DebugLayoutUtils.TAG, str + " increment error: " + ex.toString());
        }
    }

    private static void renderDebugLayout(final Activity activity, final ViewGroup viewGroup) {
        final JSONObject counts = loadAdIdCountMap();
        final Iterator keys = counts.keys();
        final List list = new ArrayList<String>();
        while (keys.hasNext()) {
            list.add(keys.next());
        }
        // Natural String order puts rows alphabetically, uppercase before lowercase, not in
        // insertion order.
        Collections.sort((List<Comparable>)list);
        try {
            // Clearing first makes each call rebuild the list, so repeated refreshes never
            // duplicate rows.
            viewGroup.removeAllViews();
            for (final String text : (List<String>)list) {
                final String string = String.valueOf(counts.getInt(text));
                // With a null parent the row root's XML layout params are not applied; addView
                // then gives it the container's defaults.
                final View inflate = LayoutInflater.from((Context)activity).inflate(R.layout.debug_layout_item, (ViewGroup)null);
                ((TextView)inflate.findViewById(R.id.key)).setText((CharSequence)text);
                ((TextView)inflate.findViewById(R.id.value)).setText((CharSequence)string);
                viewGroup.addView(inflate);
            }
        }
        catch (Exception ex) {
            // A failure partway through, such as a missing view id, stops drawing and keeps the
            // rows added so far.
            Log.e(DebugLayoutUtils.TAG, "renderDebugLayout error: " + ex.toString());
        }
    }

    public static void showDebugLayout(final Activity activity, final ViewGroup debugLayoutContainer) {
        // With debug off, the container's visibility and children are left as they are.
        if (ApiClient.isDebugEnabled()) {
            debugLayoutContainer.setVisibility(View.VISIBLE);
            renderDebugLayout(activity, debugLayoutContainer);
        }
    }

    /**
     * Redraws with no debug check and no visibility change, so it fits a container already made
     * visible.
     */
    public static void refreshDebugLayout(final Activity activity, final ViewGroup viewGroup) {
        renderDebugLayout(activity, viewGroup);
    }
}
