/*
 * Tests the video ad flow against AdServer. AppTracker.loadModule fetches the placement's JSON
 * from /video and downloads the media into AppModuleCache. The test then builds AppModuleActivity
 * with Robolectric from the intent that the SDK starts. Each test then drives the activity's web
 * views, video view and button by hand, waits for the tracking paths to be requested, and checks
 * the AppModuleListener events recorded in heard. The last two tests call AppModuleCache and AppAd
 * directly, without loading an ad.
 */
package com.apptracker.android.module;

import static com.apptracker.android.AdServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.apptracker.android.AdServer;
import com.apptracker.android.advert.AppJSInterface;
import com.apptracker.android.advert.AppVideoView;
import com.apptracker.android.advert.AppWebView;
import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.track.AppTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VideoModuleTest
{
	/**
	 * Ad JSON without its closing brace, so that extra members can be appended. For example, AD
	 * plus ", \"autoPlay\": true" plus "}}" closes the ad object first and then the outer object
	 * keyed video. Each @ becomes the server's URL, so every media and tracking URL points at
	 * AdServer.
	 */
	static final String AD="{\"timeStamp\": 1700000000, \"mediaUrl\": \"@/media.mp4\", \"overlayHtml\": \"<p>overlay</p>\", \"impressionUrls\": [\"@/imp\"],"
			+" \"mediaStartUrls\": [\"@/start\"], \"mediaEndUrls\": [\"@/end\"], \"mediaPauseUrls\": [\"@/pause\"], \"mediaResumeUrls\": [\"@/resume\"],"
			+" \"closeTrackingUrls\": [\"@/close\"]";

	AdServer server;
	Application app;
	/**
	 * Listener events in arrival order, such as "loaded video".
	 */
	List<String> heard=new ArrayList<>();
	ActivityController<AppModuleActivity> activity;

	@Before
	public void setUp() throws Exception
	{
		server=new AdServer();
		app=RuntimeEnvironment.getApplication();
		AppTracker.setModuleListener(new AppModuleListener() {
			@Override
			public void onModuleLoaded(String placement) {
				heard.add("loaded "+placement);
			}

			@Override
			public void onModuleClicked(String placement) {
				heard.add("clicked "+placement);
			}

			@Override
			public void onModuleClosed(String placement) {
				heard.add("closed "+placement);
			}
		});
		// Any request for the media path gets these three bytes.
		server.replies.put("/media.mp4", new byte[]{1, 2, 3});
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Loads the placement's ad with the given members added, and builds the activity that the SDK starts. */
	void show(String members) throws Exception
	{
		// Closes the ad and the outer object after the appended members, then points every @ URL
		// at this server.
		server.reply("/video", ("{\"video\": "+AD+members+"}}").replace("@", server.url()));
		AppTracker.loadModule("video");
		// The SDK starts the activity after the download. The test waits for that intent and
		// builds the activity from it, so the activity gets the extras that the SDK put in the
		// intent.
		await(() -> shadowOf(app).peekNextStartedActivity()!=null);
		activity=Robolectric.buildActivity(AppModuleActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	<T extends View> List<T> find(Class<T> type)
	{
		List<T> found=new ArrayList<>();
		collect(activity.get().getWindow().getDecorView(), type, found);
		return found;
	}

	<T extends View> void collect(View view, Class<T> type, List<T> found)
	{
		if(type.isInstance(view))
		{
			found.add(type.cast(view));
		}
		// The instanceof test runs again on each pass, so a leaf view makes zero passes.
		for(int ix=0;view instanceof ViewGroup && ix<((ViewGroup)view).getChildCount();ix++)
		{
			collect(((ViewGroup)view).getChildAt(ix), type, found);
		}
	}

	void pageFinished(AppWebView page)
	{
		// Calls the page client's onPageFinished directly, because the tests wait on this event to
		// move past page loading.
		shadowOf(page).getWebViewClient().onPageFinished(page, null);
	}

	@Test
	public void loadDownloadsTheMediaIntoTheCacheThenStartsTheActivity() throws Exception
	{
		// The 200 ms delay keeps each reply pending long enough for the downloading flags to be
		// seen as set.
		server.delay=200;
		server.reply("/video", ("{\"video\": "+AD+", \"autoPlay\": true}}").replace("@", server.url()));
		AppTracker.loadModule("video");
		await(() -> AppVideoModuleController.isPlacementDownloading("video"));
		// The second key is the ad's timeStamp as a string, 1700000000 from AD.
		assertTrue(AppVideoModuleController.isVideoDownloading("video", "1700000000"));
		await(() -> shadowOf(app).peekNextStartedActivity()!=null);
		assertFalse(AppVideoModuleController.isPlacementDownloading("video"));
		// Only the ad and then its media are requested; no tracking URL is hit before the activity
		// starts.
		assertEquals(Arrays.asList("/video", "/media.mp4"), server.requests);
		assertEquals(1, new File(AppModuleCache.getCacheRoot()).list().length);
		Intent started=shadowOf(app).getNextStartedActivity();
		assertEquals(AppModuleActivity.class.getName(), started.getComponent().getClassName());
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		assertTrue((started.getFlags()&Intent.FLAG_ACTIVITY_NEW_TASK)!=0);
	}

	@Test
	public void shownOverlayStartsPlaybackAndTracksImpressionAndStart() throws Exception
	{
		show(", \"autoPlay\": true");
		List<AppWebView> pages=find(AppWebView.class);
		// Without startingHtml there is one web view, the overlay.
		assertEquals(1, pages.size());
		pageFinished(pages.get(0));
		await(() -> server.count("/start")==1 && server.count("/imp")==1);
		assertTrue(find(AppVideoView.class).get(0).isPlaying());
		assertEquals(Arrays.asList("loaded video"), heard);
	}

	@Test
	public void completionTracksTheEndAndTellsTheListener() throws Exception
	{
		show(", \"autoPlay\": true");
		pageFinished(find(AppWebView.class).get(0));
		shadowOf(find(AppVideoView.class).get(0)).getOnCompletionListener().onCompletion(null);
		await(() -> server.count("/end")==1);
		// Completion reports clicked before closed, so the listener sees three events.
		assertEquals(Arrays.asList("loaded video", "clicked video", "closed video"), heard);
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void pauseAndResumeAreTracked() throws Exception
	{
		show(", \"autoPlay\": true");
		pageFinished(find(AppWebView.class).get(0));
		// Pausing and resuming the activity are expected to hit the pause and resume tracking
		// paths once each.
		activity.pause();
		await(() -> server.count("/pause")==1);
		activity.resume();
		await(() -> server.count("/resume")==1);
		assertTrue(find(AppVideoView.class).get(0).isPlaying());
	}

	@Test
	public void linkOnTheStartingPageOpensOutsideTracksTheClickAndCloses() throws Exception
	{
		show(", \"startingHtml\": \"<p>start</p>\", \"openNative\": true, \"clickTrackingUrls\": [\"@/click\"]");
		AppWebView starting=find(AppWebView.class).get(0);
		pageFinished(starting);
		// True means the SDK handles the link itself instead of letting the web view load it; with
		// openNative set, it starts an outside activity with that URL.
		assertTrue(shadowOf(starting).getWebViewClient().shouldOverrideUrlLoading(starting, "http://shop/ad"));
		assertEquals("http://shop/ad", shadowOf(app).getNextStartedActivity().getDataString());
		await(() -> server.count("/click")==1);
		assertEquals(Arrays.asList("loaded video", "clicked video", "closed video"), heard);
	}

	@Test
	public void javaScriptCommandsRunOnTheUiThread() throws Exception
	{
		show(", \"autoPlay\": true");
		AppWebView overlay=find(AppWebView.class).get(0);
		pageFinished(overlay);
		// Calls close from another thread, as page script would, then expects close tracking and
		// the closed event once the main looper has run.
		Thread page=new Thread(() -> ((AppJSInterface)shadowOf(overlay).getJavascriptInterface("AppJSInterface")).close());
		page.start();
		page.join();
		await(() -> server.count("/close")==1);
		assertEquals(Arrays.asList("loaded video", "closed video"), heard);
	}

	@Test
	public void closeButtonTracksTheCloseAndCleansUp() throws Exception
	{
		show(", \"startingHtml\": \"<p>start</p>\"");
		pageFinished(find(AppWebView.class).get(0));
		// A file in the cache root that no ad created, to check that closing removes it too.
		File stray=new File(AppModuleCache.getCacheRoot(), "stray.mp4");
		assertTrue(stray.createNewFile());
		find(Button.class).get(0).performClick();
		await(() -> server.count("/close")==1);
		assertEquals(Arrays.asList("loaded video", "closed video"), heard);
		// Zero entries: the ad's media and the stray file are both gone.
		assertEquals(0, new File(AppModuleCache.getCacheRoot()).list().length);
		assertTrue(activity.get().isFinishing());
	}

	@Test
	public void cacheDeletesAnAdsFilesAndMediaThatNoAdRefersTo() throws Exception
	{
		// Two ads that differ only in timeStamp, 1 and 2, so their cache names differ, as in
		// p_1.mp4 and p_2.mp4.
		AppAd kept=new AppAd(new JSONObject("{\"timeStamp\": 1}"));
		AppAd dropped=new AppAd(new JSONObject("{\"timeStamp\": 2}"));
		File keptMedia=AppModuleCache.getFileName("p", kept, ".mp4");
		File droppedAd=AppModuleCache.getFileName("p", dropped, ".ad");
		keptMedia.createNewFile();
		AppModuleCache.getFileName("p", dropped, ".mp4").createNewFile();
		// A media file that no ad's name or record refers to.
		new File(AppModuleCache.getCacheRoot(), "orphan.mp4").createNewFile();
		// Only the kept ad's saved record points at its media file.
		kept.setMediaLocalPath(keptMedia.getPath());
		AppModuleCache.saveAd(AppModuleCache.getFileName("p", kept, ".ad"), kept);
		AppModuleCache.saveAd(droppedAd, dropped);

		// Returns false for the kept ad's media file.
		assertFalse(AppModuleCache.deleteFilesByTimeStampOfAdFile(keptMedia));
		// Returns true for the dropped ad's .ad file.
		assertTrue(AppModuleCache.deleteFilesByTimeStampOfAdFile(droppedAd));
		AppModuleCache.deleteInvalidVideos();
		List<String> left=Arrays.asList(new File(AppModuleCache.getCacheRoot()).list());
		// list gives no order, so the names are sorted before they are compared; the dropped ad's
		// files and orphan.mp4 are expected to be gone.
		left.sort(null);
		assertEquals(Arrays.asList("p_1.ad", "p_1.mp4"), left);
	}

	@Test
	public void adWithoutListsHasEmptyOnes() throws Exception
	{
		// A missing list comes back empty rather than null, a missing reward percent comes back as
		// -1, and a missing endingHtml comes back as null.
		AppAd ad=new AppAd(new JSONObject("{\"mediaEndUrls\": [\"u\"]}"));
		assertEquals(Arrays.asList("u"), ad.getMediaEndUrls());
		assertTrue(ad.getMediaStartUrls().isEmpty());
		assertEquals(-1, ad.getRewardNotifierPercent());
		assertNull(ad.getEndingHtml());
	}
}
