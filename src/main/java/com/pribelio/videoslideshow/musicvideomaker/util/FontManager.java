package com.pribelio.videoslideshow.musicvideomaker.util;

import android.graphics.Typeface;
import android.util.Log;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

import java.io.File;
import java.util.ArrayList;

/**
 * The fonts a title can use: the built-in default face and the catalogue FontInfo.FONTS, whose
 * files are downloaded from the server into the app's "fonts" folder as
 * {@code <fontFileName>.ttf}. A catalogue font is usable once its file is there.
 */
public final class FontManager {
    private static final String TAG = FontManager.class.getSimpleName();
    /**
     * fontPath of the default face, which has no file; ItemDeserializer reads it back as
     * Typeface.DEFAULT.
     */
    public static final String DEFAULT_PATH = "__DEFAULT__";
    private static final String KEY_BROWSED = "Is_Browsed_Sticker_";

    private static FontInfo defaultFont;

    private FontManager() {
    }

    /**
     * The default face: path DEFAULT_PATH and preview id 0, always ready.
     */
    public static synchronized FontInfo defaultFont() {
        if (defaultFont == null) {
            FontInfo info = new FontInfo();
            info.fontId = DEFAULT_PATH;
            info.fontFileName = DEFAULT_PATH;
            info.displayName = App.getResString(R.string.defaultString);
            info.fontPath = DEFAULT_PATH;
            info.previewResId = 0;
            info.typeface = Typeface.DEFAULT;
            info.isDownloaded = true;
            defaultFont = info;
        }
        return defaultFont;
    }

    /**
     * Where the font's file is kept once downloaded: the catalogue's fontPath.
     */
    private static File getFontFile(FontInfo info) {
        return new File(getFontDir(), info.fontFileName + ".ttf");
    }

    private static File getFontDir() {
        return new File(App.getContext().getFilesDir(), "fonts");
    }

    /**
     * Loads the face of a font whose file is at its fontPath (where a download of it is written).
     * Returns false, leaving the font unusable, when the file is missing or is no font.
     */
    public static boolean loadTypeface(FontInfo info) {
        File file = new File(info.fontPath);
        if (file.isFile()) {
            try {
                info.typeface = Typeface.createFromFile(file);
                info.isDownloaded = true;
                info.isNew = false;
                return true;
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot load font " + file, e);
            }
        }
        info.typeface = null;
        info.isDownloaded = false;
        return false;
    }

    /**
     * Reads the catalogue's state from storage once: each font's file path, its face when the
     * file is there, and its "new" badge. Runs on a background thread when the title panel is
     * first loaded; later calls return at once.
     */
    public static final class FontCache {
        private static boolean loaded = false;

        private FontCache() {
        }

        public static void load() {
            synchronized (FontInfo.FONTS) {
                if (loaded) {
                    return;
                }
                // A download writes into this folder.
                getFontDir().mkdirs();
                for (FontInfo info : FontInfo.FONTS) {
                    info.fontPath = getFontFile(info).getPath();
                    if (!loadTypeface(info)) {
                        info.isNew = !PrefsHelper.loadBoolean(KEY_BROWSED + info.fontId, App.getContext());
                    }
                }
                loaded = true;
            }
        }
    }

    /**
     * The list the style dialog offers: the default face first, then the catalogue in its order.
     */
    public static final class FontRegistry {
        private FontRegistry() {
        }

        public static ArrayList<FontInfo> getFonts() {
            FontCache.load();
            ArrayList<FontInfo> fonts = new ArrayList<FontInfo>();
            fonts.add(defaultFont());
            fonts.addAll(FontInfo.FONTS);
            return fonts;
        }

        /**
         * The font of this id (the id a font request names), null for an unknown id.
         */
        public static FontInfo getFont(String fontId) {
            for (FontInfo info : getFonts()) {
                if (info.fontId.equals(fontId)) {
                    return info;
                }
            }
            return null;
        }
    }
}
