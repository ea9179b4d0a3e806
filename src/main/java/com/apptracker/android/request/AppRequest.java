package com.apptracker.android.request;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppLog;

import java.net.URL;
import java.util.ArrayList;
import java.util.Scanner;

public class AppRequest
{
	public enum TYPE
	{
		MODULE
	}

	/**
	 * Asks the server which apps to check before the module's ads.
	 */
	public static void requestAc(Context context, TYPE type, String toTrack, String apiKey, String module, AppListener listener)
	{
		requestModule("ac/"+module, toTrack, apiKey, listener);
	}

	public static void requestNative(Context context, TYPE type, String toTrack, String apiKey, ATNativeAdOptions options, String module, AppListener listener)
	{
		requestModule(module, toTrack, apiKey, listener);
	}

	/**
	 * GETs the module's path on the server URL setting, with the API key, toTrack when given
	 * and the session that the server asked to store.
	 */
	public static void requestModule(String module, String toTrack, String apiKey, AppListener listener)
	{
		String url=AppTracker.getServerUrl()+"/"+module+"?apiKey="+Uri.encode(apiKey);
		if(toTrack!=null)
		{
			url+="&toTrack="+Uri.encode(toTrack);
		}
		if(AppTracker.getSessionStore()!=null)
		{
			url+="&session="+Uri.encode(AppTracker.getSessionStore());
		}
		AppTrackTask task=new AppTrackTask();
		task.setListener(listener);
		launchTask(task, new String[]{url});
	}

	/**
	 * Runs the task on the thread pool, so that tracking calls don't queue behind one another.
	 */
	public static void launchTask(AppTrackTask task, String[] urls)
	{
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
	}

	/**
	 * GETs each URL in order and hands the listener the reply bodies, or null when the server can't be reached.
	 */
	public static class AppTrackTask extends AsyncTask<String, Void, ArrayList<String>>
	{
		private AppListener listener;

		public void setListener(AppListener listener)
		{
			this.listener=listener;
		}

		@Override
		protected ArrayList<String> doInBackground(String... urls)
		{
			ArrayList<String> responseList=new ArrayList<String>();
			try
			{
				for(String url : urls)
				{
					Scanner scanner=new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
					responseList.add(scanner.hasNext() ? scanner.next() : "");
					scanner.close();
				}
			}
			catch(Exception e)
			{
				AppLog.printStackTrace("", e);
				return null;
			}
			return responseList;
		}

		@Override
		protected void onPostExecute(ArrayList<String> responseList)
		{
			if(listener!=null)
			{
				listener.onServerSync(responseList);
			}
		}
	}
}
