package com.pribelio.videoslideshow.musicvideomaker.page.samples;

import android.os.AsyncTask;

import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem2;

import java.io.File;

final class SampleAdapter$2 extends AsyncTask {
    final SampleAdapter adapter;
    final boolean portrait;
    final int position;

    SampleAdapter$2(SampleAdapter adapter, boolean portrait, int position) {
        this.adapter = adapter;
        this.portrait = portrait;
        this.position = position;
    }

    @Override // android.os.AsyncTask
    protected final Object doInBackground(Object[] objArr) {
        // Only the first element of the params array is read; any further items are ignored, and
        // an empty array throws.
        SampleItem[] samplesItems = (SampleItem[]) objArr;
        if (this.portrait) {
            return new MediaItem2(samplesItems[0].fileName, samplesItems[0].rawResId, this.adapter.context);
        }
        return new MediaItem2(samplesItems[0].fileName, this.adapter.context);
    }

    @Override // android.os.AsyncTask
    protected final void onPostExecute(Object obj) {
        MediaItem2 mediaObject = (MediaItem2) obj;
        // Runs on the UI thread, so the list is only changed there; the new item goes in at
        // position and later items shift right.
        this.adapter.items.add(this.position, mediaObject);
        // The selection index is position + 1, one past the list index used for the insert.
        this.adapter.updateSelection(this.position + 1);
        String newFileName = new File(mediaObject.contentUrl.getPath()).getName();
        // The listener is told only when the added file's name equals the selected name; a null
        // selectedName never matches.
        if (this.adapter.selectedName != null && newFileName.equals(this.adapter.selectedName)) {
            this.adapter.listener.onItemAdded(this.position + 1);
        }
    }
}
