/*
 * Group row view for the notice list. It inflates its layout into itself and exposes setters for
 * the date, the short description and the new icon's visibility. arrowUp and arrowDown are package
 * visible, and the adapter toggles them directly on recycled rows to show whether a group is
 * expanded.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;

/**
 * Item view of notice group listview
 */
public class NoticeGridItem extends RelativeLayout {

    private final Context context;
    private ImageView newIcon;
    ImageView arrowUp;
    ImageView arrowDown;
    private TextView dateText;
    private TextView featureText;

    public NoticeGridItem(Context context) {
        this(context, null);
    }

    private NoticeGridItem(Context context, AttributeSet attribute) {
        this(context, attribute, 0);
    }

    public NoticeGridItem(Context context, AttributeSet attribute, int defStyle) {
        super(context, attribute, defStyle);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot set to true, the layout's views are added under this RelativeLayout
        // and the returned view is this item, so the lookups below search its children.
        View view = inflater.inflate(R.layout.view_notice_grid_item, this, true);

        newIcon = (ImageView) view.findViewById(R.id.NoticeItemNewIcon);
        arrowUp = (ImageView) view.findViewById(R.id.NoticeItemArrowUp);
        arrowDown = (ImageView) view.findViewById(R.id.NoticeItemArrowDown);
        dateText = (TextView) view.findViewById(R.id.NoticeItemDate);
        featureText = (TextView) view.findViewById(R.id.NoticeItemFeature);
    }

    public void setNewIconVisibility(int visibility) {
        newIcon.setVisibility(visibility);
    }

    public void setDate(String dateString) {
        dateText.setText(dateString);
    }

    public void setFeature(String featureString) {
        featureText.setText(featureString);
    }
}
