/*
 * Slows this ViewPager's page-settle animation by swapping its private scroller, through
 * reflection, for one that uses deceleration easing and turns 200 ms scrolls into 1000 ms ones.
 * The swap happens once, in the constructor, and failures are only logged.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * ViewPager that slows down its page scroll animation.
 */
@Keep
public class SmoothViewPager extends ViewPager {

  public final class SmoothScroller extends Scroller {

    public SmoothScroller(Context context) {
      super(context, new DecelerateInterpolator());
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
      // Stretch the 200 ms scroll to one second
      if (duration == 200){
    	  duration = 1000;
      } 
      super.startScroll(startX, startY, dx, dy, duration);
    }
  }
  public SmoothViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
    setMyScroller();
  }
  
  private void setMyScroller() {
    try {
      // Looks up the field declared on ViewPager itself; if it is missing or inaccessible, the
      // exception is caught and the pager keeps its default scroller.
      Field field = ViewPager.class.getDeclaredField("mScroller");
      field.setAccessible(true);
      field.set(this, new SmoothScroller(getContext()));
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
