package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

final class RateAppHelper$2 implements Runnable {
	final Activity val$activity;

	RateAppHelper$2(Activity activity) {
		this.val$activity = activity;
	}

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
			this.val$activity.startActivity(intent);

			// store the current time as the last rate-app date
			new AppPreferences().put("KEY_LAST_RATE_APP_DATE", System.currentTimeMillis());
		} catch (ActivityNotFoundException e) {
			App.showToast(R.string.no_google_play);
		}
	}
}
