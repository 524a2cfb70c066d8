/*
 * Keeps the indicator dots, currentPage and the feature text in step with the pager's selected
 * page, and uses the indicator layout's tag as the previously selected position.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.support.v4.view.ViewPager;
import android.view.View;

final class PageChangeListener implements ViewPager.OnPageChangeListener {
   final InAppPurchaseDialog dialog;

   PageChangeListener(InAppPurchaseDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onPageScrollStateChanged(int state) {
   }

   @Override
   public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
   }

   @Override
   public final void onPageSelected(int position) {
      // Positions with no indicator are ignored; selecting the position already in the tag returns
      // early and the text is not refreshed.
      if (position < this.dialog.indicatorLayout.getChildCount()) {
         Integer previousPosition;
         if ((previousPosition = (Integer)this.dialog.indicatorLayout.getTag()) != null) {
            if (previousPosition == position) {
               return;
            }

            View previousIndicator;
            if ((previousIndicator = this.dialog.indicatorLayout.getChildAt(previousPosition)) != null) {
               previousIndicator.setSelected(false);
            }
         }

         View indicator;
         // E.g. a swipe from page 0 to page 1 deselects dot 0, selects dot 1, then stores 1 in
         // both currentPage and the tag.
         if ((indicator = this.dialog.indicatorLayout.getChildAt(position)) != null) {
            indicator.setSelected(true);
         }

         this.dialog.currentPage = position;
         this.dialog.indicatorLayout.setTag(position);
         this.dialog.updateFeatureText();
      }

   }
}
