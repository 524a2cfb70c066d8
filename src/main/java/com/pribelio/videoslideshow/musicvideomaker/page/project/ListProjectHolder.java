/*
 * Project holder for list mode, built by the adapter for list layouts; it keeps the base holder's
 * behaviour unchanged.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.project;

import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;

final class ListProjectHolder extends ProjectViewHolder {
    ListProjectHolder(BaseActivity context, View view, ProjectActionListener listener) {
        super(context, view, listener);
    }
}
