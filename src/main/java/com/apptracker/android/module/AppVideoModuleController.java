/*
 * Drives a full-screen video ad: it opens a module activity, builds a layered view tree in that
 * activity, plays a locally cached video, and fires the ad's tracking URLs as playback events
 * happen. loadingModule resets per-showing state and starts the activity.
 * displayModuleInCurrentActity then stacks a background web view, the video view and a content
 * layer holding the overlay and ending web views inside a translucent mask. Commands and link
 * clicks from the web views drive pause, mute, skip, replay, end card and invitation screens, and
 * the exit paths shown lead to destroyAd, which releases the views and cached files. A static map
 * shared by all instances records which placement videos are still downloading.
 */
package com.apptracker.android.module;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.listener.AppModuleLoaderListener;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ViewWatcher;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.util.AppDeviceParamaters;
import com.apptracker.android.util.AppExceptionHandler;
import com.apptracker.android.util.AppFileEncryption;
import com.apptracker.android.util.AppLog;
import com.apptracker.android.util.AppMediaDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AppVideoModuleController extends AppModuleControllerBase {
	
	/**
	 * Set by displayModuleInCurrentActity to whether the ad supplied its own starting HTML rather
	 * than the fallback template.
	 */
	boolean startingLoaded = true;
	private AppModuleLoaderListener loaderListener;
	
	private AppVideoView videoView;
	private RelativeLayout maskLayout;
	private RelativeLayout contentLayout;
	private AppWebView backgroundWebView;
	private AppWebView overlayWebView;
	private AppWebView endingWebView;
	
	/**
	 * Static, so shared across every controller instance. Keys join the placement name, a decoded
	 * separator and the ad timestamp, and an entry lives from download start until the download
	 * callback runs.
	 */
	private static HashMap<String , AppAd> downloadingAds = new HashMap<String , AppAd>();
	
	private int adHeight;
	private int adWidth;
	
	private boolean overlayReady;
	
	private boolean playing;
	private boolean paused;
	private boolean activityStarted;
	private boolean hasError;
	private boolean completed;
	private boolean endNotified;
	private boolean closeHandled;
	private boolean autoSkipRequested;
	
	private boolean skipScheduled;
	private boolean prepared;
	
	/**
	 * Each quartile flag makes its tracking URLs fire once per playback; replayVideo clears them.
	 */
	private boolean progress25Reported;
	private boolean progress50Reported;
	private boolean progress75Reported;
	
	/**
	 * True while the end card or invitation is showing; startPlayback and replayVideo clear it.
	 */
	private boolean endingDisplayed;
	
	/**
	 * Seconds of video left, captured by pause and pushed back to the overlay by resume.
	 */
	int remainingSeconds; //pause time;
	/**
	 * Seconds until skipping is allowed, captured by pause; a negative value means the skip point
	 * has passed, and resume then leaves the skip timer alone.
	 */
	int skipSeconds; 
	

	/**
	 * Resets the per-showing flags before anything else so a reused controller starts clean, then
	 * validates input and opens the activity. The ad is stored before the null check, so after an
	 * early return the field can hold null.
	 */
	@Override
	public void loadingModule(Context context, String placement, AppAd ad) 
	{
		moduleStarted = false;
		moduleLoaded = false;
		moduleFinished = false;
		currentPlacement = placement;
		
		playing = false;
		paused = false;
		activityStarted = false;
		overlayReady = false;
		
		completed = false;
		endNotified = false;
		
		
		closeHandled = false;
		progress25Reported = false;
		progress50Reported = false;
		progress75Reported = false;
		rewardNotified = false;
		
		endingDisplayed = false;
		
		if (destroyed)
			AppLog.d("", AppJSInterface.decodeString(""));
		
		this.ad = ad;
		
		if ( (context == null) || (placement == null) || (ad == null) )
		{
			AppLog.e("", BuildConfig.decodeString(""));
			return;
		}
		
		// Ad dimensions are cached here because updateLayout and the fallback starting template
		// both read them.
		adHeight = this.ad.getHeight();
		adWidth = this.ad.getWidth();
		
		// openModule always returns true, so this return never skips anything.
		if (!openModule(context))
			return;

	}
	
	/**
	 * Acts only while playing. Worked numbers: duration 30000 ms at position 12400 gives remaining
	 * round(17.6) = 18. With a 5 second skip time, (5000 - 12400)/1000 = -7.4 rounds to -7, which
	 * resume treats as skip already allowed.
	 */
	@Override
	public void pause()
	{
		if ( (videoView != null) && playing)
		{
			paused = true;
			videoView.onPause();
			remainingSeconds = Math.round( ((float)(videoView.getDuration() - videoView.getCurrentPosition()) /1000));
			skipSeconds = Math.round( ((float)(videoView.getSkipAllowTime()*1000 - videoView.getCurrentPosition()) /1000));
			AppLog.d("", BuildConfig.decodeString("") + remainingSeconds);
			ArrayList<String> pauseUrls = ad.getMediaPauseUrls();
			AppLog.d("", AppJSInterface.decodeString("") + pauseUrls);
			// Each pause URL is tracked in its own try so one failing request does not stop the
			// others.
			if (pauseUrls != null && pauseUrls.size()>0){	
				for (int i = 0; i<pauseUrls.size(); i++) {
					try{
						trackUrl(pauseUrls.get(i));
					}
					catch(Exception e){}
				}
			}
		}
	}
	
	public boolean isVideoPlaying()
	{
		return playing;
	}
	
	/**
	 * The context is not kept; only the loader listener is stored.
	 */
	public AppVideoModuleController(Context context, AppModuleLoaderListener listener) 
	{
		loaderListener = listener;
	}
	
	
	@Override
	public void destroyModule() 
	{
		// The destroyed flag makes this run once. It goes through onCloseClick as not forced, so
		// no close-tracking URLs fire before destroyAd.
		if (!destroyed) {
			destroyed = true;
			onCloseClick(endingWebView, false);
		}
	}
	
	public boolean isEndingInterstitialDisplayed()
	{
		return endingDisplayed;
	}

	@Override
	public void setListener(AppModuleListener listener)
	{
		moduleListener = listener;
	}

	@Override
	public void onAppModuleLoaded(WebView webview) 
	{
		// The first web view to finish loading marks the module loaded: the loader is told,
		// impression URLs fire, the listener gets onLoaded, and the cached files are deleted. This
		// runs once per showing because only loadingModule resets moduleLoaded.
		if (!moduleLoaded) {
			moduleLoaded = true;
			loaderListener.onModuleCompleted("", moduleResponse, false);
			
			if ( (ad.getImpressionUrls() != null) && (ad.getImpressionUrls().size() > 0) )
			{
				for (String impUrl : ad.getImpressionUrls())
					trackUrl(impUrl);
			}	
			onLoaded(moduleListener, currentPlacement);

			deleteModuleLocalCache();
		}

		// Playback begins only when the overlay web view reports loaded. replayVideo reloads the
		// overlay HTML, which brings control back here and calls startPlayback again.
		if (webview == overlayWebView)
		{
			AppLog.d("", AppJSInterface.decodeString(""));
			startPlayback();
		}
		


	}
	

	
	/**
	 * Fires every media-start URL; startPlayback calls it just before starting the video.
	 */
	private void trackMediaStartUrls()
	{
		ArrayList<String> startUrls = ad.getMediaStartUrls();
		AppLog.d("", BuildConfig.decodeString("") + startUrls);		
		if (startUrls != null && startUrls.size()>0)
		{	
			for (int i = 0; i<startUrls.size(); i++) 
			{
				try{ trackUrl(startUrls.get(i)); }
				catch(Exception e){}
			}
		}
	}
		

	
	@Override
	public void onCloseClick(WebView w, boolean forced) 
	{
		AppLog.d("", AppJSInterface.decodeString(""));
		
		// Close-tracking URLs fire only for a forced close; destroyModule passes false, so
		// teardown alone sends none. Either way destroyAd runs.
		if (forced) 
		{
			ArrayList<String> closeUrls = ad.getCloseTrackingUrls();
			AppLog.d("", BuildConfig.decodeString("") + closeUrls);
			if (closeUrls != null && closeUrls.size()>0)
			{			
				for (int i = 0; i<closeUrls.size(); i++) 
				{
					try
					{
						AppLog.d("", AppJSInterface.decodeString("") + closeUrls.get(i));
						trackUrl(closeUrls.get(i));
					}
					catch(Exception e){}
				}
			}
		}

		destroyAd();
	}

	@Override
	public void controlMedia(WebView view, String command)
	{
		AppLog.i("", BuildConfig.decodeString("") + command);
		if (command.equalsIgnoreCase(""))
		{
			// setEndingHidden needs endingWebView to exist, so this branch assumes an end card or
			// invitation view has been created.
			setEndingHidden(true);
			showOverlay();
			setOverlayHidden(true);
			return;
		}
		if (command.equalsIgnoreCase(""))
		{
			// Closing through a command counts as a skip, so skip URLs fire instead of end URLs.
			handleAdClose(true);
			return;
		}
		if (command.equalsIgnoreCase(""))
		{
			stopVideo(true);
			return;
		}
		if (command.equalsIgnoreCase(""))
		{
			setMuted(true);
			return;
		}
		if (command.equalsIgnoreCase(""))
		{
			setMuted(false);
			return;
		}
		if (command.equalsIgnoreCase(""))
		{
			replayVideo();
			setEndingHidden(true);
			return;
		}
		if (command.equalsIgnoreCase(""))
		{
			// The request is recorded first so onPrepared can start the countdown if the video is
			// not ready yet. skipScheduled keeps the countdown from being sent twice between this
			// path and onPrepared.
			autoSkipRequested = true;
			// The countdown can only start once the video duration is known
			if (!skipScheduled && prepared && videoView != null)
			{
				skipScheduled = true;
				// Integer division gives whole seconds, e.g. 30500 ms becomes 30.
				int duration = videoView.getDuration() / 1000;
				updateCountdown(ad.getAllowSkip(), duration);
				return;
			}
		}
		else
		{
			if (command.equalsIgnoreCase(""))
			{
				AppLog.d("", AppJSInterface.decodeString(""));
				pause();
				return;
			}
			if (command.equalsIgnoreCase(""))
			{
				AppLog.d("", BuildConfig.decodeString(""));
				resume();
				return;
			}
			// These two commands are accepted and ignored.
			if (command.equalsIgnoreCase(""))
				return;
			if (command.equalsIgnoreCase(""))
				return;
			if (command.equalsIgnoreCase(""))
				acceptInvitation();
		}
	}

	@Override
	public void onLinkClick(WebView view, String url) 
	{
		AppLog.d("", BuildConfig.decodeString("") + url);		
		// Click tracking fires for a link in any view; only the overlay and ending views go on to
		// report the click.
		trackClick();
		if (view == overlayWebView)
		{
			// An overlay click stops playback without hiding the video view.
			stopVideo(false);
			if (moduleListener != null)
				onClicked(moduleListener, currentPlacement, url);
		}
		
		else if (view == endingWebView)
		{
			onClicked(moduleListener, currentPlacement, url);
			handleEndingClick();
		}
	}

	@Override
	public void hideElements(WebView w) 
	{
		// Expects contentLayout to exist, that is, displayModuleInCurrentActity has run.
		if (w != null)
			w.setVisibility(View.GONE);
		contentLayout.setVisibility(View.GONE);
	}

	@Override
	public void showElements(WebView w) 
	{
		if (w != null)
			w.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void setLoading(WebView w, boolean showSpinner) 
	{
		// Spinner requests are ignored.
		return;
	}
	
	@Override
	public void resume()
	{
		// Only a paused video is restarted and fires resume URLs, but the overlay timers are
		// refreshed on every call using the values pause captured.
		if ( (videoView != null) && paused)
		{
			paused = false;
			videoView.onResume();
			ArrayList<String> resumeUrls = ad.getMediaResumeUrls();
			AppLog.d("", AppJSInterface.decodeString("") + resumeUrls);
			if (resumeUrls != null && resumeUrls.size()>0){	
				for (int i = 0; i<resumeUrls.size(); i++) {
					try{
						trackUrl(resumeUrls.get(i));
					}
					catch(Exception e){}
				}
			}
		}
		updateRemainingTime(remainingSeconds);	
		// A negative value means the skip point had already passed when paused, so the skip timer
		// is not updated.
		if (skipSeconds>=0)
			updateSkipTimer(skipSeconds);
	}
	
	
	@Override
	public void destroyAd(WebView w) 
	{
		AppLog.i("", BuildConfig.decodeString(""));
		destroyAd();
	}
	
	/**
	 * Called for overlay and ending link clicks and after the marketplace launch in handleAdClose.
	 */
	public void trackClick() 
	{
		ArrayList<String> clickUrls = ad.getClickTrackingUrls();
		AppLog.d("", BuildConfig.decodeString("") + clickUrls);
		if (clickUrls != null && clickUrls.size()>0)
		{			
			for (int i = 0; i<clickUrls.size(); i++) 
			{
				try 
				{
					AppLog.d("", AppJSInterface.decodeString("") + clickUrls.get(i));
					trackUrl(clickUrls.get(i));
				}
				catch(Exception e){}
			}
		}		
	}
	
	/**
	 * Shared teardown for the exit paths. Views go first, then this ad's cached files and invalid
	 * cached videos. The loader is then told the module is no longer displayed; the activity
	 * finishes only if this controller started it, and onClosed fires only if the module had
	 * loaded.
	 */
	public void destroyAd() 
	{	
		releaseViews();
		deleteModuleLocalCache();
		AppModuleCache.deleteInvalidVideos();
		if (loaderListener != null)
			loaderListener.onModuleDisplayed(false);
		if (moduleActivity != null && activityStarted)
			moduleActivity.callFinish();
		if (moduleLoaded)
			onClosed(moduleListener, currentPlacement);
	}

	@Override
	public boolean isModuleLoaded() 
	{
		return moduleLoaded;
	}
	
	@Override
	public boolean isDisplayOnComplete()
	{
		return ad.isDisplayOnComplete();
	}
	
	
	/**
	 * Starts a background download of the ad's media into the file path the cache assigns to this
	 * placement and ad, and registers it in downloadingAds. Ads with a zero timestamp are neither
	 * downloaded nor registered. The method always returns false; the outcome arrives through
	 * moduleLoader.
	 */
	public static boolean loadVideoFile(final AppAd ad , final String placementName,final AppModuleLoader moduleLoader , final boolean response ,final boolean caching )
	{
		AppMediaDownloader.AppMediaDownloaderListener adListener = new
        AppMediaDownloader.AppMediaDownloaderListener()
        {
            @Override
            public void onCompleted(String localPath)
            {
                // The entry is removed before the result is checked, so isVideoDownloading turns
                // false on both success and failure.
                if (downloadingAds.get(placementName+BuildConfig.decodeString("")+ad.getTimeStamp()) != null)
                	downloadingAds.remove(placementName+AppExceptionHandler.decodeString("")+ad.getTimeStamp());
                // A null path means the download failed. The loader is still told the module
                // completed, with the same flags as on success, but no local path is recorded.
                if (localPath == null) 
                {
                    AppLog.e("", BuildConfig.decodeString(""));
                    if (moduleLoader!= null)
                    	moduleLoader.onModuleCompleted("" , response , caching);
                } 
                else 
                {
                	// The local path is stored on the ad, and the ad is saved again so
                	// createVideoView can later play the file from disk.
                	ad.setMediaLocalPath(localPath);
                	AppModuleCache.saveAd(AppModuleCache.getFileName(placementName , ad , ""), ad);
                	
                    if (moduleLoader!= null)
                    	moduleLoader.onModuleCompleted("" , response , caching);
                }
            }
        };
        if(ad.getTimeStamp()!=0)
        {
	        File filePath = AppModuleCache.getFileName(placementName, ad,
	                "");
	        AppMediaDownloader.getInstance().downloadFileInBackground(
	                ad.getMediaUrl(), filePath.getParent(),
	                filePath.getName(), adListener);
	        // Registered after the download is requested, under the same key form that onCompleted
	        // removes and isVideoDownloading matches.
	        downloadingAds.put(placementName+AppJSInterface.decodeString("")+ad.getTimeStamp(), ad);
        }
		
		return false;
	}
	
	/**
	 * Exact match on the placement-and-timestamp key, found by a linear scan of all entries.
	 */
	public static boolean isVideoDownloading(String placement , String timeStamp)
	{
		Set<Map.Entry<String, AppAd>> entries = downloadingAds.entrySet();
		for (Map.Entry<String, AppAd> entry : entries) 
		{
    		if (entry.getKey().equals(placement+AppJSInterface.decodeString("")+timeStamp))
    			return true;
    	}
		return false;
	}
	
	/**
	 * Prefix match: true when any download for the placement is running, whatever its timestamp.
	 */
	public static boolean isPlacementDownloading(String placement)
	{
		Set<Map.Entry<String, AppAd>> entries = downloadingAds.entrySet();
		for (Map.Entry<String, AppAd> entry : entries) 
		{
    		if (entry.getKey().indexOf(placement+AppJSInterface.decodeString("")) == 0)
    			return true;
    	}
		return false;
	}
	
	/**
	 * openModule, showModule and notifyAndStartModule each always return true. The chain tells the
	 * loader the module is displayed, then launches the activity with this controller and the ad.
	 */
	boolean openModule(Context context) 
	{
	
		showModule(context);

		return true;
	}
	
	boolean showModule(Context context) 
	{	
		notifyAndStartModule(context);
		return true;
	}
	
	boolean notifyAndStartModule(Context context) 
	{
		loaderListener.onModuleDisplayed(true);
		return startModuleActivity(context);	
	}

	boolean startModuleActivity(Context context) 
	{
		AppModuleActivity.startActivity(context, this, ad);
		// activityStarted lets destroyAd finish the activity only when it was started here.
		activityStarted = true;

		return true;
	}

	boolean cacheAd(String placement, AppAd ad) 
	{
		return AppModuleCache.saveAd(AppModuleCache.getFileName(placement, ad, ""), ad);
	}


	@Override
	public boolean deleteModuleLocalCache() 
	{
		// Any exception while deleting counts as a failed delete and returns false rather than
		// propagating.
		try 
		{
			return AppModuleCache.deleteFilesByTimeStampOfAdFile(AppModuleCache.getFileName(currentPlacement, ad, ""));
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	void releaseViews() 
	{	
		// Child views are detached at once, while web view destruction and video stop are posted
		// to the UI thread, where those views must be touched. If moduleActivity is null, the
		// exception is caught and logged and the web views are left as they are.
		try 
		{
			if (contentLayout != null)
				contentLayout.removeAllViews();
			if (maskLayout != null)
				maskLayout.removeAllViews();
		} 
		catch (Exception e) 
		{
			AppLog.e("", BuildConfig.decodeString("") + e.getMessage());
		} 
		try 
		{
			moduleActivity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
	
					if(endingWebView != null){
						endingWebView.destroy();
						endingWebView = null;
					}
					if(backgroundWebView != null){
						backgroundWebView.destroy();
						backgroundWebView = null;
					}
					if(overlayWebView != null){
						overlayWebView.destroy();
						overlayWebView = null;
					}
					if (videoView != null)
					{
						videoView.stopPlayback();
						videoView = null;
					}
				}
			});
		} 
		catch (Exception e) 
		{
				AppLog.e("", AppJSInterface.decodeString("") + e.getMessage());
		}
	}
	
	void loadHtml(WebView w, String html) 
	{
		// The base URL combines decoded pieces with the cache root and current placement, giving
		// relative references in the HTML a base under this placement's cache.
		w.loadDataWithBaseURL(BuildConfig.decodeString("") + AppModuleCache.getCacheRoot() + AppJSInterface.decodeString("") + currentPlacement + BuildConfig.decodeString(""), html, AppJSInterface.decodeString(""), BuildConfig.decodeString(""), null);
	}
	
	boolean showEndCard(boolean validation)
	{
		// With validation true, shows the ending HTML, and returns false without building a view
		// when there is none. With false, shows the starting HTML, falling back to a template
		// formatted with adHeight and adWidth. The result is true only when the ad supplied its
		// own HTML, so a fallback starting card returns false yet is still shown.
		AppLog.d("", BuildConfig.decodeString("") + validation);
		
		boolean ret = false;
		
		// The old ending view is detached and dropped so each call builds a fresh one; this
		// happens even when no ending HTML follows.
		if ( endingWebView != null)
		{
			contentLayout.removeView(endingWebView);
			endingWebView = null;
		}
		

		String html = null;
		
		if(validation) 
		{
			html = ad.getEndingHtml();
			if( html != null && !"".equals(html) )
				ret = true;
			else
				return false;
		}
		else
		{
			html = ad.getStartingHtml();
			
			if(html != null && !"".equals(html) )
				ret = true;
			else
				html = String.format(AppJSInterface.decodeString(""), adHeight, adWidth);
		}
	
		AppLog.d("", BuildConfig.decodeString(""));

		if (endingWebView == null)
		{
			endingWebView = new AppWebView(moduleActivity, this);
			endingWebView.setBackgroundColor(Color.TRANSPARENT);
			endingWebView.setVisibilityControl(false);
			endingWebView.setOpenNative(ad.isOpenNative());
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			ViewGroup parentViewGroup = (ViewGroup) endingWebView.getParent();
	        if (parentViewGroup != null)
	        	parentViewGroup.removeView(endingWebView);
			
			contentLayout.addView(endingWebView, lp);
			endingWebView.requestFocus();
		}
		setEndingHidden(false);
		// Close-button placement follows the ad setting and is applied here only, not to the
		// invitation view.
		positionCloseButton(ad.getClosePosition(), endingWebView, contentLayout);
		endingWebView.setLoadingURL(null);
		loadHtml(endingWebView, html);
		

		// Only the real end card marks the ending as displayed and blanks the overlay; the
		// starting card leaves the overlay alone.
		if (validation)
		{
			endingDisplayed = true;
			AppLog.d("", AppJSInterface.decodeString(""));
			if (overlayWebView != null)
				overlayWebView.clearView();
		}
		return ret;
	}
	
	public void updateLayout(int newOrientation)
	{
		// When the screen orientation and the ad shape disagree, width and height are swapped
		// before centering. Example: a 480x320 ad in portrait on a 1080x1920 screen gets a 320x480
		// box with margins (1080-320)/2 = 380 and (1920-480)/2 = 720. The new params apply only
		// while contentLayout is a child of maskLayout.
		try
		{
			int[] dimens = AppDeviceParamaters.getScreenWidthHeight(moduleActivity);
			int deviceWidth = dimens[0];
			int deviceHeight = dimens[1];
			
			if (((newOrientation == Configuration.ORIENTATION_PORTRAIT) && (adWidth > adHeight)) || ((newOrientation == Configuration.ORIENTATION_LANDSCAPE) && (adWidth < adHeight)))
			{
				ViewGroup.MarginLayoutParams clp = new ViewGroup.MarginLayoutParams(adHeight, adWidth);
				clp.setMargins((deviceWidth - adHeight)/2 , (deviceHeight - adWidth)/2 , 0 , 0);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(clp);

				if (this.contentLayout.getParent() == maskLayout)
					maskLayout.updateViewLayout(this.contentLayout, lp);
			}
			else
			{
				ViewGroup.MarginLayoutParams clp = new ViewGroup.MarginLayoutParams(adWidth, adHeight);
				clp.setMargins((deviceWidth - adWidth)/2 , (deviceHeight - adHeight)/2 , 0 , 0);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(clp);

				if (this.contentLayout.getParent() == maskLayout)
					maskLayout.updateViewLayout(this.contentLayout, lp);
			}
			
			// Fullscreen tracking fires only during playback. Portrait sends exit-fullscreen URLs
			// and any other orientation sends fullscreen URLs, on every call, so repeated layout
			// updates send them again.
			if (playing)
			{
				if (newOrientation ==  Configuration.ORIENTATION_PORTRAIT)
				{
					ArrayList<String> urls = ad.getMediaExitFullscreenUrls();
					AppLog.d("", AppJSInterface.decodeString("") + urls);
					if (urls!=null && urls.size()>0)
					{
						for (int i=0; i<urls.size(); i++)
						{
							AppLog.d("", BuildConfig.decodeString("") + urls.get(i));
							trackUrl(urls.get(i));
						}
					}

				}
				else	
				{
					ArrayList<String> urls = ad.getMediaFullscreenUrls();
					AppLog.d("", AppJSInterface.decodeString("") + urls);
					if (urls!=null && urls.size()>0)
					{
						for (int i=0; i<urls.size(); i++)
						{
							AppLog.d("", BuildConfig.decodeString("") + urls.get(i));
							trackUrl(urls.get(i));
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception is logged and the rest of the update is abandoned.
			AppLog.printStackTrace("", e);
		}
	}
	
	boolean showOverlay()
	{
		// Reuses the overlay view when one exists, detaching it from any parent before adding it
		// to contentLayout, since a view can have only one parent. The overlay starts hidden.
		// Returns false without touching views when the ad has no overlay HTML.
		String html = ad.getOverlayHtml();
		
		if ( html == null || html.length() == 0 )
			return false;
		
		if (overlayWebView == null )
		{
			overlayWebView = new AppWebView(moduleActivity, this);
			overlayWebView.setVisibilityControl(false);
			overlayWebView.setBackgroundColor(Color.TRANSPARENT);
		}

		ViewGroup parentViewGroup = (ViewGroup) overlayWebView.getParent();
        if (parentViewGroup != null)
        	parentViewGroup.removeView(overlayWebView);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		contentLayout.addView(overlayWebView, lp);
		
		overlayWebView.setLoadingURL(null);
		loadHtml(overlayWebView, html);
		
		setOverlayHidden(true);
		
		return true;
	}
	
	boolean showBackground()
	{
		String html = ad.getBackgroundHtml();
		
		if ( html == null || html.length() == 0 )
			return false;
		
		if (backgroundWebView == null )
		{
			backgroundWebView = new AppWebView(moduleActivity, this);
			backgroundWebView.setVisibilityControl(false);
		}

		ViewGroup parentViewGroup = (ViewGroup) backgroundWebView.getParent();
        if (parentViewGroup != null)
        	parentViewGroup.removeView(backgroundWebView);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		// The background goes into maskLayout rather than contentLayout, so it sits behind the
		// video view that createVideoView adds afterward.
		maskLayout.addView(backgroundWebView, lp);
		
		backgroundWebView.setLoadingURL(null);
		loadHtml(backgroundWebView, html);
		
		return true;
	}
	
	boolean updateCountdown(int allowSkip, int duration){
		// Requires overlayWebView to exist. A negative skip or duration value is logged and
		// nothing is sent.
		if(allowSkip >= 0 && duration >= 0){
			String javascriptUrl = AppJSInterface.decodeString("")+allowSkip+BuildConfig.decodeString("")+duration+AppJSInterface.decodeString("");
			overlayWebView.loadUrl(javascriptUrl);
			return true;
		}else {
			AppLog.e("", AppJSInterface.decodeString("")+allowSkip+BuildConfig.decodeString("")+duration);
		}
		return false;
	}
	
	void setEndingHidden(boolean hide){
		int visibility = hide ? View.GONE : View.VISIBLE;
		endingWebView.setVisibility(visibility);
	}
	
	void updateSkipTimer(int seconds){
		// Both timer updates are sent to the overlay as JavaScript URLs and are skipped when there
		// is no overlay.
		if (overlayWebView != null)
			overlayWebView.loadUrl(AppJSInterface.decodeString("") + seconds + BuildConfig.decodeString(""));
	}
	
	void updateRemainingTime(int seconds)
	{
		if (overlayWebView != null)
			overlayWebView.loadUrl(BuildConfig.decodeString("") + seconds + AppJSInterface.decodeString(""));		
	}
	
	public boolean displayModuleInCurrentActity(Activity activity)
	{
		// The activity must be an AppModuleActivity; a null argument keeps the previously stored
		// one. Children go in the order background, video, content layer, so the overlay and end
		// cards draw above the video. Mask alpha is the ad's fraction times 255, e.g. 0.5 gives
		// 127 after truncation.
		if (activity != null)
			moduleActivity = (AppModuleActivity) activity;
		handler = new Handler();
		
		maskLayout = new RelativeLayout(moduleActivity);
		contentLayout = new RelativeLayout(moduleActivity);
		
		maskLayout.setBackgroundColor(Color.BLACK);
		int alpha = (int) (ad.getMaskAlpha() * 255);
		maskLayout.getBackground().setAlpha(alpha);
		
		showBackground();
		// Autoplay shows a hidden overlay whose load triggers playback; otherwise the starting
		// card is shown and the video waits.
		if (ad.isAutoPlay())
		{
			createVideoView();
			showOverlay();
			this.setOverlayHidden(true);
		}
		else
		{
			createVideoView();
			startingLoaded = showEndCard(false);
		}
		
		// contentLayout must be a child of maskLayout before updateLayout, which only resizes it
		// in that case.
		maskLayout.addView(contentLayout);
		
		this.updateLayout(moduleActivity.getResources().getConfiguration().orientation);
		
		RelativeLayout.LayoutParams maskLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		maskLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		moduleActivity.addContentView(maskLayout, maskLayoutParams);
		
		return true;
	}
	
	boolean startPlayback()
	{	
		// Remaining and skip seconds are counted from the last paused position with integer
		// division. For example, a 30000 ms video with a 5 second skip time starting from 0 sends
		// 30 and 5.
		trackMediaStartUrls();
		videoView.start();
		playing=true;
		endingDisplayed = false;
		updateRemainingTime( ((videoView.getDuration() - videoView.getLastPausedPosition())/1000));
		int remainingSkip = ((videoView.getSkipAllowTime()*1000) - videoView.getLastPausedPosition())/1000;
		if (remainingSkip>=0)
			updateSkipTimer(remainingSkip);
		
		return true;
	}
	
	@SuppressLint("NewApi") 
	void createVideoView()
	{
		// Wires the player callbacks, lays out the video view in maskLayout and points it at the
		// locally cached file.
		videoView = new AppVideoView(moduleActivity, ad);
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() 
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) 
			{
				AppLog.w("", AppAd.decodeString("") + what + ATNativeAdCollection.decodeString("") + extra);
				videoView.setMediaPlayer(mp);
				hasError = true;
				// Returning false from an error listener lets the player go on to call the
				// completion listener. That closes the ad with hasError set, so end URLs and the
				// full-view reward are withheld.
				return false;
			}
		});

		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp) 
			{
				AppLog.d("", ATNativeAdOptions.decodeString(""));
				videoView.setMediaPlayer(mp);
				hasError = false;
				// prepared lets controlMedia start the countdown directly if the skip command
				// arrives after this point.
				prepared = true;
				if ( autoSkipRequested && !skipScheduled)
				{
					skipScheduled = true;
					int allowSkip = ad.getAllowSkip();
					int duration = videoView.getDuration()/1000;
					updateCountdown(allowSkip, duration);
				}
				int remainingSeconds = (videoView.getDuration() - videoView.getLastPausedPosition())/1000;

				updateRemainingTime(remainingSeconds);
				int skipSeconds = ((videoView.getSkipAllowTime()*1000) - videoView.getLastPausedPosition())/1000;
				if (skipSeconds>=0)
					updateSkipTimer(skipSeconds);
				
				// The progress poller checks position against duration every 500 ms and stops
				// reposting once all three quartiles have been reported. Example: 7600 ms of 30000
				// ms is about 0.253, so the 25% URLs fire on that tick.
				videoView.post(new Runnable()
				{
					@Override
					public void run() 
					{
						if (videoView != null)
						{
							// The fraction runs from 0 to 1; a reward percent of -1 turns off the
							// threshold check below.
							float progress = (float)videoView.getCurrentPosition() / videoView.getDuration();

							// Mark the reward once playback passes the configured percentage
							if ( !rewardNotified 
								&& ad.getAllowRewardNotifier() == 1
								&& ad.getRewardNotifierPercent() != -1
								&& progress*100 >= ad.getRewardNotifierPercent() )
								rewardNotified = true;
							
							if ( !progress25Reported && progress >= 0.25 )
							{
								AppLog.i("", ATNativeAdOptions.decodeString(""));
								progress25Reported = true;
								
								ArrayList<String> trackingUrls = ad.getMediaProgress25Urls();
								
								if (trackingUrls != null && trackingUrls.size() > 0)
								{
									for (int i = 0; i < trackingUrls.size(); i++)
									{
										try 
										{
											String trackingUrl = trackingUrls.get(i);
											AppLog.i("", ATNativeAdOptions.decodeString("") + trackingUrl);
											trackUrl(trackingUrl);
										} catch (Exception e) {
											AppLog.e("", ATNativeAdOptions.decodeString("") + e.getMessage());
										}
									}
								}
								else
								{
									AppLog.i("", ATNativeAdOptions.decodeString(""));
								}
							}

							if ( !progress50Reported && progress >= 0.5 )
							{
								AppLog.i("", ATNativeAdOptions.decodeString(""));
								progress50Reported = true;
								
								ArrayList<String> trackingUrls = ad.getMediaProgress50Urls();
								
								if (trackingUrls != null && trackingUrls.size() > 0)
								{
									for (int i = 0; i < trackingUrls.size(); i++)
									{
										try 
										{
											String trackingUrl = trackingUrls.get(i);
											AppLog.i("", ATNativeAdOptions.decodeString("") + trackingUrl);
											trackUrl(trackingUrl);
										} catch (Exception e) {
											AppLog.e("", ATNativeAdOptions.decodeString("") + e.getMessage());
										}
									}
								}
								else
								{
									AppLog.i("", ATNativeAdOptions.decodeString(""));
								}
							}

							if ( !progress75Reported && progress >= 0.75 )
							{
								AppLog.i("", ATNativeAdOptions.decodeString(""));
								progress75Reported = true;
								
								ArrayList<String> trackingUrls = ad.getMediaProgress75Urls();
								
								if (trackingUrls != null && trackingUrls.size() > 0)
								{
									for (int i = 0; i < trackingUrls.size(); i++)
									{
										try 
										{
											String trackingUrl = trackingUrls.get(i);
											AppLog.i("", ATNativeAdOptions.decodeString("") + trackingUrl);
											trackUrl(trackingUrl);
										} catch (Exception e) {}
									}
								}
							}
							
							// A null videoView, as after releaseViews, also ends the polling,
							// because the whole body is skipped and nothing is reposted.
							if (!progress25Reported || !progress50Reported || !progress75Reported)
							{
								videoView.postDelayed(this, 500L);
							}
						}
					} 
				});
			}
		});

		// The info listener is attached only on API 17 and later, matching the SuppressLint on
		// this method.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			videoView.setOnInfoListener(new MediaPlayer.OnInfoListener()
			{

				@Override
				public boolean onInfo(MediaPlayer mp, int what, int extra) 
				{
 					AppLog.w("", AppExceptionHandler.decodeString("") + what + ViewWatcher.decodeString("") + extra );
					return false;
				}
				
			});
		}
		
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
		{
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) 
			{	
				AppLog.d("", AppFileEncryption.decodeString(""));
				// Natural completion closes as not skipped, so end URLs fire rather than skip
				// URLs.
				completed = true;
				handleAdClose(false);
			}
		});
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		
		// Keeping the aspect ratio centers the view; otherwise it is pinned to all four edges.
		if (ad.isKeepAspectRatio()) //Center
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		else //Fullscreen
		{
			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		}
		
		maskLayout.addView(videoView, lp);

		videoView.setVideoPath(ad.getMediaLocalPath());
		
		
		

	}
	
	void acceptInvitation()
	{
		// Stops and hides the video, then tries the invitation screen. With no network it shows a
		// dialog and tears down. With no invitation HTML it reports a click with no URL and
		// destroys the ad. Accept URLs are tracked whenever the method has not returned early, and
		// a non-empty list marks the video completed.
		AppLog.d("", BuildConfig.decodeString(""));
		stopVideo(true);
		if(!AppTracker.isInternetAvailable(moduleActivity.getApplicationContext()))
		{
			AppWebView.showInternetDialog(moduleActivity.getApplicationContext());
			destroyModule();
			return;
		}

		if ( !showInvitation() )
		{
			try 
			{
				onClicked(moduleListener, currentPlacement, null);
				destroyAd();
			} 
			catch (Exception e) 
			{
				AppLog.printStackTrace("", e);
			}
		}

		ArrayList<String> acceptUrls = ad.getMediaAcceptInvitationUrls();
		AppLog.d("", AppJSInterface.decodeString("") + acceptUrls);		
		if (acceptUrls != null && acceptUrls.size()>0)
		{	
			completed = true;
			for (int i = 0; i<acceptUrls.size(); i++) 
			{
				try 
				{
					String acceptUrl = acceptUrls.get(i);
					AppLog.i("", BuildConfig.decodeString("") + acceptUrl);
					trackUrl(acceptUrl);
				}
				catch(Exception e){}
			}
		}
	}
	
	boolean showInvitation()
	{
		// Same rebuild pattern as showEndCard but for invitation HTML, without close-button
		// positioning or the native-open setting. It marks the ending displayed whenever HTML
		// exists.
		if ( endingWebView != null)
		{
			contentLayout.removeView(endingWebView);
			endingWebView = null;
		}
		
		String html = ad.getInvitationHtml();
		
		if( html == null || "".equals(html) )
			return false;
		
		if (endingWebView == null)
		{
			endingWebView = new AppWebView(moduleActivity, this);
			endingWebView.setBackgroundColor(Color.TRANSPARENT);
			endingWebView.setVisibilityControl(false);
			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.addRule(RelativeLayout.CENTER_IN_PARENT);
			
			ViewGroup parentViewGroup = (ViewGroup) endingWebView.getParent();
	        if (parentViewGroup != null)
	        	parentViewGroup.removeView(endingWebView);
			
			contentLayout.addView(endingWebView, lp);
			endingWebView.requestFocus();
		}
		setEndingHidden(false);
		endingWebView.setLoadingURL(null);
		loadHtml(endingWebView, html);
		
		endingDisplayed = true;
		if (overlayWebView != null)
			overlayWebView.clearView();
		return true;
	}
	
	boolean replayVideo()
	{
		// Rewinds and restarts the existing player, then clears the skip handshake and quartile
		// flags so the countdown and progress tracking run again. With prepared cleared,
		// controlMedia holds a skip command for onPrepared.
		setVideoHidden(false);
		videoView.seekTo(0);
		videoView.start();
		
		autoSkipRequested = false;
		prepared = false;
		skipScheduled = false;
		
		
		// Reloading the overlay HTML makes onAppModuleLoaded see the overlay load again, and that
		// calls startPlayback.
		if (overlayWebView != null)
		{
			String html = ad.getOverlayHtml();
			if( html != null && html.length() > 0)
			{
				overlayWebView.setLoadingURL(null);
				loadHtml(overlayWebView, html);
			}
		}
		playing = true;
		endingDisplayed = false;
		
		progress25Reported = false;
		progress50Reported = false;
		progress75Reported = false;
		ArrayList<String> replayUrls = ad.getMediaReplayUrls();
		AppLog.d("", BuildConfig.decodeString("") + replayUrls);
		if (replayUrls != null && replayUrls.size()>0){	
			for (int i = 0; i<replayUrls.size(); i++) {
				AppLog.d("", AppJSInterface.decodeString("") + replayUrls.get(i));
				trackUrl(replayUrls.get(i));
			}
		}
				
		return true;
	}
	
	boolean setMuted(boolean mute)
	{
		// Needs both the view and its player; if either is missing, it returns false with no
		// tracking. Mute sets both channels to 0 and unmute sets both to 1, e.g. mute calls
		// setVolume(0, 0).
		if (videoView == null)
			return false;
		
		MediaPlayer mediaPlayer = videoView.getMediaPlayer();
		if (mediaPlayer == null)
			return false;
		
		float leftVolume = 1.0F;
		float rightVolume = 0.0F;
		if (!mute)
			rightVolume = 1.0F;
		else
			leftVolume = 0.0F;
		
		// A volume failure is logged, but tracking still fires and true is returned.
		try
		{
			mediaPlayer.setVolume(leftVolume, rightVolume);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			AppLog.printStackTrace("", e);
		}
		
		if (mute)
		{
			ArrayList<String> muteUrls = ad.getMediaMuteUrls();
			AppLog.d("", AppJSInterface.decodeString("") + muteUrls);
			if (muteUrls != null && muteUrls.size()>0){	
				for (int i = 0; i<muteUrls.size(); i++)
					trackUrl(muteUrls.get(i));
			}
		}
		else
		{
			ArrayList<String> unmuteUrls = ad.getMediaUnmuteUrls();
			AppLog.d("", BuildConfig.decodeString("") + unmuteUrls);
			if (unmuteUrls != null && unmuteUrls.size()>0){	
				for (int i = 0; i<unmuteUrls.size(); i++)
					trackUrl(unmuteUrls.get(i));
			}
		}
		return true;
	}
	
	void setVideoHidden(boolean hide)
	{
		// Hiding or showing the video always hides the overlay too.
		int visibility = hide ? View.GONE : View.VISIBLE;
		videoView.setVisibility(visibility);
		setOverlayHidden(true);
	}
	
	void setOverlayHidden(boolean hide) {
		
		int visibility = hide ? View.GONE : View.VISIBLE;
		
		Log.d(BuildConfig.decodeString(""), AppJSInterface.decodeString("") + hide);
		
		if (overlayWebView != null)
			overlayWebView.setVisibility(visibility);
	}
	
	void handleAdClose(boolean skipped)
	{
		// Stops and hides the video, then shows the end card if the ad has one. Without one the
		// close counts as a click. With a marketplace app id, an activity is started for a URI
		// built from that id, with a second intent tried if no activity handles the first, and the
		// click is tracked. Otherwise the ad is destroyed. Skip or end URLs and the reward check
		// follow.
		stopVideo(true);
		
		// With no network the module is torn down and none of the tracking below runs.
		if(!AppTracker.isInternetAvailable(moduleActivity.getApplicationContext()))
		{
			AppWebView.showInternetDialog(moduleActivity.getApplicationContext());
			destroyModule();
			return;
		}
		if ( !showEndCard(true) )
		{
			try 
			{
				this.onClicked(moduleListener, currentPlacement, null);
				if((ad.getMarketplaceAppId()!= null) && !("").equals(ad.getMarketplaceAppId()))
				{
					String id = ad.getMarketplaceAppId();
					try 
					{
						moduleActivity.startActivity(new Intent(BuildConfig.decodeString(""),
					            Uri.parse(AppJSInterface.decodeString("") + id)));
					} 
					catch (ActivityNotFoundException anfe) 
					{
						moduleActivity.startActivity(new Intent(BuildConfig.decodeString(""),Uri.parse(AppJSInterface.decodeString("")
					                    + id)));
					} 
					trackClick();
				}
				else
					destroyAd();
			} 
			catch (Exception e) 
			{
				AppLog.printStackTrace("", e);
			}
		}

		if (skipped)
		{
			ArrayList<String> skipUrls = ad.getMediaSkipUrls();
			if (skipUrls != null && skipUrls.size()>0)
			{	
				completed = true;
				for (int i = 0; i<skipUrls.size(); i++) 
				{
					try 
					{
						String skipUrl = skipUrls.get(i);
						AppLog.i("", BuildConfig.decodeString("") + skipUrl);
						trackUrl(skipUrl);
					}
					catch(Exception e){}
				}
			}
		}
		else
		{
			ArrayList<String> endUrls = ad.getMediaEndUrls();
			// End URLs are withheld after a player error.
			if (endUrls != null && endUrls.size()>0 && !hasError)
			{	
				endNotified = true;
				for (int i = 0; i<endUrls.size(); i++) 
				{
					try 
					{
						String endUrl = endUrls.get(i);
						AppLog.i("", AppJSInterface.decodeString("") + endUrl);
						trackUrl(endUrl);
					}
					catch(Exception e){}
				}
			}
		}
		
		// closeHandled limits the full-view reward check to the first close. The flag is set after
		// the check, so the first call still qualifies.
		if(!closeHandled)
		{
			// A fully watched (not skipped) video earns the reward at 100%
			if ( ad.getAllowRewardNotifier() == 1 
				&& ad.getRewardNotifierPercent() == 100 
				&& !rewardNotified 
				&& !skipped && !hasError )
				rewardNotified = true;
		}
		
		closeHandled = true;
	}
	
	void stopVideo(boolean hide)
	{
		// Resetting the last paused position to 0 makes a later startPlayback count remaining time
		// from the start. Requires videoView to exist.
		videoView.setLastPausedPosition(0);
		if (hide)
			setVideoHidden(true);
		videoView.stopPlayback();
		playing=false;

	}

}
