/*
 * A list of ATNativeAd; setAds swaps its contents for the given ads, and both decode helpers
 * return their argument unchanged through BuildConfig.m.
 */
package com.apptracker.android.nativead;

import com.apptracker.android.BuildConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The ads that ATNativeAd.loadAds hands to the app's listener.
 */
public class ATNativeAdCollection extends ArrayList<ATNativeAd>
{
	public void setAds(List<ATNativeAd> ads)
	{
		clear();
		addAll(ads);
	}

	public static String decode(String s)
	{
		return BuildConfig.m(s);
	}

	public static String decodeString(String s)
	{
		return BuildConfig.m(s);
	}
}
