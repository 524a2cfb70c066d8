/*
 * Project holder for grid mode. It keeps the base holder's actions and adds one: a click on its
 * mask view calls the listener with -1, which clears the adapter's selection.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.project;

import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;

final class GridProjectHolder extends ProjectViewHolder {
    GridProjectHolder(BaseActivity context, View view, ProjectActionListener listener) {
        super(context, view, listener);
    }

    @Override
    protected final void setupActions() {
        super.setupActions();
        maskView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(-1);
            }
        });
    }
}
