package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;

/**
 * Child view of a notice group: the notice's description and its action button.
 */
public class NoticeGridItemChild extends RelativeLayout {

    private final TextView descriptionText;
    private final TextView actionText;
    /**
     * Package-visible so the adapter can show it only for actions it can open.
     */
    ImageView actionIcon;

    public NoticeGridItemChild(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_notice_grid_item_child, this, true);
        descriptionText = (TextView) findViewById(R.id.NoticeItemDescription);
        actionText = (TextView) findViewById(R.id.NoticeItemActionName);
        actionIcon = (ImageView) findViewById(R.id.NoticeItemActionIcon);
    }

    /**
     * The listener receives this view, whose tag the adapter sets.
     */
    public void setActionOnclickListener(final View.OnClickListener listener) {
        findViewById(R.id.NoticeItemAction).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(NoticeGridItemChild.this);
            }
        });
    }

    public void setFeatureDescription(String description) {
        descriptionText.setText(description);
    }

    public void setActionName(String actionName) {
        actionText.setText(actionName);
    }
}
