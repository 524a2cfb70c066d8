/*
 * Extends AdLoader with showing, teardown, click and retry flags, a failure count, a load listener
 * and a queue of ads.
 */
package com.pribelio.videoslideshow.musicvideomaker.ads;

import java.util.Queue;

public
interface Ad extends AdLoader {

 void destroy();

 void disableRetry();

 int getFailCount();

 void markClicked();

 void release();

 void show();

 void setNativeAd(NativeAd nativeAd);

 void setLoadListener(AdLoader.OnAdLoadedListener listener);

 void setQueue(Queue<Ad> queue);
}
