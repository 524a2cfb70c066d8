package com.torletro.util;

import android.os.Build;

import com.pribelio.videoslideshow.musicvideomaker.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;

/**
 * Known encode capabilities of device models, from the asset device_capabilities.json: an object
 * keyed by "manufacturer/model" whose values give the flags of Profile (a missing flag is unknown).
 */
public final class CapabilityConfig {
    private static final String ASSET = "device_capabilities.json";

    private CapabilityConfig() {
    }

    public static final class Profile {
        public Boolean supports720p;
        public Boolean supports1080p;
        public Boolean supports2160p;
        public Boolean supports2160To1080p;
        public Boolean supports1080p60fps;
        public Boolean pipVideo;
    }

    /** The asset cannot be read. */
    public static final class ConfigException extends RuntimeException {
        ConfigException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /** The profile of this device, or null when it has none. */
    public static Profile load() {
        JSONObject all;
        try (InputStream in = App.getContext().getAssets().open(ASSET)) {
            all = new JSONObject(IoUtil.readText(in));
        } catch (IOException | JSONException e) {
            throw new ConfigException("Cannot read " + ASSET, e);
        }
        JSONObject entry = all.optJSONObject(Build.MANUFACTURER + "/" + Build.MODEL);
        if (entry == null) {
            return null;
        }
        Profile profile = new Profile();
        profile.supports720p = flag(entry, "supports720p");
        profile.supports1080p = flag(entry, "supports1080p");
        profile.supports2160p = flag(entry, "supports2160p");
        profile.supports2160To1080p = flag(entry, "supports2160To1080p");
        profile.supports1080p60fps = flag(entry, "supports1080p60fps");
        profile.pipVideo = flag(entry, "pipVideo");
        return profile;
    }

    private static Boolean flag(JSONObject entry, String name) {
        return entry.has(name) ? entry.optBoolean(name) : null;
    }
}
