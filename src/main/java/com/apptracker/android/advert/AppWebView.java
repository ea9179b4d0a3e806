/*
 * Sets up a JavaScript-enabled view whose script reaches the controller through AppJSInterface.
 * Every page finish is reported to controller.onAppModuleLoaded. Any navigation except to
 * loadingURL counts as a link click: the controller is told, and with openNative set the URL opens
 * in an outside activity and the view cancels its own load.
 */
package com.apptracker.android.advert;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.apptracker.android.module.AppModuleControllerBase;
import com.apptracker.android.module.AppModuleLoader;

/**
 * A page of a module: its page-finished and link clicks go to the controller, its JavaScript reaches AppJSInterface.
 */
public class AppWebView extends WebView
{
	/**
	 * Package-private so that AppJSInterface can read it; true by default.
	 */
	boolean visibilityControl=true;
	private boolean openNative;
	private String loadingURL;

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	public AppWebView(Context context, final AppModuleControllerBase controller)
	{
		super(context);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(new AppJSInterface(controller, this), "AppJSInterface");
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				controller.onAppModuleLoaded(AppWebView.this);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// The URL set by setLoadingURL loads inside the view and is not reported as a
				// click; while loadingURL is null, every navigation counts as a click.
				if(url.equals(loadingURL))
				{
					return false;
				}
				if(openNative)
				{
					AppModuleLoader.openExternalURL(getContext(), url);
				}
				controller.onLinkClick(AppWebView.this, url);
				return openNative;
			}
		});
	}

	/**
	 * Whether the page may hide or show this view.
	 */
	public void setVisibilityControl(boolean visibilityControl)
	{
		this.visibilityControl=visibilityControl;
	}

	/**
	 * Whether links open outside the app.
	 */
	public void setOpenNative(boolean openNative)
	{
		this.openNative=openNative;
	}

	public void setLoadingURL(String loadingURL)
	{
		this.loadingURL=loadingURL;
	}

	public static void showInternetDialog(Context context)
	{
		Toast.makeText(context, "No internet connection", Toast.LENGTH_LONG).show();
	}
}
