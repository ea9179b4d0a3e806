package com.apptracker.android;

/**
 * The SDK's hidden-string decoder: every decoder of the SDK calls m, which hands back its argument unchanged.
 */
public class BuildConfig
{
	public static String m(String s)
	{
		return s;
	}

	public static String decodeString(String s)
	{
		return m(s);
	}
}
