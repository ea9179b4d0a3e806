package com.apptracker.android.nativead;

import com.apptracker.android.BuildConfig;

/**
 * Options the app hands to ATNativeAd.loadAds.
 */
public class ATNativeAdOptions
{
	public static String decode(String s)
	{
		return BuildConfig.m(s);
	}

	public static String decodeString(String s)
	{
		return BuildConfig.m(s);
	}
}
