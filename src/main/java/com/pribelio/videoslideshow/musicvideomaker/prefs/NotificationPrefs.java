/*
 * A SeenFlagStore subclass that adds only the notification key name as an instance constant.
 */
package com.pribelio.videoslideshow.musicvideomaker.prefs;

import com.torletro.util.SeenFlagStore;

public final class NotificationPrefs extends SeenFlagStore {

    private final String notificationKey = "KEY_NOTIFICATION_ON";
}
