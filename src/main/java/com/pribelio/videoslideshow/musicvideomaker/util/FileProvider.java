package com.pribelio.videoslideshow.musicvideomaker.util;

/**
 * The app's file provider: the support library's, under the authority
 * "com.pribelio.videoslideshow.musicvideomaker.fileprovider" with the paths of res/xml/file_paths
 * (the manifest declares it).
 */
public class FileProvider extends android.support.v4.content.FileProvider {
}
