package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import android.app.Activity;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

/**
 * Asks the user to rate the app: Rate opens its store page, Later (or backing out) puts the
 * question off.
 */
public final class RateUsDialog {
	private RateUsDialog() {
	}

	public static void show(Activity activity) {
		DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(activity, activity.getString(R.string.rate_us_message));
		builder.positiveText = activity.getString(R.string.rate_us_rate);
		builder.negativeText = activity.getString(R.string.rate_us_later);
		builder.positiveAction = RateAppHelper.rate(activity);
		builder.negativeAction = RateAppHelper.later();
		builder.cancelAction = builder.negativeAction;
		builder.show();
	}
}
