package com.torletro.util.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions and routes the answer to the caller's PermissionCallback. The
 * Activity's onRequestPermissionsResult must hand its arguments to
 * {@link #onRequestPermissionsResult(Activity, int, String[], int[])} (BaseActivity does).
 * Used on the main thread only.
 */
public final class PermissionUtil {
    /**
     * Request codes handed out here, kept in the lower 16 bits that FragmentActivity allows and
     * clear of the codes pages use themselves (e.g. 3001, 3002).
     */
    private static final int FIRST_REQUEST_CODE = 0x7000;
    private static final int LAST_REQUEST_CODE = 0x7FFF;

    /**
     * Callbacks waiting for an answer, by request code.
     */
    private static final SparseArray<PermissionCallback> pendingCallbacks = new SparseArray<>();
    private static int nextRequestCode = FIRST_REQUEST_CODE;

    private PermissionUtil() {
    }

    /**
     * Calls onPermissionGranted at once when every permission of the type is already granted;
     * otherwise shows the system request for the missing ones, and the callback is answered when
     * the result comes back through onRequestPermissionsResult.
     */
    public static void requestPermission(Activity activity, PermissionCallback callback, PermissionType type) {
        List<String> missing = new ArrayList<>();
        for (String permission : type.permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionGranted();
            return;
        }
        int requestCode = nextRequestCode;
        nextRequestCode = requestCode == LAST_REQUEST_CODE ? FIRST_REQUEST_CODE : requestCode + 1;
        pendingCallbacks.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
    }

    /**
     * Delivers a permission result to the callback that asked with this request code; codes not
     * handed out here are ignored. An empty result (the request was interrupted) counts as a
     * denial that may be asked again.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = pendingCallbacks.get(requestCode);
        if (callback == null) {
            return;
        }
        pendingCallbacks.remove(requestCode);

        boolean granted = grantResults.length > 0;
        boolean neverAskAgain = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                // After a refusal the rationale is no longer wanted only when "Don't ask again" is
                // set (or a policy forbids the permission).
                if (i < permissions.length && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i])) {
                    neverAskAgain = true;
                }
            }
        }
        if (granted) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied(neverAskAgain);
        }
    }
}
