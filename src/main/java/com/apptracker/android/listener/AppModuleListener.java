package com.apptracker.android.listener;

/**
 * The app's listener for the video ad module.
 */
public interface AppModuleListener
{
	public void onModuleLoaded(String placement);

	public void onModuleClicked(String placement);

	public void onModuleClosed(String placement);
}
