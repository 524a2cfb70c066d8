package com.pribelio.videoslideshow.musicvideomaker.page.produce;

/**
 * Has no members. The work runs in the RateAppHelper$1 and RateAppHelper$2 runnables.
 */
public final class RateAppHelper {
}
