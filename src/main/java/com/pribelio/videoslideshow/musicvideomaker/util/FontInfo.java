/*
 * Describes one selectable text font: file name, id, shown name, preview drawable, download URL,
 * local path, and its download and loading state. FONTS holds the built-in entries and
 * NAME_ALIASES maps font names, including several variant spellings, to the name shown to the
 * user. Both are filled once by the static block when the class is first used. The public fields
 * are plain mutable state that other code changes in place while a font is downloaded and loaded.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.graphics.Typeface;
import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.api.FontRequestTask;
import com.pribelio.videoslideshow.musicvideomaker.download.FileDownloadTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class FontInfo
{
    /**
     * Filled by the static block below in the order written there; each built-in uses the same
     * string for fontFileName and fontId.
     */
    public static final ArrayList<FontInfo> FONTS;
    /**
     * Key is a font name, value the name to show; several keys lead to one value, such as
     * "SpecialElite" and "Special Elite". Values don't always equal the FONTS displayName: "Clip"
     * maps to "Clip" while its FONTS entry shows "Amsterdrum Clip". Lookups are case-sensitive, so
     * "georgia" gives "Georgia" but "Georgia" is not a key.
     */
    public static final Map<String, String> NAME_ALIASES;
    /**
     * Text shown to the user; empty for an entry made with the public constructor until something
     * sets it.
     */
    public String displayName;
    /**
     * For built-ins this equals fontId.
     */
    public String fontFileName;
    /**
     * Every built-in fontId is also a key in NAME_ALIASES, so looking one up always finds a name.
     */
    public String fontId;
    public String fontPath;
    /**
     * Drawable resource for the preview image; R.drawable.font_default unless set.
     */
    public int previewResId;
    /**
     * Download address; empty from the public constructor and null for built-ins.
     */
    public String fontUrl;
    /**
     * Both constructors start this at false and nothing in this class sets it to true.
     */
    public boolean isDownloaded;
    /**
     * The loaded face, null until the font's file is on disk (FontManager loads it).
     */
    public Typeface typeface;
    /**
     * The font list request of a running download, null when none runs.
     */
    public FontRequestTask renderer;
    /**
     * The file download of a running download, with its progress; null when none runs.
     */
    public FileDownloadTask extra;
    /**
     * Shows the "new" badge until the font is first tapped in the style dialog.
     */
    public boolean isNew;
    /**
     * The style dialog's latest list row for this font.
     */
    public View previewView;
    /**
     * Set once a download of the font has been asked for.
     */
    public boolean ready;

    /**
     * Creates a blank entry with every string empty rather than null and the default preview
     * drawable. By Java field defaults, typeface, renderer, extra and previewView are null, and
     * isNew and ready are false.
     */
    public FontInfo() {
        super();
        this.fontFileName = "";
        this.fontId = "";
        this.fontPath = "";
        this.fontUrl = "";
        this.displayName = "";
        this.previewResId = R.drawable.font_default;
        this.isDownloaded = false;
    }

    /**
     * Used only for the built-in entries. fontUrl stays null, and fontPath until
     * FontManager.FontCache.load gives it the font's file, so code reading a FontInfo has to
     * accept both null and empty strings for them.
     */
    private FontInfo(final String fontFileName, final String fontId, final String displayName, final int previewResId) {
        super();
        this.fontFileName = fontFileName;
        this.fontId = fontId;
        this.fontUrl = null;
        this.fontPath = null;
        this.displayName = displayName;
        this.previewResId = previewResId;
        this.isDownloaded = false;
    }

    static {
        (FONTS = new ArrayList<FontInfo>()).add(new FontInfo("AerojonesNF", "AerojonesNF", "AerojonesNF", R.drawable.font_35));
        FONTS.add(new FontInfo("AlphaMacAOE", "AlphaMacAOE", "AlphaMack AOE", R.drawable.font_19));
        FONTS.add(new FontInfo("Amsterdrum_Grotesk", "Amsterdrum_Grotesk", "Amsterdrum Grotesk", R.drawable.font_36));
        FONTS.add(new FontInfo("barbaro", "barbaro", "barbaro", R.drawable.font_43));
        FONTS.add(new FontInfo("BeautySchoolDropout", "BeautySchoolDropout", "BeautySchoolDropout", R.drawable.font_44));
        FONTS.add(new FontInfo("blowbrush", "blowbrush", "BlowBrush", R.drawable.font_45));
        FONTS.add(new FontInfo("ChainsawGeometric", "ChainsawGeometric", "Chainsaw Geometric", R.drawable.font_46));
        FONTS.add(new FontInfo("Chava-Regular", "Chava-Regular", "Chava", R.drawable.font_47));
        FONTS.add(new FontInfo("Children", "Children", "Children", R.drawable.font_37));
        FONTS.add(new FontInfo("Clip", "Clip", "Amsterdrum Clip", R.drawable.font_38));
        FONTS.add(new FontInfo("CREAMPUF4", "CREAMPUF4", "Creampuff", R.drawable.font_39));
        FONTS.add(new FontInfo("Curely-FreeTypeface", "Curely-FreeTypeface", "Curely", R.drawable.font_48));
        FONTS.add(new FontInfo("DymaxionScript", "DymaxionScript", "DymaxionScript", R.drawable.font_49));
        FONTS.add(new FontInfo("EdselFont", "EdselFont", "EdselFont", R.drawable.font_50));
        FONTS.add(new FontInfo("Fredericka the Great", "Fredericka the Great", "Fredericka the Great", R.drawable.font_5));
        FONTS.add(new FontInfo("Frijole", "Frijole", "Frijole", R.drawable.font_6));
        FONTS.add(new FontInfo("georgia", "georgia", "Georgia", R.drawable.font_20));
        FONTS.add(new FontInfo("GrandPrixSpectacular", "GrandPrixSpectacular", "Grand Prix", R.drawable.font_51));
        FONTS.add(new FontInfo("Grasshopper", "Grasshopper", "Grasshopper", R.drawable.font_40));
        FONTS.add(new FontInfo("Heffer", "Heffer", "Heffer", R.drawable.font_9));
        FONTS.add(new FontInfo("hetilica", "hetilica", "hetilica", R.drawable.font_41));
        FONTS.add(new FontInfo("Kenney_Space", "Kenney_Space", "Kenney Space", R.drawable.font_42));
        FONTS.add(new FontInfo("impact", "impact", "Impact", R.drawable.font_21));
        FONTS.add(new FontInfo("LaffRiotNF", "LaffRiotNF", "LaffRiotNF", R.drawable.font_52));
        FONTS.add(new FontInfo("Love Ya Like A Sister", "Love Ya Like A Sister", "Love Ya Like A Sister", R.drawable.font_7));
        FONTS.add(new FontInfo("Marck Script", "Marck Script", "Marck Script", R.drawable.font_4));
        FONTS.add(new FontInfo("Mesquito", "Mesquito", "Mesquito", R.drawable.font_10));
        FONTS.add(new FontInfo("Mom-Outline", "Mom-Outline", "Mom", R.drawable.font_53));
        FONTS.add(new FontInfo("Montmartre", "Montmartre", "Montmartre", R.drawable.font_22));
        FONTS.add(new FontInfo("papercute", "papercute", "PaperCute", R.drawable.font_23));
        FONTS.add(new FontInfo("ParisBlack", "ParisBlack", "Paris", R.drawable.font_24));
        FONTS.add(new FontInfo("Playbill", "Playbill", "Playbill", R.drawable.font_11));
        FONTS.add(new FontInfo("Rufscript", "Rufscript", "Rufscript", R.drawable.font_17));
        FONTS.add(new FontInfo("Sacramento", "Sacramento", "Sacramento", R.drawable.font_2));
        FONTS.add(new FontInfo("Slackey", "Slackey", "Slackey", R.drawable.font_8));
        FONTS.add(new FontInfo("Special Elite", "Special Elite", "Special Elite", R.drawable.font_3));
        FONTS.add(new FontInfo("verdana_regular", "verdana_regular", "Verdana", R.drawable.font_18));
        FONTS.add(new FontInfo("Walter Turncoat", "Walter Turncoat", "Walter Turncoat", R.drawable.font_1));
        // From here on the display names are written as Unicode escapes while the ids stay plain
        // ASCII; the same escapes appear as NAME_ALIASES values for these ids.
        FONTS.add(new FontInfo("POP08", "POP08", "\u96c5\u574a POP08", R.drawable.font_25));
        FONTS.add(new FontInfo("Datc5", "Datc5", "\u66f8\u6cd5\u5bb6\u884c\u66f8\u9ad4", R.drawable.font_26));
        FONTS.add(new FontInfo("Datx2", "Datx2", "\u66f8\u6cd5\u5bb6\u6de1\u53e4\u5370", R.drawable.font_27));
        FONTS.add(new FontInfo("Daty7", "Daty7", "\u66f8\u6cd5\u5bb6\u7c97\u5713\u9ad4", R.drawable.font_28));
        FONTS.add(new FontInfo("Datz5", "Datz5", "\u66f8\u6cd5\u5bb6\u7d9c\u85dd\u9ad4", R.drawable.font_29));
        FONTS.add(new FontInfo("Dash7", "Dash7", "\u66f8\u6cd5\u5bb6\u7c21\u7c97\u9ed1\u9ad4", R.drawable.font_30));
        FONTS.add(new FontInfo("Dask5", "Dask5", "\u66f8\u6cd5\u5bb6\u7c21\u4e2d\u6977\u9ad4", R.drawable.font_31));
        FONTS.add(new FontInfo("Dast5", "Dast5", "\u66f8\u6cd5\u5bb6\u7c21\u8349\u6977\u9ad4", R.drawable.font_32));
        FONTS.add(new FontInfo("Dasw5", "Dasw5", "\u66f8\u6cd5\u5bb6\u7c21\u9b4f\u7891", R.drawable.font_33));
        FONTS.add(new FontInfo("Dasy5", "Dasy5", "\u66f8\u6cd5\u5bb6\u7c21\u4e2d\u5713\u9ad4", R.drawable.font_34));
        (NAME_ALIASES = new HashMap<String, String>()).put("Walter Turncoat", "Walter Turncoat");
        FontInfo.NAME_ALIASES.put("Sacramento", "Sacramento");
        FontInfo.NAME_ALIASES.put("Special Elite", "Special Elite");
        FontInfo.NAME_ALIASES.put("Marck Script", "Marck Script");
        FontInfo.NAME_ALIASES.put("Fredericka the Great", "Fredericka the Great");
        FontInfo.NAME_ALIASES.put("Frijole", "Frijole");
        FontInfo.NAME_ALIASES.put("Love Ya Like A Sister", "Love Ya Like A Sister");
        FontInfo.NAME_ALIASES.put("POP08", "\u96c5\u574a POP08");
        FontInfo.NAME_ALIASES.put("Datc5", "\u66f8\u6cd5\u5bb6\u884c\u66f8\u9ad4");
        FontInfo.NAME_ALIASES.put("Datx2", "\u66f8\u6cd5\u5bb6\u6de1\u53e4\u5370");
        FontInfo.NAME_ALIASES.put("Daty7", "\u66f8\u6cd5\u5bb6\u7c97\u5713\u9ad4");
        FontInfo.NAME_ALIASES.put("Datz5", "\u66f8\u6cd5\u5bb6\u7d9c\u85dd\u9ad4");
        FontInfo.NAME_ALIASES.put("Dash7", "\u66f8\u6cd5\u5bb6\u7c21\u7c97\u9ed1\u9ad4");
        FontInfo.NAME_ALIASES.put("Dask5", "\u66f8\u6cd5\u5bb6\u7c21\u4e2d\u6977\u9ad4");
        FontInfo.NAME_ALIASES.put("Dast5", "\u66f8\u6cd5\u5bb6\u7c21\u8349\u6977\u9ad4");
        FontInfo.NAME_ALIASES.put("Dasw5", "\u66f8\u6cd5\u5bb6\u7c21\u9b4f\u7891");
        FontInfo.NAME_ALIASES.put("Dasy5", "\u66f8\u6cd5\u5bb6\u7c21\u4e2d\u5713\u9ad4");
        // Some keys here have no FONTS entry, such as "FrederickatheGreat-Regular",
        // "Frijole-Regular", "Sacramento-Regular", "SpecialElite" and "WalterTurncoat"; they
        // resolve to the same shown name as the built-in they resemble.
        FontInfo.NAME_ALIASES.put("FrederickatheGreat-Regular", "Fredericka the Great");
        FontInfo.NAME_ALIASES.put("Heffer", "Heffer");
        FontInfo.NAME_ALIASES.put("Mesquito", "Mesquito");
        FontInfo.NAME_ALIASES.put("Playbill", "Playbill");
        FontInfo.NAME_ALIASES.put("Rufscript", "Rufscript");
        FontInfo.NAME_ALIASES.put("verdana_regular", "Verdana");
        FontInfo.NAME_ALIASES.put("AlphaMacAOE", "AlphaMack AOE");
        FontInfo.NAME_ALIASES.put("Frijole-Regular", "Frijole");
        FontInfo.NAME_ALIASES.put("georgia", "Georgia");
        FontInfo.NAME_ALIASES.put("impact", "Impact");
        FontInfo.NAME_ALIASES.put("Montmartre", "Montmartre");
        FontInfo.NAME_ALIASES.put("papercute", "PaperCute");
        FontInfo.NAME_ALIASES.put("ParisBlack", "Paris");
        FontInfo.NAME_ALIASES.put("Sacramento-Regular", "Sacramento");
        FontInfo.NAME_ALIASES.put("Slackey", "Slackey");
        FontInfo.NAME_ALIASES.put("SpecialElite", "Special Elite");
        FontInfo.NAME_ALIASES.put("WalterTurncoat", "Walter Turncoat");
        FontInfo.NAME_ALIASES.put("AerojonesNF", "AerojonesNF");
        FontInfo.NAME_ALIASES.put("Amsterdrum_Grotesk", "Amsterdrum Grotesk");
        // This value is capitalised while the FONTS entry's displayName is lowercase "barbaro", so
        // the two sources give different text for this font.
        FontInfo.NAME_ALIASES.put("barbaro", "Barbaro");
        FontInfo.NAME_ALIASES.put("Children", "Children");
        FontInfo.NAME_ALIASES.put("Clip", "Clip");
        FontInfo.NAME_ALIASES.put("CREAMPUF4", "Creampuff");
        FontInfo.NAME_ALIASES.put("Grasshopper", "Grasshopper");
        FontInfo.NAME_ALIASES.put("hetilica", "hetilica");
        FontInfo.NAME_ALIASES.put("Kenney_Space", "Kenney Space");
        FontInfo.NAME_ALIASES.put("BeautySchoolDropout", "BeautySchoolDropout");
        FontInfo.NAME_ALIASES.put("blowbrush", "BlowBrush");
        FontInfo.NAME_ALIASES.put("ChainsawGeometric", "Chainsaw Geometric");
        FontInfo.NAME_ALIASES.put("Chava-Regular", "Chava");
        FontInfo.NAME_ALIASES.put("Curely-FreeTypeface", "Curely");
        FontInfo.NAME_ALIASES.put("DymaxionScript", "DymaxionScript");
        FontInfo.NAME_ALIASES.put("EdselFont", "EdselFont");
        FontInfo.NAME_ALIASES.put("GrandPrixSpectacular", "Grand Prix");
        FontInfo.NAME_ALIASES.put("LaffRiotNF", "LaffRiotNF");
        FontInfo.NAME_ALIASES.put("Mom-Outline", "Mom");
    }
}
