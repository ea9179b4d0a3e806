/*
 * Registered by AppWebView under the name "AppJSInterface", so the page's script can call its
 * annotated methods. Those calls arrive off the UI thread, so each one posts a Runnable to a
 * main-looper Handler, and that Runnable calls the matching controller method with this view.
 * hideElements and showElements pass the view only when its visibilityControl flag is set, and
 * pass null otherwise.
 */
package com.apptracker.android.advert;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.apptracker.android.BuildConfig;
import com.apptracker.android.module.AppModuleControllerBase;

/**
 * The ad page's JavaScript bridge: each call runs one of the controller's callbacks on the UI thread.
 */
public class AppJSInterface
{
	private AppModuleControllerBase controller;
	private AppWebView view;
	/**
	 * Bound to the main looper, so every posted Runnable runs on the UI thread.
	 */
	private Handler handler=new Handler(Looper.getMainLooper());

	public AppJSInterface(AppModuleControllerBase controller, AppWebView view)
	{
		this.controller=controller;
		this.view=view;
	}

	/**
	 * Returns s unchanged, since BuildConfig.m hands its argument back.
	 */
	public static String decodeString(String s)
	{
		return BuildConfig.m(s);
	}

	@JavascriptInterface
	public void controlMedia(final String command)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				controller.controlMedia(view, command);
			}
		});
	}

	@JavascriptInterface
	public void close()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Passes forced as true, as the native close button does.
				controller.onCloseClick(view, true);
			}
		});
	}

	@JavascriptInterface
	public void linkClick(final String url)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				controller.onLinkClick(view, url);
			}
		});
	}

	@JavascriptInterface
	public void hideElements()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				controller.hideElements(view.visibilityControl ? view : null);
			}
		});
	}

	@JavascriptInterface
	public void showElements()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				controller.showElements(view.visibilityControl ? view : null);
			}
		});
	}

	@JavascriptInterface
	public void setLoading(final boolean showSpinner)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				controller.setLoading(view, showSpinner);
			}
		});
	}

	@JavascriptInterface
	public void destroyAd()
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				controller.destroyAd(view);
			}
		});
	}
}
