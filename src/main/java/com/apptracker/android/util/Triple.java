/*
 * Passes a string to BuildConfig.m and returns that call's result.
 */
package com.apptracker.android.util;

import com.apptracker.android.BuildConfig;

public class Triple
{
	public static String decode(String s)
	{
		return BuildConfig.m(s);
	}
}
