/*
 * Holds a text title on the timeline: its string, placement, font, colours, and the enable flags
 * and opacities for the face, border and shadow layers. Every field has a Gson name except the
 * transient Typeface. The constructor sets fixed defaults and, when given an effect definition,
 * runs a TitleParser over it and copies the parsed text, size, alignment, colours, typeface and
 * position into the clip. The synchronized setters return this, so calls can be chained. clone
 * gives the copy its own effect definition and its own Coordinates.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

import android.graphics.Typeface;

import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.title.TitleParser;
import com.google.gson.annotations.SerializedName;

public class TextClip extends Clip {
    @SerializedName("text")
    public String text;
    @SerializedName("coordinates")
    public Coordinates coordinates;
    @SerializedName("normFontSize")
    public float normFontSize;
    @SerializedName("borderWidth")
    public float borderWidth;
    @SerializedName("borderColor")
    public int borderColor;
    @SerializedName("shadowDistance")
    public int shadowDistance;
    @SerializedName("shadowColor")
    public int shadowColor;
    @SerializedName("isIntro")
    public boolean isIntro;
    @SerializedName("isOutro")
    public boolean isOutro;
    @SerializedName("isCredits")
    public boolean isCredits;
    @SerializedName("fontPath")
    public String fontPath;
    @SerializedName("fontName")
    public String fontName;
    /**
     * Transient, so Gson neither writes nor reads it. After a project is loaded it stays null
     * until setTypeface runs again; fontPath and fontName are the fields that are saved.
     */
    public transient Typeface typeface;
    @SerializedName("fontColor")
    public int fontColor;
    /**
     * Holds the effect the title was parsed from, and stays null for a clip built without one.
     */
    @SerializedName("glfx")
    public EffectDefinition glfx;
    @SerializedName("textAlignment")
    public int textAlignment;
    @SerializedName("fontStyle")
    public int fontStyle;
    @SerializedName("opacity")
    public float opacity;
    @SerializedName("faceOpacity")
    public float faceOpacity;
    @SerializedName("borderOpacity")
    public float borderOpacity;
    @SerializedName("shadowOpacity")
    public float shadowOpacity;
    @SerializedName("borderEnabled")
    public boolean borderEnabled;
    @SerializedName("faceEnabled")
    public boolean faceEnabled;
    @SerializedName("shadowEnabled")
    public boolean shadowEnabled;
    @SerializedName("shadowFilled")
    public boolean shadowFilled;

    /**
     * With a null glfx only the defaults below are set. The text, coordinates, font size, font
     * colour and font fields stay null or zero.
     */
    public TextClip(EffectDefinition glfx) {
        coordinates = null;
        // Kept null unless the branch below parses the argument.
        this.glfx = null;
        fontStyle = 0;
        textAlignment = 0;
        borderWidth = 0.0f;
        shadowColor = -16777216;
        shadowDistance = 12;
        opacity = 1.0f;
        faceOpacity = 1.0f;
        borderOpacity = 1.0f;
        shadowOpacity = 1.0f;
        borderEnabled = true;
        faceEnabled = true;
        shadowEnabled = true;
        shadowFilled = false;
        isIntro = false;
        isOutro = false;
        isCredits = false;
        this.type = 2;
        TitleParser parser = new TitleParser();
        // Alignment codes other than 1 and 2 from the parser fall through the switches below and
        // stay 0. For example, a parsed horizontal align of 3 leaves align at 0.
        int align = 0;
        int valign = 0;
        if (glfx != null) {
            parser.parse(glfx);
            this.glfx = glfx;
            // For example, a parsed font size of 64 becomes a normFontSize of 0.05.
            setText(parser.getText());
            // The template's size is in pixels of a 1280-wide frame, as legacy files store it.
            setNormFontSize(parser.getFontSize() / 1280.0f);
            setTextAlignment(parser.getTextAlignment());
            setBorderColor(parser.getBorderColor());
            setTypeface(parser.getTypeface());
            float x = parser.getPositionX();
            float y = parser.getPositionY();
            switch (parser.getHorizontalAlign()) {
                case 1:
                    align = 1;
                    break;
                case 2:
                    align = 2;
                    break;
            }
            switch (parser.getVerticalAlign()) {
                case 1:
                    valign = 1;
                    break;
                case 2:
                    valign = 2;
                    break;
            }
            // Width and height are stored as 0. Only the position, the two alignment codes and the
            // rotation come from the template.
            setCoordinates(x, y, 0.0f, 0.0f, align, valign, parser.getRotateAngle());
            setFontColor(parser.getFaceColor().value);
            // This outline colour overwrites the value set from getBorderColor above, so it is the
            // border colour the clip keeps.
            setBorderColor(parser.getOutlineColor().value);
            setBorderWidth(0.06f);
            this.faceOpacity = parser.getFaceOpacity();
            this.borderOpacity = parser.getBorderOpacity();
            // Parsed titles start with the border and shadow layers turned off, although a width
            // of 0.06 and a distance of 3 are still stored for them.
            this.borderEnabled = false;
            this.faceEnabled = parser.isFaceEnabled();
            this.shadowEnabled = false;
            this.shadowFilled = false;
            setShadowDistance(3);
        }
    }

    public final synchronized TextClip setText(String text) {
        this.text = text;
        return this;
    }

    /**
     * Builds a new Coordinates on each call, because its position, size and rotation are final.
     */
    public final TextClip setCoordinates(float x, float y, float width, float height, int align, int valign, int rotate) {
        this.coordinates = new Coordinates(x, y, width, height, align, valign, rotate);
        return this;
    }

    public final synchronized TextClip setNormFontSize(float size) {
        this.normFontSize = size;
        return this;
    }

    public final synchronized TextClip setBorderWidth(float width) {
        this.borderWidth = width;
        return this;
    }

    public final synchronized TextClip setBorderColor(int color) {
        this.borderColor = color;
        return this;
    }

    public final synchronized TextClip setShadowDistance(int distance) {
        this.shadowDistance = distance;
        return this;
    }

    public final synchronized TextClip setShadowColor(int color) {
        this.shadowColor = color;
        return this;
    }

    public final synchronized TextClip setIntro() {
        this.isIntro = true;
        return this;
    }

    public final synchronized TextClip setOutro() {
        this.isOutro = true;
        return this;
    }

    public final boolean isRegular() {
        // True only when none of the intro, outro and credits flags is set. The setters for these
        // flags only ever set them and never clear them.
        return !this.isIntro && !this.isOutro && !this.isCredits;
    }

    public final synchronized TextClip setCredits() {
        this.isCredits = true;
        return this;
    }

    public final synchronized TextClip setFontPath(String path) {
        this.fontPath = path;
        return this;
    }

    public final synchronized TextClip setFontName(String name) {
        this.fontName = name;
        return this;
    }

    public final synchronized TextClip setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    public final synchronized TextClip setFontStyle(int style) {
        this.fontStyle = style;
        return this;
    }

    public final synchronized TextClip setTextAlignment(int alignment) {
        this.textAlignment = alignment;
        return this;
    }

    public final synchronized TextClip setFontColor(int color) {
        this.fontColor = color;
        return this;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        TextClip textClip = (TextClip) super.clone();
        // The effect definition is replaced by its copy and the Coordinates by a clone, so
        // changing horizontalAlign or verticalAlign on one clip does not change the other clip.
        if (this.glfx != null) {
            textClip.glfx = this.glfx.copy();
        }
        if (this.coordinates != null) {
            textClip.coordinates = (Coordinates) this.coordinates.clone();
        } else {
            textClip.coordinates = null;
        }
        return textClip;
    }

    /**
     * Position, size and rotation are fixed when the object is built, while the two alignment
     * codes can be changed afterwards. Every field is a primitive, so the shallow Object.clone
     * gives a fully separate copy.
     */
    public static final class Coordinates implements Cloneable {
        @SerializedName("x")
        public final float x;
        @SerializedName("y")
        public final float y;
        @SerializedName("width")
        public final float width;
        @SerializedName("height")
        public final float height;
        @SerializedName("horizontalAlign")
        public int horizontalAlign = 0;
        @SerializedName("verticalAlign")
        public int verticalAlign = 0;
        @SerializedName("rotateAngle")
        public final int rotateAngle;

        Coordinates(float x, float y, float width, float height, int align, int valign, int rotate) {
            this.x = x;
            this.y = y;
            this.rotateAngle = rotate;
            this.width = width;
            this.height = height;
            this.horizontalAlign = align;
            this.verticalAlign = valign;
        }

        @Override
        protected final Object clone() throws CloneNotSupportedException {
            return super.clone();
        }
    }
}
