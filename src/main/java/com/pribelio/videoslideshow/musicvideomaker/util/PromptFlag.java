/*
 * Names three prompt and test settings. Each constant carries the string key that getKey returns
 * through KeyProvider.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import com.torletro.util.config.KeyProvider;

public enum PromptFlag
    implements KeyProvider
{
	SETTING_SHOW_RATE_US("setting_show_rate_us"),
	PRODUCE_SHOW_RATE_US("produce_show_rate_us"),
    IAP_PRICE_TEST("iap_price_test");

	public final String key;

	private PromptFlag(String s)
	{
		key = s;
	}

	@Override
	public final String getKey()
	{
		return key;
	}

}
