/*
 * An Intent can't carry the controller object, so startActivity parks it in a static field, and
 * onCreate takes it and clears the field. Pause, resume and configuration changes are then
 * forwarded to that controller.
 */
package com.apptracker.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * The full-screen activity that shows a video ad through its controller.
 */
public class AppModuleActivity extends Activity
{
	/**
	 * Holds one pending controller; a second startActivity before onCreate replaces the first.
	 */
	private static AppVideoModuleController startingController;

	private AppVideoModuleController controller;

	public static void startActivity(Context context, AppVideoModuleController controller, AppAd ad)
	{
		startingController=controller;
		Intent intent=new Intent(context, AppModuleActivity.class);
		// Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
		if(!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		controller=startingController;
		// onCreate needs a controller parked by startActivity; clearing the field drops the static
		// reference once it is handed over.
		startingController=null;
		controller.displayModuleInCurrentActity(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		controller.pause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		controller.resume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		controller.updateLayout(newConfig.orientation);
	}

	public void callFinish()
	{
		finish();
	}
}
