/*
 * Parsed once from the server's JSON object with opt getters, so an absent key leaves 0, false or
 * null, except rewardNotifierPercent, which falls back to -1. Every member holding a JSON array,
 * under whatever key, is kept as a string list in urlLists, and each tracking getter looks up one
 * fixed key there. Serializable so AppModuleCache can write it to its cache folder and read it
 * back; mediaLocalPath alone has a setter and never comes from the JSON.
 */
package com.apptracker.android.module;

import com.apptracker.android.BuildConfig;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A video ad as the server sends it, its keys named like its getters; an absent URL list is empty.
 */
public class AppAd implements Serializable
{
	/**
	 * A fixed UID keeps ads saved by AppModuleCache.saveAd readable after changes to this class
	 * that serialization treats as compatible.
	 */
	private static final long serialVersionUID=1L;

	private int height;
	private int width;
	/**
	 * AppModuleCache names cache files from placement, "_" and this value; for example placement
	 * "video" with timeStamp 42 gives "video_42" before the extension.
	 */
	private long timeStamp;
	private double maskAlpha;
	private int closePosition;
	private int allowSkip;
	private int allowRewardNotifier;
	private int rewardNotifierPercent;
	private boolean autoPlay;
	private boolean displayOnComplete;
	private boolean keepAspectRatio;
	private boolean openNative;
	private String mediaUrl;
	private String mediaLocalPath;
	private String marketplaceAppId;
	private String backgroundHtml;
	private String overlayHtml;
	private String startingHtml;
	private String endingHtml;
	private String invitationHtml;
	private HashMap<String, ArrayList<String>> urlLists=new HashMap<String, ArrayList<String>>();

	public AppAd(JSONObject object)
	{
		height=object.optInt("height");
		width=object.optInt("width");
		timeStamp=object.optLong("timeStamp");
		// Without the explicit 0, optDouble would return NaN for a missing or non-numeric value.
		maskAlpha=object.optDouble("maskAlpha", 0);
		closePosition=object.optInt("closePosition");
		allowSkip=object.optInt("allowSkip");
		allowRewardNotifier=object.optInt("allowRewardNotifier");
		rewardNotifierPercent=object.optInt("rewardNotifierPercent", -1);
		autoPlay=object.optBoolean("autoPlay");
		displayOnComplete=object.optBoolean("displayOnComplete");
		keepAspectRatio=object.optBoolean("keepAspectRatio");
		openNative=object.optBoolean("openNative");
		// Null when the key is absent; a number comes back as its text, so 5 becomes "5".
		mediaUrl=object.optString("mediaUrl", null);
		marketplaceAppId=object.optString("marketplaceAppId", null);
		backgroundHtml=object.optString("backgroundHtml", null);
		overlayHtml=object.optString("overlayHtml", null);
		startingHtml=object.optString("startingHtml", null);
		endingHtml=object.optString("endingHtml", null);
		invitationHtml=object.optString("invitationHtml", null);
		// Scans all keys, not only the known ones: {"height":50,"impressionUrls":["a","b"]} puts
		// only impressionUrls, mapped to [a, b], into urlLists, since height holds no array.
		for(Iterator<String> keys=object.keys(); keys.hasNext();)
		{
			String key=keys.next();
			JSONArray array=object.optJSONArray(key);
			if(array!=null)
			{
				urlLists.put(key, jsonArrayToArrayList(array));
			}
		}
	}

	/**
	 * Converts each element with optString, so [1,"x"] becomes ["1","x"].
	 */
	public static ArrayList<String> jsonArrayToArrayList(JSONArray array)
	{
		ArrayList<String> list=new ArrayList<String>();
		for(int ix=0;ix<array.length();ix++)
		{
			list.add(array.optString(ix));
		}
		return list;
	}

	public static String decodeString(String s)
	{
		return BuildConfig.m(s);
	}

	/**
	 * Returns the stored list itself, so a caller's changes alter this ad; for an absent key it
	 * returns a fresh empty list, so changes to that list are lost.
	 */
	private ArrayList<String> getUrls(String key)
	{
		ArrayList<String> urls=urlLists.get(key);
		return urls!=null ? urls : new ArrayList<String>();
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}

	public long getTimeStamp()
	{
		return timeStamp;
	}

	public double getMaskAlpha()
	{
		return maskAlpha;
	}

	public int getClosePosition()
	{
		return closePosition;
	}

	public int getAllowSkip()
	{
		return allowSkip;
	}

	public int getAllowRewardNotifier()
	{
		return allowRewardNotifier;
	}

	public int getRewardNotifierPercent()
	{
		return rewardNotifierPercent;
	}

	public boolean isAutoPlay()
	{
		return autoPlay;
	}

	public boolean isDisplayOnComplete()
	{
		return displayOnComplete;
	}

	public boolean isKeepAspectRatio()
	{
		return keepAspectRatio;
	}

	public boolean isOpenNative()
	{
		return openNative;
	}

	public String getMediaUrl()
	{
		return mediaUrl;
	}

	/**
	 * Null until setMediaLocalPath runs; AppModuleCache.deleteInvalidVideos keeps only those
	 * non-ad cached files whose path some saved ad holds here.
	 */
	public String getMediaLocalPath()
	{
		return mediaLocalPath;
	}

	public void setMediaLocalPath(String mediaLocalPath)
	{
		this.mediaLocalPath=mediaLocalPath;
	}

	public String getMarketplaceAppId()
	{
		return marketplaceAppId;
	}

	public String getBackgroundHtml()
	{
		return backgroundHtml;
	}

	public String getOverlayHtml()
	{
		return overlayHtml;
	}

	public String getStartingHtml()
	{
		return startingHtml;
	}

	public String getEndingHtml()
	{
		return endingHtml;
	}

	public String getInvitationHtml()
	{
		return invitationHtml;
	}

	/**
	 * Each list getter reads the key named like itself without "get" and with a lower-case
	 * initial; for example getMediaProgress25Urls reads "mediaProgress25Urls".
	 */
	public ArrayList<String> getImpressionUrls()
	{
		return getUrls("impressionUrls");
	}

	public ArrayList<String> getClickTrackingUrls()
	{
		return getUrls("clickTrackingUrls");
	}

	public ArrayList<String> getCloseTrackingUrls()
	{
		return getUrls("closeTrackingUrls");
	}

	public ArrayList<String> getMediaStartUrls()
	{
		return getUrls("mediaStartUrls");
	}

	public ArrayList<String> getMediaProgress25Urls()
	{
		return getUrls("mediaProgress25Urls");
	}

	public ArrayList<String> getMediaProgress50Urls()
	{
		return getUrls("mediaProgress50Urls");
	}

	public ArrayList<String> getMediaProgress75Urls()
	{
		return getUrls("mediaProgress75Urls");
	}

	public ArrayList<String> getMediaEndUrls()
	{
		return getUrls("mediaEndUrls");
	}

	public ArrayList<String> getMediaSkipUrls()
	{
		return getUrls("mediaSkipUrls");
	}

	public ArrayList<String> getMediaMuteUrls()
	{
		return getUrls("mediaMuteUrls");
	}

	public ArrayList<String> getMediaUnmuteUrls()
	{
		return getUrls("mediaUnmuteUrls");
	}

	public ArrayList<String> getMediaPauseUrls()
	{
		return getUrls("mediaPauseUrls");
	}

	public ArrayList<String> getMediaResumeUrls()
	{
		return getUrls("mediaResumeUrls");
	}

	public ArrayList<String> getMediaReplayUrls()
	{
		return getUrls("mediaReplayUrls");
	}

	public ArrayList<String> getMediaFullscreenUrls()
	{
		return getUrls("mediaFullscreenUrls");
	}

	public ArrayList<String> getMediaExitFullscreenUrls()
	{
		return getUrls("mediaExitFullscreenUrls");
	}

	public ArrayList<String> getMediaAcceptInvitationUrls()
	{
		return getUrls("mediaAcceptInvitationUrls");
	}
}
