/*
 * Turns small integer codes from the purchase and rewarded-ad dialogs into action strings and puts
 * each under an AnalyticsParam key. It then passes the map with an AnalyticsEvent to trackEvent.
 * trackEvent acts only while shouldShowIap holds, that is, for users App does not report as
 * premium.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import com.pribelio.videoslideshow.musicvideomaker.App;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {
	public interface EventName {
		String getName();
	}
	public interface ParamKey {
		String getKey();
	}

	public static boolean shouldShowIap() {
		return ! App.isPremium();
	}

	/**
	 * Code 0 maps to watermark and 1 to produce; 2 and any unknown code fall back to settings.
	 */
	public static void trackIapDialogTrigger(int triggerSource) {
		String from = "settings";
		switch (triggerSource) {
			case 0:
				from = "watermark";
				break;
			case 1:
				from = "produce";
				break;
			case 2:
				from = "settings";
				break;
		}
		Map<ParamKey, String> params = new HashMap<>();
		params.put(AnalyticsParam.FROM, from);
		trackEvent(AnalyticsEvent.IAP_DIALOG_TRIGGER_FROM, params);
	}

	/**
	 * Code 3 is a purchase click and 4 a restore click; 5 and any other code count as a dismissal.
	 */
	public static void trackIapDialogAction(int action) {
		String act = "dismiss_dialog";
		switch (action) {
			case 3:
				act = "click_purchase";
				break;
			case 4:
				act = "click_restore_purchase";
				break;
			case 5:
				act = "dismiss_dialog";
				break;
		}
		Map<ParamKey, String> params = new HashMap<>();
		params.put(AnalyticsParam.ACTION, act);
		trackEvent(AnalyticsEvent.IAP_DIALOG_ACTION, params);
	}

	/**
	 * Shares codes 3 and 5 with trackIapDialogAction and adds 6 for watching the ad; unknown codes
	 * count as a dismissal.
	 */
	public static void trackRewardedAdAction(int action) {
		String act = "dismiss_dialog";
		switch (action) {
			case 3:
				act = "click_purchase";
				break;
			case 5:
				act = "dismiss_dialog";
				break;
			case 6:
				act = "click_watch_ad";
				break;
		}
		Map<ParamKey, String> params = new HashMap<>();
		params.put(AnalyticsParam.ACTION, act);
		trackEvent(AnalyticsEvent.REWARDED_AD_DIALOG_ACTION, params);
	}

	/**
	 * Copies each entry into a map keyed by the ParamKey's string, so enum keys become plain
	 * snake_case strings.
	 */
	public static void trackEvent(EventName event, Map<ParamKey, String> params) {
		if (shouldShowIap()) {
			Map<String,String> eventValues = new HashMap<>();
			for (Map.Entry entry: params.entrySet()) {
				eventValues.put(((ParamKey) entry.getKey()).getKey(), (String)entry.getValue());
			}
			event.getName();
		}
	}
}
