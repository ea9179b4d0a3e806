package com.apptracker.android.track;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.util.AppDeviceParamaters;

/**
 * Started by a native ad's click: until the detection time has passed, checks whether the clicked
 * app is installed; when it is, calls the detection URL once and stops.
 */
public class AppTrackerService extends Service
{
	static final int CHECK_INTERVAL=10*1000;

	private Handler handler=new Handler();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String appId=intent.getStringExtra(ATNativeAdOptions.decode(""));
		final long clickTime=intent.getLongExtra(AppWakeLock.decode(""), 0);
		final int detectionTime=intent.getIntExtra(ATNativeAdOptions.decode(""), 0);
		final String detectionUrl=intent.getStringExtra(AppWakeLock.decode(""));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if(AppDeviceParamaters.isPackageInstalled(AppTrackerService.this, appId))
				{
					AppModuleLoader.trackAppInstall(detectionUrl);
					stopSelf();
				}
				else if(System.currentTimeMillis()-clickTime>detectionTime*1000L)
				{
					stopSelf();
				}
				else
				{
					handler.postDelayed(this, CHECK_INTERVAL);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
