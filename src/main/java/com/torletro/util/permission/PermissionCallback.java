package com.torletro.util.permission;

/**
 * The answer to a PermissionUtil.requestPermission call: exactly one of the two methods is called,
 * on the main thread.
 */
public abstract class PermissionCallback {
    /**
     * Every permission of the type is granted (at once when it already was).
     */
    public abstract void onPermissionGranted();

    /**
     * At least one permission was refused. neverAskAgain is true when the system will no longer
     * show the request for a refused permission ("Don't ask again"), so it can only be granted on
     * the app's settings page.
     */
    public abstract void onPermissionDenied(boolean neverAskAgain);
}
