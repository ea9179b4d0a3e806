package com.apptracker.android.module;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads a placement's video ad: asks the server for it, has its media cached, then shows it
 * when no module of this loader is on screen.
 */
public class AppModuleLoader implements AppModuleLoaderListener
{
	private Context context;
	private String placement;
	private AppAd ad;
	private boolean moduleDisplayed;

	public AppModuleLoader(Context context, String placement)
	{
		this.context=context;
		this.placement=placement;
	}

	public void load()
	{
		AppRequest.requestModule(placement, null, AppTracker.getApiKey(), new AppListener() {
			@Override
			public void onServerSync(ArrayList<String> responseList) {
				String content=responseList==null ? null : getContentFromResponse(responseList, placement);
				try
				{
					ad=new AppAd(new JSONObject(content));
					AppVideoModuleController.loadVideoFile(ad, placement, AppModuleLoader.this, true, false);
				}
				catch(Exception e)
				{
					AppLog.ue("No video ad for placement "+placement);
				}
			}
		});
	}

	@Override
	public void onModuleCompleted(String message, boolean response, boolean caching)
	{
		if(ad!=null && !moduleDisplayed && AppModuleCache.getFileName(placement, ad, "").exists())
		{
			AppVideoModuleController controller=new AppVideoModuleController(context, this);
			controller.setListener(AppTracker.getModuleListener());
			controller.loadingModule(context, placement, ad);
		}
	}

	@Override
	public void onModuleDisplayed(boolean displayed)
	{
		moduleDisplayed=displayed;
	}

	/**
	 * The text of member name of the first reply's JSON object, or null when there is none.
	 */
	public static String getContentFromResponse(ArrayList<String> responseList, String name)
	{
		try
		{
			return new JSONObject(responseList.get(0)).optString(name, null);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * The URLs of the apps to check that are installed: the reply lists them under "apps",
	 * each with its package name (marketplaceAppId) and its URL.
	 */
	public static List<String> parseAcArrayFromServerData(Context context, JSONObject data)
	{
		List<String> urls=new ArrayList<String>();
		JSONArray apps=data.optJSONArray("apps");
		for(int ix=0;apps!=null && ix<apps.length();ix++)
		{
			JSONObject app=apps.optJSONObject(ix);
			if(app!=null && AppDeviceParamaters.isPackageInstalled(context, app.optString("marketplaceAppId")))
			{
				urls.add(app.optString("url"));
			}
		}
		return urls;
	}

	public static boolean canOpenDeeplink(Context context, String uri)
	{
		if(uri==null || "".equals(uri))
		{
			return false;
		}
		return !context.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), 0).isEmpty();
	}

	public static void trackAppInstall(String url)
	{
		AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
	}

	public static void openExternalURL(Context context, String url)
	{
		if(url==null || "".equals(url))
		{
			return;
		}
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
