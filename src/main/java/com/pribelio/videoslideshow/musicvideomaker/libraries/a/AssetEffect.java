/*
 * Wraps an effect stored as an app asset for a list: create looks up the definition by type and
 * name, takes the caption from a string resource and passes a fixed duration to BaseEffect.
 */
package com.pribelio.videoslideshow.musicvideomaker.libraries.a;

import android.net.Uri;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.param.EffectDefinition;
import com.pribelio.videoslideshow.musicvideomaker.App;

public final class AssetEffect extends BaseEffect {
    public int sortOrder;
    public Uri thumbnail;

    private AssetEffect(EffectDefinition effect, String caption, int sortOrder, Uri thumb) {
        super(effect, caption, 5000000);
        this.sortOrder = sortOrder;
        this.thumbnail = thumb;
    }

    public static AssetEffect create(String type, String name, int captionRes, int sortOrder) {
        return new AssetEffect(GlfxManager.getEffect(type, name), App.getResString(captionRes), sortOrder, Uri.parse("file:///android_asset/Effects/" + type + "/" + name + "/thumbnail.png"));
    }
}
