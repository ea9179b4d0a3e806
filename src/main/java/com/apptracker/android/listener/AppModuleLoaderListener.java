/*
 * Callbacks telling a module loader that a module finished loading or changed its display state.
 */
package com.apptracker.android.listener;

public interface AppModuleLoaderListener
{
	public void onModuleCompleted(String message, boolean response, boolean caching);

	public void onModuleDisplayed(boolean displayed);
}
