package com.pribelio.videoslideshow.musicvideomaker.page.produce;

/**
 * Records the time in epoch milliseconds without opening any store page.
 */
final class RateAppHelper$1 implements Runnable {
	@Override
	public void run() {
		// store the current time as the last rate-app date
		new AppPreferences().put("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
	}
}
