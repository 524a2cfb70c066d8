package com.pribelio.videoslideshow.musicvideomaker.ads;

final
class FacebookAd$1 {
 /**
  * All three values are fixed at construction and never change afterwards.
  */
 final FacebookAd ad;
 final AdLoader.AdDisplayListener listener;
 final int priority;

 FacebookAd$1(FacebookAd ad, int priority, AdLoader.AdDisplayListener listener) {
  this.ad = ad;
  this.priority = priority;
  this.listener = listener;
 }
}
