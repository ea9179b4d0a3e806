/*
 * Tests native ads against AdServer. loadAds first asks /ac/native for apps to check and calls the
 * URL of each app that is installed. It then fetches /native and hands the ads that have a title
 * to the listener. Other tests cover the failure messages, impression and click tracking on a
 * registered view, event tracking, image downloads, ViewWatcher's on-screen check and
 * AppModuleLoader's reply parsing. Each listener call is recorded as a string in heard, and await
 * runs the main looper until the expected count arrives.
 */
package com.apptracker.android.nativead;

import static com.apptracker.android.AdServer.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.apptracker.android.AdServer;
import com.apptracker.android.module.AppModuleLoader;
import com.apptracker.android.track.AppTracker;
import com.apptracker.android.track.AppTrackerService;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest
{
	AdServer server;
	Application app;
	List<String> heard=new ArrayList<>();

	ATNativeListener listener=new ATNativeListener() {
		@Override
		public void onAdsLoaded(ATNativeAdCollection ads) {
			// Records the first ad's title and the count, such as "loaded First of 2".
			heard.add("loaded "+ads.get(0).getTitle()+" of "+ads.size());
		}

		@Override
		public void onAdsFailed(String message) {
			heard.add(message);
		}

		@Override
		public void onAdClicked(ATNativeAd ad) {
			heard.add("clicked "+ad.getTitle());
		}
	};

	@Before
	public void setUp() throws Exception
	{
		server=new AdServer();
		app=RuntimeEnvironment.getApplication();
		// Set as the SDK-wide listener as well as being passed to loadAds.
		AppTracker.setNativeListener(listener);
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	ATNativeAd ad(String json) throws Exception
	{
		// Points every @ URL in the ad JSON at this server.
		return new ATNativeAd(new JSONObject(json.replace("@", server.url())));
	}

	@Test
	public void loadAdsChecksInstalledAppsThenHandsOutTheAdsAndRefusesASecondLoadInFlight() throws Exception
	{
		// The test app's own package counts as installed, so only /installed is expected to be
		// called, and not.installed gets no request.
		server.reply("/ac/native", "{\"native\": {\"apps\": [{\"marketplaceAppId\": \""+app.getPackageName()+"\", \"url\": \""+server.url()+"/installed\"},"
				+" {\"marketplaceAppId\": \"not.installed\", \"url\": \""+server.url()+"/missing\"}]}}");
		// The ads sit under an empty key. The middle one has no textTitle and is expected to be
		// dropped, which leaves 2.
		server.reply("/native", "{\"native\": {\"\": [{\"textTitle\": \"First\"}, {\"textDescription\": \"no title\"}, {\"textTitle\": \"Second\"}]}}");
		ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());
		await(() -> heard.size()==1);
		assertEquals(Arrays.asList("loaded First of 2"), heard);
		// The app check and its install call come before the ads request.
		assertEquals(Arrays.asList("/ac/native", "/installed", "/native"), server.requests);

		// Of these two back-to-back loads, only one reaches /native, and /ac/native is not asked
		// again.
		ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());
		ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());
		await(() -> heard.size()==2);
		assertEquals(2, server.count("/native"));
		assertEquals(1, server.count("/ac/native"));
	}

	@Test
	public void loadAdsFailsWithNoFillOrNetworkUnavailable() throws Exception
	{
		// Each of these three replies is expected to give no fill: an empty list, a string instead
		// of an object, and no native member.
		server.reply("/native", "{\"native\": {\"\": []}}");
		ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());
		await(() -> heard.size()==1);
		server.reply("/native", "{\"native\": \"\"}");
		ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());
		await(() -> heard.size()==2);
		server.reply("/native", "{}");
		ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());
		await(() -> heard.size()==3);
		// With the server stopped the request fails, which is reported as network unavailable.
		server.stop();
		ATNativeAd.loadAds(app, listener, new ATNativeAdOptions());
		await(() -> heard.size()==4);
		assertEquals(Arrays.asList("no fill", "no fill", "no fill", "network unavailable"), heard);
	}

	@Test
	public void registeredViewTracksItsImpressionOnceAndItsClickOnce() throws Exception
	{
		ATNativeAd ad=ad("{\"textTitle\": \"T\", \"impressionUrls\": [\"@/imp\"], \"clickTrackingUrls\": [\"@/click\"], \"clickUrl\": \"http://shop/ad\","
				+" \"marketplaceAppId\": \"some.app\", \"appDetectedTrackingUrl\": \"@/detected\"}");
		Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout adView=new FrameLayout(activity);
		View child=new View(activity);
		adView.addView(child);
		activity.setContentView(adView);
		ad.registerViewForInteraction(adView);
		// Waits for the impression request that follows registering the shown view.
		await(() -> server.count("/imp")==1);

		// A click on the child and a click on the container both reach the listener, but only one
		// click request is expected.
		child.performClick();
		adView.performClick();
		await(() -> server.count("/click")==1);
		// Waits a little and runs the looper again, so that any extra tracking request would have
		// arrived before the counts are checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, server.count("/imp"));
		assertEquals(1, server.count("/click"));
		assertEquals(Arrays.asList("clicked T", "clicked T"), heard);
		assertEquals("http://shop/ad", shadowOf(app).getNextStartedActivity().getDataString());
		// A click on an ad with marketplaceAppId and appDetectedTrackingUrl also starts
		// AppTrackerService.
		assertEquals(AppTrackerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// After unregisterView a click no longer reaches the listener, so heard stays at two.
		ad.unregisterView();
		adView.performClick();
		assertEquals(2, heard.size());
	}

	@Test
	public void doTrackEventCallsThatEventsUrls() throws Exception
	{
		ATNativeAd ad=ad("{\"textTitle\": \"T\", \"mediaType\": \"Video\", \"video\": {\"mediaStartUrls\": [\"@/start\"], \"mediaEndUrls\": [\"@/end\"]}}");
		// Only the end event's URL is called, not the start URL from the same video member.
		ad.doTrackEvent(ATNativeAd.ATNativeAdTrackEnd);
		await(() -> server.count("/end")==1);
		assertEquals(Arrays.asList("/end"), server.requests);
	}

	@Test
	public void downloadImageHandsTheCoverOrIconToTheListener() throws Exception
	{
		// The widths tell the images apart: 4 for the cover, 2 for the icon.
		server.replies.put("/cover.png", png(4, 3));
		server.replies.put("/icon.png", png(2, 2));
		ATNativeAd ad=ad("{\"textTitle\": \"T\", \"mediaUrl\": \"@/cover.png\", \"iconUrl\": \"@/icon.png\"}");
		List<Bitmap> images=new ArrayList<>();
		ad.downloadImage(ATNativeAdImageType.ATNativeAdImageTypeCover, images::add);
		await(() -> images.size()==1);
		ad.downloadImage(ATNativeAdImageType.ATNativeAdImageTypeIcon, images::add);
		await(() -> images.size()==2);
		assertEquals(4, images.get(0).getWidth());
		assertEquals(2, images.get(1).getWidth());
	}

	static byte[] png(int width, int height) throws Exception
	{
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		// Encodes a blank RGB image of the given size as PNG bytes for the server to return.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void viewWatcherActsOnceHalfTheViewIsOnScreen() throws Exception
	{
		Activity activity=Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root=new FrameLayout(activity);
		View view=new View(activity);
		FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(100, 100);
		// A 100-pixel-wide view placed so that only its leftmost 40 pixels fall inside the window,
		// which is 40%, below the threshold of 50.
		lp.leftMargin=activity.getWindow().getDecorView().getWidth()-40;
		root.addView(view, lp);
		activity.setContentView(root);
		int[] seen={0};
		ViewWatcher watcher=new ViewWatcher(view, 50, () -> seen[0]++);
		// With a 500 ms recheck, the one-second idle below lets the watcher look again after the
		// move.
		watcher.setPostDelay(500);
		watcher.runCallback();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, seen[0]);
		// Moving 20 pixels left shows 60 of the 100 pixels, 60%, so the callback runs once.
		lp.leftMargin-=20;
		view.setLayoutParams(lp);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(1, seen[0]);
	}

	@Test
	public void replyParsing() throws Exception
	{
		// The first reply's native object comes back as JSON text without spaces.
		assertEquals("{\"a\":1}", AppModuleLoader.getContentFromResponse(new ArrayList<>(Arrays.asList("{\"native\": {\"a\": 1}}", "{}")), "native"));
		// Null for a missing key, a reply that is not JSON and an empty list.
		assertNull(AppModuleLoader.getContentFromResponse(new ArrayList<>(Arrays.asList("{\"other\": {}}")), "native"));
		assertNull(AppModuleLoader.getContentFromResponse(new ArrayList<>(Arrays.asList("not json")), "native"));
		assertNull(AppModuleLoader.getContentFromResponse(new ArrayList<>(), "native"));
	}
}
