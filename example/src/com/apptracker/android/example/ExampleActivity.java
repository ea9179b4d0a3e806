/*
 * Builds a vertical layout of icon, title and description views in code, starts an AppTracker
 * session with the server URL carried by the launching intent, and requests native ads with this
 * activity as listener. When ads arrive it logs every title, fills the views from the first ad,
 * registers the whole layout for interaction, downloads that ad's icon into the image view, then
 * requests the "video" module. Failures, clicks and module events are only printed.
 */
package com.apptracker.android.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.nativead.ATNativeAd;
import com.apptracker.android.nativead.ATNativeAdCollection;
import com.apptracker.android.nativead.ATNativeAdImageType;
import com.apptracker.android.nativead.ATNativeAdOptions;
import com.apptracker.android.nativead.ATNativeListener;
import com.apptracker.android.track.AppTracker;

/**
 * An app's use of the SDK: shows the first native ad, registers its view, downloads its icon,
 * then asks for the "video" placement's ad. It prints what it gets.
 */
public class ExampleActivity extends Activity implements ATNativeListener, AppModuleListener
{
	/**
	 * Key of the intent extra that holds the server URL; ExampleLauncher sets it, and onCreate
	 * hands its value, or null when it is absent, to AppTracker.setServerUrl.
	 */
	public static final String EXTRA_SERVER_URL="serverUrl";

	LinearLayout adView;
	TextView title;
	TextView description;
	ImageView icon;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		adView=new LinearLayout(this);
		adView.setOrientation(LinearLayout.VERTICAL);
		icon=new ImageView(this);
		title=new TextView(this);
		description=new TextView(this);
		adView.addView(icon);
		adView.addView(title);
		adView.addView(description);
		setContentView(adView);

		AppTracker.startSession(this, "example-api-key");
		AppTracker.setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL));
		// The module listener set here is the one AppModuleLoader reads when the "video" module,
		// requested later in onAdsLoaded, completes.
		AppTracker.setNativeListener(this);
		AppTracker.setModuleListener(this);
		ATNativeAd.loadAds(this, this, new ATNativeAdOptions());
	}

	@Override
	public void onAdsLoaded(ATNativeAdCollection ads)
	{
		for(ATNativeAd ad : ads)
		{
			System.out.println("example: ad loaded: "+ad.getTitle());
		}
		// Assumes at least one ad: get(0) on an empty collection throws IndexOutOfBoundsException.
		ATNativeAd ad=ads.get(0);
		title.setText(ad.getTitle());
		description.setText(ad.getDescription());
		ad.registerViewForInteraction(adView);
		ad.downloadImage(ATNativeAdImageType.ATNativeAdImageTypeIcon, new ATNativeAd.DownloadTaskListener() {
			@Override
			public void onDownloadCompleted(Bitmap image) {
				// The bitmap can be null; then setImageBitmap(null) leaves the icon empty and the
				// log line prints "none".
				icon.setImageBitmap(image);
				System.out.println("example: icon downloaded: "+(image==null ? "none" : image.getWidth()+"x"+image.getHeight()));
			}
		});
		AppTracker.loadModule("video");
	}

	@Override
	public void onAdsFailed(String message)
	{
		System.out.println("example: ads failed: "+message);
	}

	@Override
	public void onAdClicked(ATNativeAd ad)
	{
		System.out.println("example: ad clicked: "+ad.getTitle());
	}

	@Override
	public void onModuleLoaded(String placement)
	{
		System.out.println("example: video ad loaded: "+placement);
	}

	@Override
	public void onModuleClicked(String placement)
	{
		System.out.println("example: video ad clicked: "+placement);
	}

	@Override
	public void onModuleClosed(String placement)
	{
		System.out.println("example: video ad closed: "+placement);
	}
}
