/*
 * Each constant describes one help dialog: its layout, a tracking name used as the key of its
 * show-tip flag and, for five of them, a video link opened by a watch button. show() reads that
 * flag, which defaults to true, and displays a HelpDialog built from the constant. The dialog's
 * checkbox writes its checked state back as the flag, and resetAll sets every flag true again.
 * Flags are read and written through HelpPreferences instances over SeenFlagStore, created for
 * each use.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.torletro.util.SeenFlagStore;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

public enum HelpScreen {
    TRIM(R.layout.help_trim, "ScreenHelpTrim", "https://youtu.be/WcK4qwQrMrM"),
    SPEED(R.layout.help_speed, "ScreenHelpSpeed", "https://youtu.be/NcoBuo-sTBc"),
    REPEAT(R.layout.help_repeat, "ScreenHelpRepeat", "https://youtu.be/VCX8znrrT4w"),
    REVERSE(R.layout.help_reverse, "ScreenHelpReverse", "https://youtu.be/AcvC2iyA270"),
    TITLE(R.layout.help_title, "ScreenHelpTitle", "https://youtu.be/BahV2KXgXuA"),
    TRIM_PHOTO(R.layout.help_trim_photo, "ScreenHelpTrimPhoto"),
    PAN_AND_ZOOM(R.layout.help_ken_burns, "ScreenHelpPanAndZoom");

    final String trackingName;
    private final int layoutRes;
    private final int mainViewId;
    private final int tipViewId;
    private final int watchViewId;
    public final String url;

    // Screens without a video have no watch button.
    private HelpScreen(final int layout, final String tracking) {
        // A watch id of -1 makes findViewById return null in the dialog, so no watch listener is
        // attached.
        this(layout, -1, tracking, "");
    }

    private HelpScreen(final int layout, final String tracking, final String mediaURL) {
        this(layout, R.id.help_watch, tracking, mediaURL);
    }

    private HelpScreen(final int layout, final int watch, final String tracking, final String mediaURL) {
        layoutRes = layout;
        // Main and tip views use the same ids in every help layout; only the layout and watch id
        // differ between screens.
        mainViewId = R.id.help_main;
        tipViewId = R.id.help_show_tip;
        watchViewId = watch;
        trackingName = tracking;
        url = mediaURL;
    }

    /**
     * Shows the screen unless its show-tip flag was turned off. Returns whether it was shown.
     */
    public boolean show(final Context context) {
        // A flag that was never stored reads as true, so each screen shows until its checkbox
        // stores false.
        if (!new HelpPreferences().getBoolean(trackingName, true)) {
            return false;
        }
        new HelpDialog(context, this).show();
        return true;
    }

    // Turns the show-tip flag back on for every help screen.
    public static void resetAll() {
        for (final HelpScreen screen : values()) {
            // HelpPreferences is an inner class, so creating one needs an enclosing constant even
            // though the key is passed explicitly.
            screen.new HelpPreferences().putBoolean(screen.trackingName, true);
        }
    }

    private final class HelpDialog extends Dialog {

        private final HelpScreen screen;

        HelpDialog(final Context context, final HelpScreen helpScreen) {
            // Content is set in the constructor, so the views exist when onCreate looks them up.
            super(context, R.style.HelpDialogStyle);
            screen = helpScreen;
            setContentView(screen.layoutRes);
        }

        @Override
        protected final void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Stretches the dialog to fill the screen, only when a window exists.
            if (getWindow() != null) {
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            // Tapping the main view closes the dialog.
            findViewById(screen.mainViewId).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    dismiss();
                }
            });
            ((CheckBox) findViewById(screen.tipViewId)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // The checked state is stored directly as the show flag, so unchecking makes
                    // later show() calls return false.
                    new HelpPreferences().putBoolean(screen.trackingName, isChecked);
                }
            });
            // Screens built by the two-argument constructor have watch id -1, which yields null
            // here.
            final View watchView = findViewById(screen.watchViewId);
            if (watchView != null) {
                watchView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View view) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HelpScreen.this.url));
                        // Opens the link with whatever handles ACTION_VIEW; any exception, such as
                        // having no handler, falls back to a message that shows the link.
                        try {
                            getContext().startActivity(intent);
                        } catch (final Exception ignored) {
                            App.showMessage(R.string.cannot_open_link_check_browser, HelpScreen.this.url);
                        }
                    }
                });
            }
        }
    }

    /**
     * Forwards to SeenFlagStore without declaring fields; the code above creates a fresh one for
     * each read or write.
     */
    private final class HelpPreferences extends SeenFlagStore {
        @Override
        public final boolean getBoolean(final String key, final boolean defaultValue) {
            return super.getBoolean(key, defaultValue);
        }

        @Override
        public final void putBoolean(final String key, final boolean value) {
            super.putBoolean(key, value);
        }
    }
}
