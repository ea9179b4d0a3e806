/*
 * Loads native ads from a server, builds one ad object per JSON entry, and reports impressions,
 * clicks and video events by launching a tracking task per URL. loadAds may first send a module
 * request, at most once per 24 hours, that can launch extra tracking tasks; every one of its
 * branches then calls requestAds, which parses the response and hands the listener either a
 * collection or a failure message. A static flag drops overlapping requests, and a static weak map
 * from view to ad keeps each view bound to one ad at a time. registerViewForInteraction puts click
 * and touch listeners on a view tree and starts a visibility watcher whose callback sends
 * impressions, while unregisterView undoes that. Images are fetched on an AsyncTask and returned
 * through a listener.
 */
package com.apptracker.android.nativead;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.apptracker.android.listener.AppListener;
import com.apptracker.android.module.AppAd;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.re.AppWakeLock;
import com.apptracker.android.request.AppRequest;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.track.AppTrackerService;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.Triple;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATNativeAd
{
	/**
	 * Event codes passed to doTrackEvent to report actions taken with a video ad.
	 */
	public static int ATNativeAdTrackStart=0;
	public static int ATNativeAdTrackProgress25=1;
	public static int ATNativeAdTrackProgress50=2;
	public static int ATNativeAdTrackProgress75=3;
	public static int ATNativeAdTrackEnd=4;
	public static int ATNativeAdTrackMute=5;
	public static int ATNativeAdTrackUnmute=6;
	public static int ATNativeAdTrackPause=7;
	public static int ATNativeAdTrackResume=8;
	public static int ATNativeAdTrackReplay=9;
	public static int ATNativeAdTrackFullscreen=10;
	public static int ATNativeAdTrackExitFullscreen=11;
	public static int ATNativeAdTrackAcceptInvitation=12;
	public static int ATNativeAdTrackSkip=13;
	
	/**
	 * Shared by all callers. requestAds sets it before the network call and clears it at the end
	 * of its response callback, so any request started in between is dropped with a log and its
	 * listener is never called.
	 */
	static boolean requestInFlight=false;
	
	/**
	 * Set to true if we notify of impression. This is used so that registerViewForInteraction 
	 * does not keep sending impression events.
	 */
	boolean impressionSent=false;

	/**
	 * Set to true if the click url was already tracked.
	 */
	boolean clickTracked=false;
	
	/**
	 * Maps each registered view to the ad now bound to it. Keys are held weakly by the map and
	 * values through WeakReference, so the map itself keeps neither a view nor an ad alive.
	 * registerViews reads it to unbind an earlier ad from the same view, and unregisterView checks
	 * it before clearing.
	 */
	private static WeakHashMap<View, WeakReference<ATNativeAd>> _adsByView = new WeakHashMap<View, WeakReference<ATNativeAd>>();
	
	/**
	 * View cached here
	 */
	private View registeredView;
	
	/**
	 * Watches the registered view's visibility to trigger impression tracking.
	 */
	ViewWatcher viewWatcher;
	
	/**
	 * Click listener used for both click and touch event
	 */
	ViewClickTouchListener clickTouchListener;
	
	/**
	 * Save the user's touch listener since we need to catch the event too 
	 */
	private View.OnTouchListener userTouchListener;
	
	/**
	 * Holds references to the views that received the click and touch listeners
	 */
	private List<View> registeredViews=new ArrayList<View>();
	
	// ------------------- REQUEST
	
	public static void loadAds(
			final Context context, final ATNativeListener listener, final ATNativeAdOptions options)
	{
    	AppLog.ui(AppWakeLock.decode(""));
		SharedPreferences prefs=context.getSharedPreferences(ATNativeAdOptions.decode(""), 0);
		long lastEnabledCheck=prefs.getLong(AppWakeLock.decode(""),0);
		// The module request runs when the stored value is 0 or older than 24*60*60*1000 =
		// 86,400,000 ms; a value saved at time T skips it at T+3,600,000 and runs it at
		// T+90,000,000.
		if(lastEnabledCheck==0 || (System.currentTimeMillis()-lastEnabledCheck)>(24*60*60*1000))
		{
			SharedPreferences.Editor editor=prefs.edit();
			// The current time is written and committed before the request is sent, not after its
			// reply.
			editor.putLong(ATNativeAdOptions.decode(""), System.currentTimeMillis());
			editor.commit();
			final AppRequest.TYPE type=AppRequest.TYPE.MODULE;
			final String toTrack=null;
			// Every branch of this callback ends in requestAds: a null response, empty content, no
			// parsed paths, or any exception while parsing. The module reply therefore never stops
			// the ad request.
			AppRequest.requestAc(
					context,
					type,
					toTrack,
					AppTracker.getApiKey(),
					"native",
					new AppListener() {
						@Override
						public void onServerSync(ArrayList<String> responseList) {
							if (responseList != null) {
								String content=AppModuleLoader.getContentFromResponse(responseList,"native");
								if(content==null || content.length()==0){
									requestAds(context, listener, options);
								}
								else if(content.length()>0){
									try {
										JSONObject jobj = new JSONObject(content);
										List<String> paths = AppModuleLoader.parseAcArrayFromServerData(context, jobj);
										// With paths found, they go out as one tracking task, and
										// the ad request waits for that task's callback.
										if(paths!=null && paths.size() > 0 ) {
											AppRequest.AppTrackTask t = new AppRequest.AppTrackTask();
											t.setListener(new AppListener() {
												@Override
												public void onServerSync(ArrayList<String> responseList) {
													requestAds(context, listener, options);
												}
											});
											AppRequest.launchTask(t, paths.toArray(new String[0]));
										}
										else {
											requestAds(context, listener, options);
										}
									} catch(Exception e){
										requestAds(context, listener, options);
									}
								}
							}
							else {
								requestAds(context, listener, options);
							}
						}
					});
		}
		else {
			requestAds(context, listener, options);
		}
	}
	
	/**
	 * We set a flag to tell if a request is currently underway. We can't be making
	 * new ad requests, since the same ads will be returned to those views and 
	 * the impressions will potentially be lost (because the old views will not get
	 * visibility notifications.)
	 * 
	 * @param context
	 * @param listener
	 * @param options
	 */
	private static void requestAds(
			final Context context, final ATNativeListener listener, final ATNativeAdOptions options)
	{
		// Guard against overlapping requests; see requestInFlight.
		if(requestInFlight)
		{
			AppLog.uw(ATNativeAdOptions.decode(""));
			return;
		}
		requestInFlight=true;
		final AppRequest.TYPE type=AppRequest.TYPE.MODULE;
		final String toTrack=null;
		AppRequest.requestNative(
			context, 
			type, 
			toTrack, 
			AppTracker.getApiKey(), 
			options,
			"native", 
			new AppListener() {
				@Override
				public void onServerSync(ArrayList<String> responseList) {
					if (responseList != null) {
						String content=AppModuleLoader.getContentFromResponse(responseList,"native");
						// Failure messages come from the outcome: null or empty content and zero
						// parsed ads give "no fill", an exception while parsing gives "data
						// error", and a null response list gives "network unavailable".
						if(content!=null)
						{
							if(content.length()>0)
							{
								try {
									JSONObject jobj = new JSONObject(content);
									List<ATNativeAd> ads=parseAds(context,jobj);
									// parseAds returns null when the ad array can't be read and an
									// empty list when an installed promoted app was detected; both
									// give "no fill".
									if(ads==null)
									{
										onAdsFailed(listener, "no fill");
									}
									else
									{
						            	if(ads.size()==0)
						            	{
											onAdsFailed(listener, "no fill");
						            	}
						            	else
						            	{
											ATNativeAdCollection collection=new ATNativeAdCollection();
											collection.setAds(ads);
											notifyAdsLoaded(listener,collection);
						            	}
									}
								}
								catch(Exception e){
									AppLog.e("",AppWakeLock.decode("")+e.getMessage());
									AppLog.printStackTrace("",e);
									onAdsFailed(listener, "data error");
								}
							}
							else {
								AppLog.e("",ATNativeAdCollection.decode(""));
								onAdsFailed(listener, "no fill");
				            }
						}
						else
						{
							onAdsFailed(listener, "no fill");
						}
					}
					else
					{
						AppLog.e("",AppWakeLock.decode(""));
						AppLog.ue(ATNativeAdCollection.decode(""));
						onAdsFailed(listener, "network unavailable");
					}
					// Cleared only after the listener has been told, so a new request started from
					// inside onAdsLoaded or onAdsFailed is still dropped.
					requestInFlight=false;
				}
			});
	}
	
	/**
	 * A null listener is allowed; the result is then only logged.
	 */
	private static void notifyAdsLoaded(ATNativeListener listener, ATNativeAdCollection collection)
	{
		AppLog.ui(AppWakeLock.decode(""));

		if(listener!=null)
		{
			listener.onAdsLoaded(collection);
		}
	}
	
	/**
	 * Public, so other code can report a failure through the same log-and-notify path.
	 */
	public static void onAdsFailed(final ATNativeListener listener, String message)
	{
		AppLog.ui(AppWakeLock.decode("")+message);

		if(listener!=null)
		{
			listener.onAdsFailed(message);
		}
	}
	
	// --------------------- CONSTRUCTOR
	
	String title;
	/**
	 * Ad fields stay null, or 0 for duration, when their JSON key is absent. A null title marks an
	 * ad that parseAds discards.
	 */
	String description;
	String callToAction;
	String mediaType;
	int duration;
	String landscapeImageUrl;
	String portraitImageUrl;
	List<String> startUrls;
	List<String> progress25Urls;
	List<String> progress50Urls;
	List<String> progress75Urls;
	List<String> endUrls;
	List<String> muteUrls;
	List<String> unmuteUrls;
	List<String> pauseUrls;
	List<String> resumeUrls;
	List<String> replayUrls;
	List<String> fullscreenUrls;
	List<String> exitFullscreenUrls;
	List<String> acceptInvitationUrls;
	List<String> skipUrls;
	String mediaUrl;
	String iconUrl;
	String marketplaceAppId;
	String clickUrl;
	List<String> impressionUrls;
	List<String> clickTrackingUrls;
	
	String appDetectedTrackingUrl="";
	/**
	 * 60*60*24*30 is 2,592,000. It is kept unless the ad JSON sets appDetectedTime and is passed
	 * unchanged to the service in handleClick.
	 */
	int appDetectedTime=60*60*24*30;
	/**
	 * Becomes true only when the JSON value appDetectedOpen is exactly 1.
	 */
	boolean appDetected=false;
	
	/**
	 * JSON field names read by the constructor and by parseAds.
	 */
	static final String KEY_APP_DETECTED_OPEN="appDetectedOpen";
	static final String KEY_MEDIA_EXIT_FULLSCREEN_URLS="mediaExitFullscreenUrls";
	static final String KEY_CLICK_TRACKING_URLS="clickTrackingUrls";
	static final String KEY_APP_DETECTED_TRACKING_URL="appDetectedTrackingUrl";
	static final String KEY_CLICK_URL="clickUrl";
	static final String KEY_MARKETPLACE_APP_ID="marketplaceAppId";
	static final String KEY_IMPRESSION_URLS="impressionUrls";
	static final String KEY_ICON_URL="iconUrl";
	static final String KEY_IMAGE_URL_PORTRAIT="imageUrlPortrait";
	static final String KEY_IMAGE_URL_LANDSCAPE="imageUrlLandscape";
	static final String KEY_DURATION="duration";
	static final String KEY_VIDEO="video";
	static final String KEY_TEXT_CALL_TO_ACTION="textCallToAction";
	static final String KEY_TEXT_DESCRIPTION          ="textDescription";
	static final String KEY_TEXT_TITLE       ="textTitle";
	static final String KEY_MEDIA_URL = "mediaUrl";
	static final String KEY_MEDIA_TYPE= "mediaType";
	static final String KEY_MEDIA_START_URLS       ="mediaStartUrls";
	static final String KEY_MEDIA_PROGRESS_25_URLS      ="mediaProgress25Urls";
	static final String KEY_MEDIA_PROGRESS_50_URLS      ="mediaProgress50Urls";
	static final String KEY_MEDIA_PROGRESS_75_URLS    ="mediaProgress75Urls";
	static final String KEY_MEDIA_END_URLS="mediaEndUrls";
	static final String KEY_MEDIA_SKIP_URLS="mediaSkipUrls";
	static final String KEY_MEDIA_MUTE_URLS="mediaMuteUrls";
	static final String KEY_MEDIA_UNMUTE_URLS="mediaUnmuteUrls";
	static final String KEY_MEDIA_PAUSE_URLS="mediaPauseUrls";
	static final String KEY_MEDIA_RESUME_URLS="mediaResumeUrls";
	static final String KEY_MEDIA_REPLAY_URLS="mediaReplayUrls";
	static final String KEY_MEDIA_FULLSCREEN_URLS="mediaFullscreenUrls";
	static final String KEY_MEDIA_ACCEPT_INVITATION_URLS="mediaAcceptInvitationUrls";
	static final String KEY_APP_DETECTED_TIME="appDetectedTime";
	
	/**
	 * Each field is set only when its key exists. If a value has the wrong type, the JSONException
	 * sets title to null so parseAds drops the ad, and fields read before the error keep their
	 * values.
	 */
	public ATNativeAd(JSONObject object)
	{
		try
		{
			if(object.has(ATNativeAd.KEY_TEXT_TITLE))
			{
				this.title=object.getString(ATNativeAd.KEY_TEXT_TITLE);
			}
			if(object.has(ATNativeAd.KEY_TEXT_DESCRIPTION))
			{
				this.description=object.getString(ATNativeAd.KEY_TEXT_DESCRIPTION);
			}
			if(object.has(ATNativeAd.KEY_TEXT_CALL_TO_ACTION))
			{
				this.callToAction=object.getString(ATNativeAd.KEY_TEXT_CALL_TO_ACTION);
			}
			if(object.has(ATNativeAd.KEY_MEDIA_TYPE))
			{
				this.mediaType=object.getString(ATNativeAd.KEY_MEDIA_TYPE);
				// The match is case-sensitive: only "Video" with a nested video object fills
				// duration, the two images and the video tracking lists. Other media types leave
				// them null.
				if("Video".equals(mediaType))
				{
					if(object.has(ATNativeAd.KEY_VIDEO))
					{
						JSONObject video=object.getJSONObject(ATNativeAd.KEY_VIDEO);
						if(video.has(ATNativeAd.KEY_DURATION))
						{
							this.duration=video.getInt(ATNativeAd.KEY_DURATION);
						}
						if(video.has(ATNativeAd.KEY_IMAGE_URL_LANDSCAPE))
						{
							this.landscapeImageUrl=video.getString(ATNativeAd.KEY_IMAGE_URL_LANDSCAPE);
						}
						if(video.has(ATNativeAd.KEY_IMAGE_URL_PORTRAIT))
						{
							this.portraitImageUrl=video.getString(ATNativeAd.KEY_IMAGE_URL_PORTRAIT);
						}
						if(video.has(ATNativeAd.KEY_MEDIA_START_URLS))
						{
							this.startUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_START_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_PROGRESS_25_URLS))
						{
							this.progress25Urls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_PROGRESS_25_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_PROGRESS_50_URLS))
						{
							this.progress50Urls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_PROGRESS_50_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_PROGRESS_75_URLS))
						{
							this.progress75Urls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_PROGRESS_75_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_END_URLS))
						{
							this.endUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_END_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_MUTE_URLS))
						{
							this.muteUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_MUTE_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_UNMUTE_URLS))
						{
							this.unmuteUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_UNMUTE_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_PAUSE_URLS))
						{
							this.pauseUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_PAUSE_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_RESUME_URLS))
						{
							this.resumeUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_RESUME_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_REPLAY_URLS))
						{
							this.replayUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_REPLAY_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_FULLSCREEN_URLS))
						{
							this.fullscreenUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_FULLSCREEN_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_EXIT_FULLSCREEN_URLS))
						{
							this.exitFullscreenUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_EXIT_FULLSCREEN_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_ACCEPT_INVITATION_URLS))
						{
							this.acceptInvitationUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_ACCEPT_INVITATION_URLS));
						}
						if(video.has(ATNativeAd.KEY_MEDIA_SKIP_URLS))
						{
							this.skipUrls=AppAd.jsonArrayToArrayList(video.getJSONArray(ATNativeAd.KEY_MEDIA_SKIP_URLS));
						}
					}
				}
			}
			// Read for every media type, after the video block.
			if(object.has(ATNativeAd.KEY_MEDIA_URL))
			{
				this.mediaUrl=object.getString(ATNativeAd.KEY_MEDIA_URL);
			}
			if(object.has(ATNativeAd.KEY_ICON_URL))
			{
				this.iconUrl=object.getString(ATNativeAd.KEY_ICON_URL);
			}
			if(object.has(ATNativeAd.KEY_MARKETPLACE_APP_ID))
			{
				this.marketplaceAppId=object.getString(ATNativeAd.KEY_MARKETPLACE_APP_ID);
			}
			if(object.has(ATNativeAd.KEY_CLICK_URL))
			{
				this.clickUrl=object.getString(ATNativeAd.KEY_CLICK_URL);
			}
			if(object.has(ATNativeAd.KEY_IMPRESSION_URLS))
			{
				this.impressionUrls=AppAd.jsonArrayToArrayList(object.getJSONArray(ATNativeAd.KEY_IMPRESSION_URLS));
			}
			if(object.has(ATNativeAd.KEY_CLICK_TRACKING_URLS))
			{
				this.clickTrackingUrls=AppAd.jsonArrayToArrayList(object.getJSONArray(ATNativeAd.KEY_CLICK_TRACKING_URLS));
			}
			if(object.has(ATNativeAd.KEY_APP_DETECTED_TRACKING_URL))
			{
				this.appDetectedTrackingUrl=object.getString(ATNativeAd.KEY_APP_DETECTED_TRACKING_URL);
			}
			if(object.has(ATNativeAd.KEY_APP_DETECTED_OPEN))
			{
				this.appDetected=(object.getInt(ATNativeAd.KEY_APP_DETECTED_OPEN)==1);
			}
			if(object.has(ATNativeAd.KEY_APP_DETECTED_TIME))
			{
				this.appDetectedTime=object.getInt(ATNativeAd.KEY_APP_DETECTED_TIME);
			}
		}
		catch (JSONException e)
		{
			AppLog.e("",ATNativeAdOptions.decode("")+e);
			this.title=null;
		}
	}
	
	/**
	 * Returns an empty list when the promoted app is already present, null when the ad array can't
	 * be read, and otherwise the ads that have a title.
	 */
	private static List<ATNativeAd> parseAds(Context context,JSONObject jsonobject)
	{
		AppLog.i("",AppWakeLock.decode(""));		
		
		if(jsonobject.has(ATNativeAdOptions.decode(""))){
			try {
				// Only the first element of this array is checked. Any exception here is
				// swallowed, so a malformed entry falls through to normal parsing.
				JSONObject installStatus = jsonobject.getJSONArray(AppWakeLock.decode("")).getJSONObject(0);
				String promoScheme = installStatus.getString(ATNativeAdOptions.decode(""));
				AppLog.i("",AppWakeLock.decode("")+promoScheme);
				String trackInstallUrl = installStatus.getString(ATNativeAdOptions.decode(""));
				String promoMarketplaceAppId = installStatus.getString(ATNativeAd.KEY_MARKETPLACE_APP_ID);
				// Either an openable deep link or an installed package counts as present. The
				// install is then tracked and no ads are returned, so the caller reports "no
				// fill".
				if(AppModuleLoader.canOpenDeeplink(context, promoScheme) ||
				   AppDeviceParamaters.isPackageInstalled(context, promoMarketplaceAppId)){
					AppModuleLoader.trackAppInstall(trackInstallUrl);
					return new ArrayList<ATNativeAd>();
				}
			} catch (Exception e){
			}
		}
		// Both helpers run before the ad array is read and catch their own errors, so they can't
		// stop parsing.
		logServerMessage(context,jsonobject);
		handleInstallTracking(context,jsonobject);
						
		List<ATNativeAd> ads=new ArrayList<ATNativeAd>();
		JSONArray array;
		try
		{
			array = jsonobject.getJSONArray(AppWakeLock.decode(""));
			int count = array.length();
			// An entry whose constructor left title null is skipped; three entries with the second
			// lacking a title give a list of two. A non-object entry throws and makes the whole
			// method return null.
			for (int ix = 0; ix < count; ++ix)
			{
				JSONObject jobj = array.getJSONObject(ix);
				ATNativeAd ad=new ATNativeAd(jobj);
				AppLog.d("",ATNativeAdOptions.decode("")+ad.toString());
				if(ad!=null && ad.title!=null)
				{
					ads.add(ad);
				}
			}
			return ads;
		}
		catch (JSONException e)
		{
			AppLog.e("",AppWakeLock.decode(""));
			return null;
		}
	}
	
	/**
	 * Shows a message carried in the response through the user log; a missing field or wrong type
	 * is ignored.
	 */
	private static void logServerMessage(Context context, JSONObject jsonobject){
		if(jsonobject.has(AppWakeLock.decode(""))){
			try {
				JSONObject obj = jsonobject.getJSONObject(ATNativeAdOptions.decode(""));
				String message = obj.getString(AppWakeLock.decode(""));
				if(message != null){
					AppLog.ui(message);
				}
			} catch(Exception e){}
		}
	}
	
	/**
	 * Two independent blocks, each with its own try, so a failure while storing the session
	 * doesn't skip install checks.
	 */
	private static void handleInstallTracking(Context context, JSONObject jsonobject){
		if(jsonobject.has(ATNativeAdOptions.decode(""))){
			try {
				JSONObject iObj = jsonobject.getJSONObject(AppWakeLock.decode(""));
				String sessionToStore = iObj.getString(ATNativeAdOptions.decode(""));
				if(sessionToStore != null){
					 AppTracker.setSessionStore(sessionToStore);
				} 
			} catch (Exception e){
				AppLog.e("", AppWakeLock.decode("")+e);
			}
		}
		
		if(jsonobject.has(ATNativeAdOptions.decode(""))){
			try {
				JSONArray array = jsonobject.getJSONArray(AppWakeLock.decode(""));
				// The try wraps the whole loop, so one entry missing a field stops the rest. With
				// entries A, B and C where B lacks the app id, A is checked and C is not.
				for(int i = 0; i < array.length(); i++){
					JSONObject obj = array.getJSONObject(i);
					String scheme = obj.getString(ATNativeAdOptions.decode(""));
					String trackInstallUrl = obj.getString(AppWakeLock.decode(""));
					String atMarketplaceAppId = obj.getString(ATNativeAd.KEY_MARKETPLACE_APP_ID);
					// Each matching entry launches its install tracking URL; matches are not
					// deduplicated.
					if(AppDeviceParamaters.isPackageInstalled(context,atMarketplaceAppId) ||
					   AppModuleLoader.canOpenDeeplink(context, scheme)){
						AppModuleLoader.trackAppInstall(trackInstallUrl);
					}
				}
			} catch(Exception e){
				AppLog.e("",ATNativeAdOptions.decode("")+e);
			}
		}
	}
	
	// -----------------------------

	public boolean isAdLoaded()
	{
		// Always true, so the check in registerViews never stops a registration.
		return true;
	}
	
	public String getTitle()
	{
		return title;
	}

	public String getDescription()
	{
		return description;
	}

	public String getCallToAction()
	{
		return callToAction;
	}

	public String getMediaType()
	{
		return mediaType;
	}

	public int getDuration()
	{
		return duration;
	}

	public String getImageUrlLandscape()
	{
		return landscapeImageUrl;
	}

	public String getImageUrlPortrait()
	{
		return portraitImageUrl;
	}

	public String getMediaUrl()
	{
		return mediaUrl;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}
	
	/**
	 * Returns the ad's own list, which is null when the JSON had no click tracking URLs.
	 */
	public List<String> getClickTrackingUrls()
	{
		return clickTrackingUrls;
	}

	// -----------------------------
	
	public void doTrackEvent(int event) {
		// The event is compared with each public code in turn. A code matching none does nothing,
		// and a null URL list does nothing through trackUrls.
		if(event==ATNativeAdTrackStart) {
			trackUrls(startUrls);
			return;
		}
		if(event==ATNativeAdTrackProgress25) {
			trackUrls(progress25Urls);
			return;
		}
		if(event==ATNativeAdTrackProgress50) {
			trackUrls(progress50Urls);
			return;
		}
		if(event==ATNativeAdTrackProgress75) {
			trackUrls(progress75Urls);
			return;
		}
		if(event==ATNativeAdTrackEnd) {
			trackUrls(endUrls);
			return;
		}
		if(event==ATNativeAdTrackMute) {
			trackUrls(muteUrls);
			return;
		}
		if(event==ATNativeAdTrackUnmute) {
			trackUrls(unmuteUrls);
			return;
		}
		if(event==ATNativeAdTrackPause) {
			trackUrls(pauseUrls);
			return;
		}
		if(event==ATNativeAdTrackResume) {
			trackUrls(resumeUrls);
			return;
		}
		if(event==ATNativeAdTrackReplay) {
			trackUrls(replayUrls);
			return;
		}
		if(event==ATNativeAdTrackFullscreen) {
			trackUrls(fullscreenUrls);
			return;
		}
		if(event==ATNativeAdTrackExitFullscreen) {
			trackUrls(exitFullscreenUrls);
			return;
		}
		if(event==ATNativeAdTrackAcceptInvitation) {
			trackUrls(acceptInvitationUrls);
			return;
		}
		if(event==ATNativeAdTrackSkip) {
			trackUrls(skipUrls);
			return;
		}
	}
	
	// ---------------
	
	/**
	 * Puts the click and touch listeners on the given views and starts watching the
	 * registered view's visibility to track impressions.
	 */
	private void registerViews(View view,
			List<View> views)
	{
		// Bad arguments throw before any state changes. Unregistering comes before new listeners
		// are built, so old listeners are cleared first.
		if(view == null) {
			throw new IllegalArgumentException(ATNativeAdOptions.decode(""));
		}
		if(views == null || views.size() == 0){
			throw new IllegalArgumentException(ATNativeAdOptions.decode(""));
		}
		if (!isAdLoaded())
		{
			AppLog.e("", AppWakeLock.decode(""));
			return;
		}
		// Registering this ad on a new view first releases the view it held.
		if(registeredView!=null)
		{
			AppLog.w("",ATNativeAdOptions.decode(""));
			unregisterView();
		}
		// Another ad bound to this view is released, so the view only ever reports clicks and
		// impressions for one ad.
		if(_adsByView.containsKey(view))
		{
			AppLog.w("",AppWakeLock.decode(""));
			ATNativeAd previousAd=_adsByView.get(view).get();
			previousAd.unregisterView();
		}
		// A fresh listener per registration; addClickListeners puts it on every collected view.
		clickTouchListener=new ViewClickTouchListener();
		
		registeredView = view;	
		/**
		 * Put click listener and touch listener on the registered view and all its sub views
		 */
		for(View v : views)
		{
			addClickListeners(v);
		}
		
		int initDelay=0;
		int postDelay=500;
		// The watcher gets the registered view, 50 and a callback. The delays and runCallback are
		// set afterwards, so the watcher starts with them in place.
		viewWatcher=new ViewWatcher(registeredView, 50, new ViewWatcher.VisibilityChangeAction() {
			@Override
			public void visibleAction() {
				trackImpressions();
			}
		});
		viewWatcher.setInitDelay(initDelay);
		viewWatcher.setPostDelay(postDelay);
		viewWatcher.runCallback();
		
		// Recorded last, after listeners and watcher are in place, so the map only holds fully
		// registered ads.
		_adsByView.put(view,new WeakReference<ATNativeAd>(this));
	}

	/**
	 * Registers the view and every descendant. A LinearLayout holding a TextView and a FrameLayout
	 * with an ImageView yields LinearLayout, TextView, FrameLayout, ImageView, all clickable.
	 */
	public void registerViewForInteraction(final View view)
	{
		List<View> views=new ArrayList<View>();
		collectViews(views,view);
		registerViews(view, views);
	}
	
	/**
	 * Depth-first, parent before children, so the root is always first in the list.
	 */
	private void collectViews(List<View> views, View view)
	{
		views.add(view);
		if(view instanceof ViewGroup)
		{
			ViewGroup vg=(ViewGroup)view;
			for(int ix=0;ix<vg.getChildCount();ix++)
			{
				collectViews(views, vg.getChildAt(ix));
			}
		}
	}

	private void trackImpressions()
	{
		/**
		 * This is called once, but could be called multiple times. However, we cache the boolean so that we don't
		 * double count impressions.
		 */
		if(impressionUrls!=null && !impressionSent) 
		{
			/**
			 * Set this to true here so that any problems that happen down below don't result
			 * in the impressions being sent over and over. So mark the fact that an impression
			 * was sent, now, before we do anything else.
			 */
			impressionSent=true;
			// Each URL runs as its own task, so one failing URL doesn't block the others.
			for(String url : impressionUrls)
			{
				AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
			}
		}
	}
	
	// =================== CLICK

	/**
	 * Tracks the first click on the ad and notifies the listener of every click.
	 */
	private static void handleClick(Context context, ATNativeListener listener, ATNativeAd nad)
	{
		// Click tracking URLs and the detection service run only on the first click of this ad;
		// later clicks just notify the listener.
		if(!nad.clickTracked)
		{
			nad.trackUrls(nad.clickTrackingUrls);
			nad.clickTracked=true;
			// The service starts only when both the app id and the detection tracking URL are
			// non-empty. It is passed the app id, the click time in milliseconds, appDetectedTime,
			// the tracking URL and the appDetected flag.
			if(nad.marketplaceAppId!=null && !"".equals(nad.marketplaceAppId)) {
				if(nad.appDetectedTrackingUrl!=null && !"".equals(nad.appDetectedTrackingUrl)){
					Intent i = new Intent(context,AppTrackerService.class);
					i.putExtra(ATNativeAdOptions.decode(""), nad.marketplaceAppId);
					i.putExtra(AppWakeLock.decode(""), System.currentTimeMillis());
					i.putExtra(ATNativeAdOptions.decode(""), nad.appDetectedTime);
					i.putExtra(AppWakeLock.decode(""), nad.appDetectedTrackingUrl);
					i.putExtra(ATNativeAdOptions.decode(""), nad.appDetected);
					context.startService(i);
				}
			}
		}

		AppLog.ui(AppWakeLock.decode(""));
		
		// Notified on every click, not only the first.
		if(listener!=null)
		{
			listener.onAdClicked(nad);
		}
	}
	
	/**
	 * Does nothing for null. Each URL starts a separate task, and duplicates in the list are sent
	 * twice.
	 */
	private void trackUrls(Collection<String> urls)
	{
		if(urls!=null)
		{
			for(String url : urls)
			{
				AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
			}
		}
	}
	
	/**
	 * One instance serves as both click and touch listener for every view of a registration,
	 * because a view holds one listener of each kind.
	 */
	private class ViewClickTouchListener implements View.OnClickListener, View.OnTouchListener
	{
		@Override
		public boolean onTouch(View v, MotionEvent ev)
		{
			// The touch is passed to userTouchListener when set, and its result is returned.
			// Returning false lets Android go on to deliver the click to onClick; true would
			// consume it.
			boolean userTouchEventConsumed=false;
			if(userTouchListener!=null)
			{
				userTouchEventConsumed=userTouchListener.onTouch(v, ev);
			}
			AppLog.d("",Triple.decode("")+v+ATNativeAdOptions.decode("")+userTouchEventConsumed);
			return userTouchEventConsumed;
		}
		@Override
		public void onClick(View view)
		{
			// Opens the ad's clickUrl and then records the click through handleClick, using the
			// listener AppTracker returns.
			AppModuleLoader.openExternalURL(view.getContext(), clickUrl);
			ATNativeAd.handleClick(view.getContext(), AppTracker.getNativeListener(), ATNativeAd.this);
		}
		
	};

	/**
	 * Clears listeners on every view this ad registered, then empties the list so a later
	 * registration starts fresh.
	 */
	private void clearViewListeners()
	{
		for(View v : registeredViews)
		{
			v.setOnClickListener(null);
			v.setOnTouchListener(null);
		}
		registeredViews.clear();
	}
		
	/**
	 * Does nothing when no view is registered. Otherwise it only proceeds if the map still binds
	 * the registered view to this ad, and throws IllegalStateException when it doesn't.
	 */
	public void unregisterView()
	{
		if(registeredView!=null)
		{
			if(_adsByView.containsKey(registeredView) && _adsByView.get(registeredView).get() == this)
			{
				_adsByView.remove(registeredView);
				clearViewListeners();
				registeredView=null;
				if(viewWatcher!=null)
				{
					// Stops the visibility checks so no impression fires after unregistering.
					viewWatcher.removeCallbacks();
					viewWatcher=null;
				}
			}
			else
			{
				throw new IllegalStateException(AppWakeLock.decode(""));
			}
		}
	}
	
	/**
	 * Setting listeners replaces whatever click and touch listeners the view had before.
	 */
	private void addClickListeners(View view)
	{
		registeredViews.add(view);
		view.setOnClickListener(clickTouchListener);
		view.setOnTouchListener(clickTouchListener);
	}

	// ------------------- DownloadBitmapTask

	public interface DownloadTaskListener
	{
		public void onDownloadCompleted(Bitmap image);
	}
	
	/**
	 * Cover maps to mediaUrl and Icon to iconUrl. Any other type leaves the URL null, so nothing
	 * is downloaded and the listener is never called.
	 */
	public void downloadImage(ATNativeAdImageType imageType, DownloadTaskListener listener)
	{
		String url=null;
		if(imageType==ATNativeAdImageType.ATNativeAdImageTypeCover)
		{
			url=getMediaUrl();
		}
		else if(imageType==ATNativeAdImageType.ATNativeAdImageTypeIcon)
		{
			url=getIconUrl();
		}
		
		startImageDownload(url,listener);
	}

	private static void startImageDownload(String url, DownloadTaskListener listener)
	{
		// A null or empty URL returns at once without calling the listener.
		if(url==null || "".equals(url))
		{
			return;
		}
		
		new DownloadMediaTask(listener).execute(url);
	}

	/**
	 * Downloads off the main thread. The result goes to the listener in onPostExecute, which
	 * AsyncTask runs on the main thread.
	 */
	private static class DownloadMediaTask extends AsyncTask<String, Void, Bitmap>
	{
		private DownloadTaskListener listener;
		
		public DownloadMediaTask(DownloadTaskListener listener)
		{
			this.listener=listener;
		}
		
		@Override
		protected Bitmap doInBackground(String... params)
		{
			// Only the first URL passed to execute is used.
			return downloadBitmap(params[0]);
		}

		private Bitmap downloadBitmap(String imageUrl)
		{
			Bitmap image=null;
	    	try
	    	{
	    		// Any exception while connecting, reading or decoding leaves image null, so the
	    		// listener then gets null rather than an error.
	    		final HttpURLConnection c = (HttpURLConnection) new URL(imageUrl).openConnection();
	    		final InputStream stream = c.getInputStream();
	    		image=BitmapFactory.decodeStream(stream);
	    		stream.close();
	    		c.disconnect();
	    	}
	    	catch(Exception e)
	    	{
	    	}
			
	    	return image;
		}
		
		@Override
		protected void onPostExecute(Bitmap result)
		{
			// The listener may be null; the downloaded bitmap is then dropped.
			if(listener!=null)
			{
				listener.onDownloadCompleted(result);
			}
		}

	}

}
