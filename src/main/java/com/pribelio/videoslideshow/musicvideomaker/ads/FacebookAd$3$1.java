package com.pribelio.videoslideshow.musicvideomaker.ads;

final
class FacebookAd$3$1 {
 final FacebookAd$3 outer;
 final NativeAd nativeAd;

 /**
  * This pairs one FacebookAd$3 with one NativeAd, both fixed at construction.
  */
 FacebookAd$3$1(FacebookAd$3 outer, NativeAd nativeAd) {
  this.outer = outer;
  this.nativeAd = nativeAd;
 }
}
