package com.apptracker.android.util;

import android.util.Log;

/**
 * The SDK's log: d/i/w/e and printStackTrace under the tag given, ui/uw/ue for the SDK's
 * messages to the app's developer under the SDK's own tag.
 */
public class AppLog
{
	static final String TAG = "AppTracker";

	public static void d(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg)
	{
		Log.i(tag, msg);
	}

	public static void w(String tag, String msg)
	{
		Log.w(tag, msg);
	}

	public static void e(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void printStackTrace(String tag, Exception e)
	{
		Log.e(tag, String.valueOf(e), e);
	}

	public static void ui(String msg)
	{
		Log.i(TAG, msg);
	}

	public static void uw(String msg)
	{
		Log.w(TAG, msg);
	}

	public static void ue(String msg)
	{
		Log.e(TAG, msg);
	}
}
