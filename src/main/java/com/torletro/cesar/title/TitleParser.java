package com.torletro.cesar.title;

import android.graphics.Color;
import android.graphics.Typeface;

import com.torletro.cesar.model.ColorValue;
import com.torletro.cesar.param.BooleanParam;
import com.torletro.cesar.param.ColorParam;
import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.FloatParam;
import com.torletro.cesar.param.IntParam;
import com.torletro.cesar.param.Param;
import com.torletro.cesar.param.SelectionParam;

/**
 * Reads the default text attributes of a title effect from its params, named after the getters:
 * text and fontName (selections), textAlignment, horizontalAlign, verticalAlign, rotateAngle,
 * positionX, positionY, fontSize, faceOpacity, borderOpacity (numbers), faceColor, outlineColor,
 * borderColor (colours) and faceEnabled. A missing param gives the default of TextClip.
 */
public final class TitleParser {
	private EffectDefinition effect = null;

	public final void parse(EffectDefinition effect) {
		this.effect = effect;
	}

	public final String getText() {
		final Param param = param("text");
		return (param instanceof SelectionParam) ? ((SelectionParam) param).getSelectedValue() : null;
	}

	/**
	 * Null when the effect names no font, which leaves the system font.
	 */
	public final Typeface getTypeface() {
		final Param param = param("fontName");
		return (param instanceof SelectionParam) ? Typeface.create(((SelectionParam) param).getSelectedValue(), Typeface.NORMAL) : null;
	}

	/**
	 * Pixels of a frame 1280 wide, 0 when the effect gives none.
	 */
	public final float getFontSize() {
		return number("fontSize", 0f);
	}

	/**
	 * 0 left, 1 right, 2 centre.
	 */
	public final int getTextAlignment() {
		return (int) number("textAlignment", 0);
	}

	/**
	 * 0 puts the left edge at positionX, 1 the right edge, 2 the centre.
	 */
	public final int getHorizontalAlign() {
		return (int) number("horizontalAlign", 0);
	}

	/**
	 * 0 puts the top edge at positionY, 1 the bottom edge, 2 the centre.
	 */
	public final int getVerticalAlign() {
		return (int) number("verticalAlign", 0);
	}

	public final int getRotateAngle() {
		return (int) number("rotateAngle", 0);
	}

	/**
	 * Fraction of the frame width.
	 */
	public final float getPositionX() {
		return number("positionX", 0f);
	}

	/**
	 * Fraction of the frame height.
	 */
	public final float getPositionY() {
		return number("positionY", 0f);
	}

	public final float getFaceOpacity() {
		return number("faceOpacity", 1f);
	}

	public final float getBorderOpacity() {
		return number("borderOpacity", 1f);
	}

	public final ColorValue getFaceColor() {
		return new ColorValue(color("faceColor", Color.WHITE));
	}

	public final ColorValue getOutlineColor() {
		return new ColorValue(color("outlineColor", Color.BLACK));
	}

	public final int getBorderColor() {
		return color("borderColor", Color.BLACK);
	}

	public final boolean isFaceEnabled() {
		final Param param = param("faceEnabled");
		return !(param instanceof BooleanParam) || ((BooleanParam) param).value2[0];
	}

	private Param param(String name) {
		return (effect == null) ? null : effect.getParam(name);
	}

	/**
	 * Title definitions store numbers as INT or FLOAT params; both are read.
	 */
	private float number(String name, float defaultValue) {
		final Param param = param(name);
		if (param instanceof FloatParam) {
			return ((FloatParam) param).current[0];
		}
		if (param instanceof IntParam) {
			return ((IntParam) param).current[0];
		}
		return defaultValue;
	}

	private int color(String name, int defaultValue) {
		final Param param = param(name);
		if (param instanceof ColorParam) {
			final ColorParam color = (ColorParam) param;
			return Color.argb(color.alpha[0], color.red[0], color.green[0], color.blue[0]);
		}
		return defaultValue;
	}
}
