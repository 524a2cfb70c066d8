/*
 * Shows a popup of sort radio buttons and keeps the chosen order, "NEW" or "TOP", in sortOrder.
 * The listener is called on every check change. toSortId maps an order string back to a radio id,
 * so a caller can check the button that matches the current order.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.sticker;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.sort.SortOptionPopup;

public final class StickerSortPopup {
    private static final String TAG = SortOptionPopup.class.getSimpleName();
    private final SortChangeListener listener;
    String sortOrder;
    final View contentView;
    final PopupWindow popupWindow;

    public interface SortChangeListener {
        void onSortChanged(String str);
    }

    public StickerSortPopup(LayoutInflater inflater, String defaultOrder, SortChangeListener listener) {
        this.listener = listener;
        this.sortOrder = defaultOrder;
        this.contentView = inflater.inflate(R.layout.view_sort_sticker_download, null);
        // -2 is WRAP_CONTENT for both width and height, and true makes the window focusable. A
        // transparent ColorDrawable background is set alongside outside-touchable so that a touch
        // outside the popup can dismiss it.
        this.popupWindow = new PopupWindow(this.contentView, -2, -2, true);
        this.popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        this.popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        this.popupWindow.setOutsideTouchable(true);
        ((RadioGroup) this.contentView.findViewById(R.id.group_sort_option)).setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.by_date:
                        StickerSortPopup.this.sortOrder = "NEW";
                        break;
                    case R.id.by_download:
                        StickerSortPopup.this.sortOrder = "TOP";
                        break;
                    // Any other id, including -1 when the group is cleared, falls back to "NEW",
                    // and the listener is still called.
                    default:
                        StickerSortPopup.this.sortOrder = "NEW";
                        break;
                }
                StickerSortPopup.this.listener.onSortChanged(StickerSortPopup.this.sortOrder);
            }
        });
    }

    static int toSortId(String sort) {
        // Only "TOP" gives by_download; "NEW" and any other string give by_date. sort must not be
        // null, since equals is called on it.
        if (!sort.equals("NEW") && sort.equals("TOP")) {
            return R.id.by_download;
        }
        return R.id.by_date;
    }
}
