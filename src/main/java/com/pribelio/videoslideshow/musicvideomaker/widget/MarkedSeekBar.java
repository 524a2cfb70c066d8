/*
 * SeekBar that, once setSegmentDrawable() is called, replaces its progress drawable with one that
 * paints the whole track itself. That drawable draws a grey base line, optional short dashes at
 * each step, and a tall tick at baseProgress. It then draws a line in progressColor from that tick
 * to the current progress. The setters only store values that the drawable reads on each draw.
 * Each constructor sets the same defaults and ends with fixThumbOffset.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.pribelio.videoslideshow.musicvideomaker.R;

public class MarkedSeekBar extends SeekBar {
    private final int baseColor;
    private final int markColor;
    private final int progressColor;
    /**
     * Half-length in pixels of the base tick, which extends markHeight above and below the centre
     * line.
     */
    private int markHeight;
    /**
     * Step index where the tick sits and where the progress line starts.
     */
    private int baseProgress;
    private int strokeWidth;
    /**
     * When true, every step except the base gets a dash strokeWidth pixels long.
     */
    private boolean drawSegment;

    public MarkedSeekBar(Context context) {
        super(context);
        this.markHeight = 10;
        this.baseProgress = 50;
        this.strokeWidth = this.getResources().getDimensionPixelSize(R.dimen.progress_stroke_width);
        this.drawSegment = false;
        this.baseColor = -7829368;
        this.markColor = Color.parseColor("#C8C8C8");
        this.progressColor = this.getResources().getColor(R.color.app_main_blue);
        this.fixThumbOffset();
    }

    public MarkedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.markHeight = 10;
        this.baseProgress = 50;
        this.strokeWidth = this.getResources().getDimensionPixelSize(R.dimen.progress_stroke_width);
        this.drawSegment = false;
        this.baseColor = -7829368;
        this.markColor = Color.parseColor("#C8C8C8");
        this.progressColor = this.getResources().getColor(R.color.app_main_blue);
        this.fixThumbOffset();
    }

    public MarkedSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.markHeight = 10;
        this.baseProgress = 50;
        this.strokeWidth = this.getResources().getDimensionPixelSize(R.dimen.progress_stroke_width);
        this.drawSegment = false;
        this.baseColor = -7829368;
        this.markColor = Color.parseColor("#C8C8C8");
        this.progressColor = this.getResources().getColor(R.color.app_main_blue);
        this.fixThumbOffset();
    }

    /**
     * Runs only on API 19 and lower: a thumb 40 pixels wide gets an offset of 20, half its
     * intrinsic width; later versions keep the framework's offset.
     */
    private void fixThumbOffset() {
        if (Build.VERSION.SDK_INT <= 19) {
            Drawable thumb = this.getThumb();
            if (thumb != null && this.getThumbOffset() != thumb.getIntrinsicWidth() / 2) {
                this.setThumbOffset(thumb.getIntrinsicWidth() / 2);
            }

        }
    }

    public void setBaseMarkHeight(int size) {
        this.markHeight = size;
    }

    public void setBaseProgress(int progress) {
        this.baseProgress = progress;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    public void setIsDrawSegment(boolean isDraw) {
        this.drawSegment = isDraw;
    }

    public final void setSegmentDrawable() {
        this.setProgressDrawable(new Drawable() {
            public final int getOpacity() {
                return 0;
            }

            public final void setAlpha(int alpha) {
            }

            public final void setColorFilter(ColorFilter cf) {
            }

            public final void draw(Canvas canvas) {
                // Coordinates are relative to the padded content area. centerY uses integer
                // division before the cast, so an odd inner height of 41 gives 20.
                int chartWidth = MarkedSeekBar.this.getWidth() - MarkedSeekBar.this.getPaddingStart() - MarkedSeekBar.this.getPaddingEnd();
                float centerY = (float) ((MarkedSeekBar.this.getHeight() - MarkedSeekBar.this.getPaddingTop() - MarkedSeekBar.this.getPaddingBottom()) / 2);
                Paint paint = new Paint();
                paint.setStrokeWidth((float) MarkedSeekBar.this.strokeWidth);
                paint.setColor(-7829368);
                canvas.drawLine(0.0F, centerY, (float) chartWidth, centerY, paint);
                paint.setColor(MarkedSeekBar.this.markColor);
                int progressIndex = 0;
                float currentProgressX = 0;
                float baseX = 0;
                // With chartWidth 500 and max 100, each step is 5 pixels; the loop visits x = 0,
                // 5, ..., 500, giving indices 0 to 100.
                float chartXPerStep = (float) chartWidth / (float) MarkedSeekBar.this.getMax();

                // Comparing rounded values keeps float drift from dropping the last position at
                // the right edge.
                for (float x = 0.0F; Math.round(x) <= Math.round((float) chartWidth); x += chartXPerStep) {
                    // At the base index only the tick is drawn and baseX recorded, so
                    // currentProgressX is set only at other indices. It stays 0 when progress
                    // equals base, a case the check below skips.
                    if (progressIndex != MarkedSeekBar.this.baseProgress) {
                        if (progressIndex == MarkedSeekBar.this.getProgress()) {
                            currentProgressX = x;
                        }

                        if (MarkedSeekBar.this.drawSegment) {
                            canvas.drawLine(x, centerY, x + (float) MarkedSeekBar.this.strokeWidth, centerY, paint);
                        }
                    } else {
                        canvas.drawLine(x, centerY - (float) MarkedSeekBar.this.markHeight, x, centerY + (float) MarkedSeekBar.this.markHeight, paint);
                        baseX = x;
                    }

                    ++progressIndex;
                }

                paint.setColor(MarkedSeekBar.this.progressColor);
                // The start moves half a stroke toward the progress side, with strokeWidth / 2 in
                // integers. For stroke 5, base 50 and progress 70 at 5 pixels per step, the line
                // runs from 252 to 350.
                if (MarkedSeekBar.this.baseProgress != MarkedSeekBar.this.getProgress()) {
                    if (MarkedSeekBar.this.getProgress() > MarkedSeekBar.this.baseProgress) {
                        baseX += (float) Math.round(MarkedSeekBar.this.strokeWidth / 2);
                    } else {
                        baseX -= (float) Math.round(MarkedSeekBar.this.strokeWidth / 2);
                    }

                    canvas.drawLine(baseX, centerY, currentProgressX, centerY, paint);
                }

            }
        });
    }
}
