/*
 * Callbacks an app gets when native ads load, fail or are clicked.
 */
package com.apptracker.android.nativead;

public interface ATNativeListener
{
	public void onAdsLoaded(ATNativeAdCollection ads);

	public void onAdsFailed(String message);

	public void onAdClicked(ATNativeAd ad);
}
