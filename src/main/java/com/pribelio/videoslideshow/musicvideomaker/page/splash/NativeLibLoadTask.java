package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import com.torletro.util.NativeLibraryLoader;

/**
 * The splash keeps waiting until this task reports that it has finished.
 */
final class NativeLibLoadTask extends SplashTask {
    @Override
    protected Void doInBackground(Void... params) {
        NativeLibraryLoader.loadLibraries("av", "clmf_jni");     // load the native libraries in the background
        return null;
    }
}
