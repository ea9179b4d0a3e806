/*
 * Keeps the SDK's process-wide settings in static fields. startSession stores the application
 * context and the API key. Each setter stores a value that its getter returns unchanged, and
 * loadModule builds an AppModuleLoader from the stored context. No value is checked or reset, so
 * each getter returns null, or zero for the orientation, until its setter has run. startSession
 * must run before loadModule, or the loader gets a null context.
 */
package com.apptracker.android.track;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeListener;

/**
 * The SDK's front: the app starts it with its API key and sets the values that the SDK reads.
 */
public class AppTracker
{
	private static Context context;
	private static String apiKey;
	private static String serverUrl;
	private static String sessionStore;
	/**
	 * This is an int, so it stays 0 until setAdOrientation is called.
	 */
	private static int adOrientation;
	private static String ageRange;
	private static String gender;
	private static String framework;
	private static ATNativeListener nativeListener;
	private static AppModuleListener moduleListener;

	public static void startSession(Context context, String apiKey)
	{
		// Stores the application context instead of the caller's, so an activity passed in is not
		// held by this static field after the activity ends. A null context throws here.
		AppTracker.context=context.getApplicationContext();
		AppTracker.apiKey=apiKey;
	}

	/**
	 * Asks the server for the placement's video ad, caches its media and then shows it.
	 */
	public static void loadModule(String placement)
	{
		// Uses the context saved by startSession; before that call it is null.
		new AppModuleLoader(context, placement).load();
	}

	public static boolean isInternetAvailable(Context context)
	{
		NetworkInfo info=((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, so the null test comes
		// first and gives false.
		return info!=null && info.isConnected();
	}

	public static Context getContext()
	{
		return context;
	}

	public static String getApiKey()
	{
		return apiKey;
	}

	public static void setServerUrl(String serverUrl)
	{
		AppTracker.serverUrl=serverUrl;
	}

	public static String getServerUrl()
	{
		return serverUrl;
	}

	public static void setSessionStore(String sessionStore)
	{
		AppTracker.sessionStore=sessionStore;
	}

	public static String getSessionStore()
	{
		return sessionStore;
	}

	public static void setAdOrientation(int adOrientation)
	{
		AppTracker.adOrientation=adOrientation;
	}

	public static int getAdOrientation()
	{
		return adOrientation;
	}

	public static void setAgeRange(String ageRange)
	{
		AppTracker.ageRange=ageRange;
	}

	public static String getAgeRange()
	{
		return ageRange;
	}

	public static void setGender(String gender)
	{
		AppTracker.gender=gender;
	}

	public static String getGender()
	{
		return gender;
	}

	public static void setFramework(String framework)
	{
		AppTracker.framework=framework;
	}

	public static String getFramework()
	{
		return framework;
	}

	public static void setNativeListener(ATNativeListener nativeListener)
	{
		AppTracker.nativeListener=nativeListener;
	}

	public static ATNativeListener getNativeListener()
	{
		return nativeListener;
	}

	public static void setModuleListener(AppModuleListener moduleListener)
	{
		AppTracker.moduleListener=moduleListener;
	}

	public static AppModuleListener getModuleListener()
	{
		return moduleListener;
	}
}
