/*
 * Which image of a native ad downloadImage fetches.
 */
package com.apptracker.android.nativead;

public enum ATNativeAdImageType
{
	ATNativeAdImageTypeCover,
	ATNativeAdImageTypeIcon
}
