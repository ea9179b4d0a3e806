/*
 * decode returns its argument unchanged, as BuildConfig.m does.
 */
package com.apptracker.android.re;

import com.apptracker.android.BuildConfig;

public class AppWakeLock
{
	public static String decode(String s)
	{
		return BuildConfig.m(s);
	}
}
