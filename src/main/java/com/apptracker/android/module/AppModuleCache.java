package com.apptracker.android.module;

import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * The video module's cache: a folder under the app's cache dir that holds the saved ads and their media.
 */
public class AppModuleCache
{
	public static String getCacheRoot()
	{
		File root=new File(AppTracker.getContext().getCacheDir(), "apptracker");
		root.mkdirs();
		return root.getPath();
	}

	public static File getFileName(String placement, AppAd ad, String ext)
	{
		return new File(getCacheRoot(), placement+"_"+ad.getTimeStamp()+ext);
	}

	public static boolean saveAd(File file, AppAd ad)
	{
		try
		{
			ObjectOutputStream out=new ObjectOutputStream(new FileOutputStream(file));
			out.writeObject(ad);
			out.close();
			return true;
		}
		catch(IOException e)
		{
			AppLog.printStackTrace("", e);
			return false;
		}
	}

	/**
	 * The ad saved in the file, or null when the file holds none.
	 */
	static AppAd loadAd(File file)
	{
		try
		{
			ObjectInputStream in=new ObjectInputStream(new FileInputStream(file));
			try
			{
				return (AppAd)in.readObject();
			}
			finally
			{
				in.close();
			}
		}
		catch(Exception e)
		{
			return null;
		}
	}

	/**
	 * Deletes the cached files that bear the time stamp of the ad saved in the file.
	 */
	public static boolean deleteFilesByTimeStampOfAdFile(File adFile)
	{
		AppAd ad=loadAd(adFile);
		if(ad==null)
		{
			return false;
		}
		for(File file : new File(getCacheRoot()).listFiles())
		{
			if(file.getName().contains("_"+ad.getTimeStamp()))
			{
				file.delete();
			}
		}
		return true;
	}

	/**
	 * Deletes the cached media that no saved ad refers to.
	 */
	public static void deleteInvalidVideos()
	{
		HashSet<String> used=new HashSet<String>();
		ArrayList<File> media=new ArrayList<File>();
		for(File file : new File(getCacheRoot()).listFiles())
		{
			AppAd ad=loadAd(file);
			if(ad!=null)
			{
				used.add(ad.getMediaLocalPath());
			}
			else
			{
				media.add(file);
			}
		}
		for(File file : media)
		{
			if(!used.contains(file.getPath()))
			{
				file.delete();
			}
		}
	}
}
