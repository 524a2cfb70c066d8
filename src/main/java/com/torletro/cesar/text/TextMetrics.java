package com.torletro.cesar.text;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Size of a title's text as Paint draws it, one line per '\n', with its border stroke.
 */
public final class TextMetrics {
	private TextMetrics() {
	}

	/**
	 * Fitted font sizes by box size. The owner clears it when the text, font or style changes.
	 */
	public static final class FitCache {
		public final Map<String, Integer> entries = new HashMap<String, Integer>();
	}

	/**
	 * Returns a rect at 0,0 as wide as the longest line and as high as all lines, each grown by
	 * the stroke. style takes Typeface.BOLD / ITALIC bits.
	 */
	public static Rect measure(String text, Typeface typeface, int px, int strokePx, int style) {
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.create(typeface, style));
		paint.setTextSize(px);
		final Paint.FontMetrics metrics = paint.getFontMetrics();
		final String[] lines = (text == null ? "" : text).split("\n", -1);
		float width = 0;
		for (String line : lines) {
			width = Math.max(width, paint.measureText(line));
		}
		final float height = lines.length * (metrics.descent - metrics.ascent);
		return new Rect(0, 0, (int) Math.ceil(width) + strokePx, (int) Math.ceil(height) + strokePx);
	}

	/**
	 * Returns the largest size from minPx to maxPx whose text, with a border of borderScale times
	 * the size, fits in box; minPx when none fits.
	 */
	public static int fitFontSize(String text, Typeface typeface, float borderScale, int style, int minPx, int maxPx,
			Rect box, FitCache cache) {
		final String key = box.width() + "x" + box.height() + ":" + minPx + "-" + maxPx;
		final Integer cached = cache.entries.get(key);
		if (cached != null) {
			return cached;
		}
		int low = minPx;
		int high = maxPx;
		while (low < high) {
			final int px = (low + high + 1) / 2;
			final Rect size = measure(text, typeface, px, Math.round(px * borderScale), style);
			if (size.width() <= box.width() && size.height() <= box.height()) {
				low = px;
			} else {
				high = px - 1;
			}
		}
		cache.entries.put(key, low);
		return low;
	}
}
