/*
 * Holder for the native ad row, wrapping the ad loader's layout view.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.project;

import android.view.View;

public final class ProjectAdHolder extends ProjectViewHolder {
    ProjectAdHolder(View view) { super(view); }
}
