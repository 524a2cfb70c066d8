package com.torletro.cesar.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.title.TitleParser;

/**
 * Draws a title's text into a transparent bitmap of the frame size: shadow, then border, then
 * face, each line aligned in the text box and the box turned about its centre.
 */
public final class TextRenderer {
	private EffectDefinition effect = null;
	private boolean hasCoordinates = false;
	private float x, y, boxWidth, boxHeight;
	private int horizontalAlign, verticalAlign, rotateAngle;
	private int textAlignment = 0;
	private String fontName = null;
	private float normFontSize = 0f;
	private int faceColor = Color.WHITE;
	private int strokeJoin = 0;
	private int strokeCap = 0;
	private Typeface typeface = null;
	private int fontStyle = Typeface.NORMAL;
	private float faceOpacity = 1f;
	private boolean faceEnabled = true;
	private float borderWidth = 0f;
	private int borderTopColor = Color.BLACK;
	private int borderBottomColor = Color.BLACK;
	private float borderOpacity = 1f;
	private boolean borderEnabled = false;
	private boolean shadowEnabled = false;
	private int shadowColor = Color.BLACK;
	private int shadowDistance = 0;
	private boolean shadowFilled = false;
	private float shadowOpacity = 1f;
	private String text = null;
	private int width = 0;
	private int height = 0;

	/**
	 * The title effect; its position and alignment place the text while setCoordinates is not
	 * called.
	 */
	public final void setEffect(EffectDefinition effect) {
		this.effect = effect;
	}

	/**
	 * x and y are fractions of the frame. A box width or height of 0 takes the text's own size.
	 * Alignments: 0 puts the box's left / top edge at x / y, 1 its right / bottom edge, 2 its
	 * centre. The box turns rotateAngle degrees clockwise about its centre.
	 */
	public final void setCoordinates(float x, float y, float width, float height, int horizontalAlign, int verticalAlign, int rotateAngle) {
		this.hasCoordinates = true;
		this.x = x;
		this.y = y;
		this.boxWidth = width;
		this.boxHeight = height;
		this.horizontalAlign = horizontalAlign;
		this.verticalAlign = verticalAlign;
		this.rotateAngle = rotateAngle;
	}

	/**
	 * Alignment of the lines in the box: 0 left, 1 right, 2 centre.
	 */
	public final void setTextAlignment(int alignment) {
		this.textAlignment = alignment;
	}

	/**
	 * normSize is the font size as a share of the width of the frame (height x width) it was
	 * chosen in; the text keeps that share of the bitmap's width.
	 */
	public final void setFontAndSize(String fontName, float normSize, int height, int width) {
		this.fontName = fontName;
		this.normFontSize = normSize;
	}

	/**
	 * outlineColor colours the border until setBorder gives it colours. strokeJoin and strokeCap
	 * are the ordinals of Paint.Join and Paint.Cap for the border. A null typeface takes the font
	 * name; style takes Typeface.BOLD / ITALIC bits.
	 */
	public final void setFontStyle(int color, int outlineColor, int strokeJoin, int strokeCap, Typeface typeface, int style) {
		this.faceColor = color;
		this.borderTopColor = outlineColor;
		this.borderBottomColor = outlineColor;
		this.strokeJoin = strokeJoin;
		this.strokeCap = strokeCap;
		this.typeface = typeface;
		this.fontStyle = style;
	}

	public final void setFaceOpacity(float opacity) {
		this.faceOpacity = opacity;
	}

	public final void setFaceEnabled(boolean enabled) {
		this.faceEnabled = enabled;
	}

	/**
	 * width is a fraction of the font size; the border shades from topColor at the top of the
	 * text to bottomColor at its bottom.
	 */
	public final void setBorder(float width, int topColor, int bottomColor) {
		this.borderWidth = width;
		this.borderTopColor = topColor;
		this.borderBottomColor = bottomColor;
	}

	public final void setBorderOpacity(float opacity) {
		this.borderOpacity = opacity;
	}

	public final void setBorderEnabled(boolean enabled) {
		this.borderEnabled = enabled;
	}

	public final void setShadowEnabled(boolean enabled) {
		this.shadowEnabled = enabled;
	}

	/**
	 * The shadow lies distance pixels right of and below the text; filled takes the border into
	 * the shadow.
	 */
	public final void setShadow(int color, int distance, boolean filled) {
		this.shadowColor = color;
		this.shadowDistance = distance;
		this.shadowFilled = filled;
	}

	public final void setShadowOpacity(float opacity) {
		this.shadowOpacity = opacity;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final void setSize(int height, int width) {
		this.height = height;
		this.width = width;
	}

	/**
	 * Returns a new ARGB bitmap of the frame size, transparent where there is no text.
	 */
	public final Bitmap render() {
		final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
		final int fontPx = Math.round(normFontSize * width);
		if (text == null || text.isEmpty() || fontPx <= 0) {
			return bitmap;
		}
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create((typeface != null) ? typeface : Typeface.create(fontName, Typeface.NORMAL), fontStyle));
		paint.setTextSize(fontPx);
		final float strokePx = borderEnabled ? borderWidth * fontPx : 0f;
		final Paint.FontMetrics metrics = paint.getFontMetrics();
		final float lineHeight = metrics.descent - metrics.ascent;
		final String[] lines = text.split("\n", -1);
		final float[] lineWidths = new float[lines.length];
		float textWidth = 0;
		for (int i = 0; i < lines.length; i++) {
			lineWidths[i] = paint.measureText(lines[i]);
			textWidth = Math.max(textWidth, lineWidths[i]);
		}
		textWidth += strokePx;
		final float textHeight = lines.length * lineHeight + strokePx;

		float posX = x, posY = y, boxW = boxWidth, boxH = boxHeight;
		int hAlign = horizontalAlign, vAlign = verticalAlign, rotation = rotateAngle;
		if (!hasCoordinates) {
			final TitleParser parser = new TitleParser();
			parser.parse(effect);
			posX = parser.getPositionX();
			posY = parser.getPositionY();
			boxW = 0;
			boxH = 0;
			hAlign = parser.getHorizontalAlign();
			vAlign = parser.getVerticalAlign();
			rotation = parser.getRotateAngle();
		}
		final float boxPxWidth = (boxW > 0) ? boxW * width : textWidth;
		final float boxPxHeight = (boxH > 0) ? boxH * height : textHeight;
		final float left = posX * width - ((hAlign == 1) ? boxPxWidth : (hAlign == 2) ? boxPxWidth / 2 : 0);
		final float top = posY * height - ((vAlign == 1) ? boxPxHeight : (vAlign == 2) ? boxPxHeight / 2 : 0);

		final Canvas canvas = new Canvas(bitmap);
		canvas.rotate(rotation, left + boxPxWidth / 2, top + boxPxHeight / 2);
		final float textTop = top + (boxPxHeight - textHeight) / 2 + strokePx / 2;
		paint.setStrokeJoin(Paint.Join.values()[strokeJoin]);
		paint.setStrokeCap(Paint.Cap.values()[strokeCap]);
		if (shadowEnabled) {
			paint.setStyle((shadowFilled && strokePx > 0) ? Paint.Style.FILL_AND_STROKE : Paint.Style.FILL);
			paint.setStrokeWidth(strokePx);
			paint.setColor(withOpacity(shadowColor, shadowOpacity));
			drawLines(canvas, paint, lines, lineWidths, left + shadowDistance, textTop + shadowDistance, boxPxWidth, strokePx, lineHeight, metrics);
		}
		if (strokePx > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokePx);
			paint.setColor(Color.BLACK);
			paint.setShader(new LinearGradient(0, textTop, 0, textTop + lines.length * lineHeight,
					borderTopColor, borderBottomColor, Shader.TileMode.CLAMP));
			paint.setAlpha(Math.round(255 * borderOpacity));
			drawLines(canvas, paint, lines, lineWidths, left, textTop, boxPxWidth, strokePx, lineHeight, metrics);
			paint.setShader(null);
		}
		if (faceEnabled) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(withOpacity(faceColor, faceOpacity));
			drawLines(canvas, paint, lines, lineWidths, left, textTop, boxPxWidth, strokePx, lineHeight, metrics);
		}
		return bitmap;
	}

	private void drawLines(Canvas canvas, Paint paint, String[] lines, float[] lineWidths, float left, float top,
			float boxWidth, float strokePx, float lineHeight, Paint.FontMetrics metrics) {
		for (int i = 0; i < lines.length; i++) {
			final float lineX;
			switch (textAlignment) {
			case 1: lineX = left + boxWidth - strokePx / 2 - lineWidths[i]; break;
			case 2: lineX = left + (boxWidth - lineWidths[i]) / 2; break;
			default: lineX = left + strokePx / 2; break;
			}
			canvas.drawText(lines[i], lineX, top - metrics.ascent + i * lineHeight, paint);
		}
	}

	private static int withOpacity(int color, float opacity) {
		return (Math.round(Color.alpha(color) * opacity) << 24) | (color & 0x00FFFFFF);
	}
}
