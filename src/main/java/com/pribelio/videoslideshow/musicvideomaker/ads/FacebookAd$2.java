package com.pribelio.videoslideshow.musicvideomaker.ads;

final
class FacebookAd$2 {
 final FacebookAd ad;
 final AdLoader.AdDisplayListener listener;
 final int priority;

 /**
  * The argument p is stored as priority, the same shape as FacebookAd$1.
  */
 FacebookAd$2(FacebookAd ad, int p, AdLoader.AdDisplayListener listener) {
  this.ad = ad;
  this.priority = p;
  this.listener = listener;
 }
}
