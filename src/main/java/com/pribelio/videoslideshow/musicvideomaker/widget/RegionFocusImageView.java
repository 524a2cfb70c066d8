/*
 * Draws an image with a rectangular focus region: everything outside the region is filled with a
 * dim colour and the region's edge can be stroked with a solid or dashed border. The region is
 * stored as fractions of the view size and converted to pixels on every draw, so it follows size
 * changes without extra work. Border and dash settings come only from XML attributes read once at
 * construction, while the region and dim colour can also be changed at runtime through setters
 * that trigger a redraw.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.pribelio.videoslideshow.musicvideomaker.R;

/**
 * An {@link ImageView} with support for drawing a focus region.
 */
public class RegionFocusImageView extends ImageView {

  /**
   * Edges are fractions of the view size, so the default 0..1 on both axes covers the whole view.
   */
  private RectF focusRegion = new RectF(0.0f, 0.0f, 1.0f, 1.0f);
  private int focusBorderColor = 0;
  private int focusBorderWidth = 0;
  private int focusBorderDashWidth = 0;
  private int focusBorderDashGap = 0;
  private int dimColor = 0;

  private DashPathEffect dashPathEffect;

  private final Path overlayPath = new Path();
  private final RectF focusRect = new RectF();
  private final Paint dimPaint = new Paint();
  private final Paint borderPaint = new Paint();

  public RegionFocusImageView(Context context) {
    super(context);
    readAttributes(context, null);
  }

  public RegionFocusImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    readAttributes(context, attrs);
  }

  public RegionFocusImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    readAttributes(context, attrs);
  }

  private void readAttributes(Context context, AttributeSet attrs) {
    // A null attrs set yields the defaults below.
    final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RegionFocusImageView);

    // Region edges are fractions of the view size
    focusRegion.left = ta.getFloat(0, 0.0f);
    focusRegion.top = ta.getFloat(1, 0.0f);
    focusRegion.right = ta.getFloat(2, 1.0f);
    focusRegion.bottom = ta.getFloat(3, 1.0f);
    focusBorderColor = ta.getColor(4, Color.TRANSPARENT);
    focusBorderWidth = ta.getDimensionPixelSize(5, 0);
    focusBorderDashWidth = ta.getDimensionPixelSize(6, 0);
    focusBorderDashGap = ta.getDimensionPixelSize(7, 0);
    dimColor = ta.getColor(8, Color.TRANSPARENT);

    ta.recycle();

    // The interval array is {on length, off length} in pixels; it is built once here, so dash
    // sizes cannot change after construction.
    dashPathEffect = new DashPathEffect(new float[] { focusBorderDashWidth, focusBorderDashGap }, 0);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (focusRegion == null) return;

    final int actualW = getWidth();
    final int actualH = getHeight();

    canvas.save();

    // Draw dimmed overlay (all areas outside focus region)
    overlayPath.reset();
    // Fractions become whole pixels: for a 1080 px wide view with left 0.25 and right 0.75, the
    // rect spans x 270 to 810.
    focusRect.set(Math.round(focusRegion.left * actualW), Math.round(focusRegion.top * actualH),
        Math.round(focusRegion.right * actualW), Math.round(focusRegion.bottom * actualH));
    // Outer full-view rect plus inner focus rect; under even-odd filling, points inside both are
    // covered twice and stay unfilled, so only the area outside the focus rect is dimmed.
    overlayPath.addRect(0.0f, 0.0f, actualW, actualH, Path.Direction.CW);
    overlayPath.addRect(focusRect, Path.Direction.CCW);
    overlayPath.setFillType(Path.FillType.EVEN_ODD);
    dimPaint.setColor(dimColor);
    dimPaint.setStyle(Paint.Style.FILL);
    canvas.drawPath(overlayPath, dimPaint);

    // Draw focus border
    if (focusBorderWidth > 0) {
      borderPaint.setStrokeWidth(focusBorderWidth);
      borderPaint.setStrokeCap(Paint.Cap.ROUND);
      borderPaint.setStrokeJoin(Paint.Join.ROUND);
      // A selected view, or one with neither a positive dash width nor a positive dash gap, gets a
      // solid border; if either value is positive, the dash effect applies.
      if (isSelected() || (focusBorderDashWidth <= 0 && focusBorderDashGap <= 0)) {
        borderPaint.setPathEffect(null);
      } else {
        borderPaint.setPathEffect(dashPathEffect);
      }
      borderPaint.setColor(focusBorderColor);
      borderPaint.setStyle(Paint.Style.STROKE);
      borderPaint.setAntiAlias(true);
      borderPaint.setDither(true);
      canvas.drawRect(focusRect, borderPaint);
    }

    canvas.restore();
  }

  /**
   * Returns the internal rect itself; changing it directly shows only after the next redraw,
   * because no invalidate happens.
   */
  public RectF getFocusRegion() {
    return focusRegion;
  }

  public void setFocusRegion(RectF focusRegion) {
    // Copies the values into the existing rect instead of keeping the caller's object; null resets
    // the region to the full view.
    this.focusRegion.set(focusRegion==null ? new RectF(0.0f, 0.0f, 1.0f, 1.0f) : focusRegion);
    invalidate();
  }

  public int getFocusBorderColor() {
    return focusBorderColor;
  }

  public int getFocusBorderWidth() {
    return focusBorderWidth;
  }

  public int getFocusBorderDashWidth () {
    return focusBorderDashWidth;
  }

  public int getFocusBorderDashGap () {
    return focusBorderDashGap;
  }

  public int getDimColor() {
    return dimColor;
  }

  /**
   * The new colour takes effect on the redraw requested here.
   */
  public void setDimColor(int dimColor) {
    this.dimColor = dimColor;
    invalidate();
  }
}
