package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

/**
 * The actions of the rate prompt (RateUsDialog). Both store the time of the answer, from which the
 * next prompt waits 90 days.
 */
public final class RateAppHelper {

	/**
	 * Later: records the time in epoch milliseconds without opening any store page.
	 */
	static Runnable later() {
		return new Runnable() {
			@Override
			public void run() {
				// store the current time as the last rate-app date
				new AppPreferences().put("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
			}
		};
	}

	/**
	 * Rate: opens this app's page in the store.
	 */
	static Runnable rate(final Activity activity) {
		return new Runnable() {
			@Override
			public void run() {
				// The date is stored only after startActivity returns. If no app handles market links,
				// ActivityNotFoundException skips the write and shows a toast.
				try {
					// open this app's page in the Google Play app
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=" + App.getContext().getPackageName()));

					// Starts the store app in its own task.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);

					// store the current time as the last rate-app date
					new AppPreferences().put("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
				} catch (ActivityNotFoundException e) {
					App.showToast(R.string.no_google_play);
				}
			}
		};
	}
}
