/*
 * Represents a transition the user can adjust. Apart from the no-effect entry, each instance
 * carries a Transition built from its definition, with the duration read from slideshow
 * preferences once, at construction.
 */
package com.pribelio.videoslideshow.musicvideomaker.libraries.a;

import android.net.Uri;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.EffectDefinition;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.prefs.SlideshowPrefs;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;

public final class ConfigurableEffect extends BaseEffect {
    public Transition parameters;
    public int sortOrder;
    public Uri thumbnail;

    private ConfigurableEffect(EffectDefinition effect, String caption, int sortOrder, Uri thumb) {
        super(effect, caption, 2000000);
        this.sortOrder = sortOrder;
        this.thumbnail = thumb;
        // isNoEffect reads caption, which the super constructor has already set. For the no-effect
        // entry parameters stays null, so callers must check it before use.
        if (isNoEffect()) {
            this.parameters = null;
        } else {
            this.parameters = new Transition(effect);
            this.parameters.durationUs = new SlideshowPrefs().getTransitionDuration();
        }
    }

    public final boolean isNoEffect() {
        // Matches on caption text against the NoEffect string, so any effect whose caption
        // resolves to that same text counts as no effect.
        return App.getResString(R.string.NoEffect).equals(this.caption);
    }

    public static ConfigurableEffect create(String type, String name, int captionRes, int sortOrder) {
        return new ConfigurableEffect(GlfxManager.getEffect(type, name), App.getResString(captionRes), sortOrder, Uri.parse("file:///android_asset/Effects/" + type + "/" + name + "/thumbnail.png"));
    }
}
