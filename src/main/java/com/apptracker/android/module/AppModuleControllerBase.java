/*
 * Abstract base of module controllers. Its package-private fields hold one module's state for
 * subclasses in this package, and its abstract methods are what AppJSInterface, AppWebView and
 * AppModuleActivity call into. The concrete helpers send one tracking GET on the thread pool, pass
 * events to the app's listener, and place a single close button whose clicks call onCloseClick
 * with the view it was last given.
 */
package com.apptracker.android.module;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.apptracker.android.listener.AppModuleListener;
import com.apptracker.android.request.AppRequest;

/**
 * What a module controller shares: its state, the calls to the app's listener, tracking and the close button.
 */
public abstract class AppModuleControllerBase
{
	boolean moduleStarted;
	boolean moduleLoaded;
	boolean moduleFinished;
	boolean destroyed;
	boolean rewardNotified;
	boolean moduleResponse;
	String currentPlacement;
	AppAd ad;
	AppModuleListener moduleListener;
	AppModuleActivity moduleActivity;
	Handler handler;

	/**
	 * Created on first use and then reused, moving between layouts.
	 */
	private Button closeButton;

	public abstract void loadingModule(Context context, String placement, AppAd ad);

	public abstract void pause();

	public abstract void resume();

	public abstract void destroyModule();

	public abstract void setListener(AppModuleListener listener);

	public abstract void onAppModuleLoaded(WebView webview);

	public abstract void onCloseClick(WebView w, boolean forced);

	public abstract void controlMedia(WebView view, String command);

	public abstract void onLinkClick(WebView view, String url);

	public abstract void hideElements(WebView w);

	public abstract void showElements(WebView w);

	public abstract void setLoading(WebView w, boolean showSpinner);

	public abstract void destroyAd(WebView w);

	public abstract boolean isModuleLoaded();

	public abstract boolean isDisplayOnComplete();

	public abstract boolean deleteModuleLocalCache();

	void trackUrl(String url)
	{
		// The task has no listener, so nobody receives the reply of this one GET.
		AppRequest.launchTask(new AppRequest.AppTrackTask(), new String[]{url});
	}

	void onLoaded(AppModuleListener listener, String placement)
	{
		// With no app listener set, each of the three forwarding helpers does nothing.
		if(listener!=null)
		{
			listener.onModuleLoaded(placement);
		}
	}

	void onClicked(AppModuleListener listener, String placement, String url)
	{
		if(listener!=null)
		{
			listener.onModuleClicked(placement);
		}
	}

	void onClosed(AppModuleListener listener, String placement)
	{
		if(listener!=null)
		{
			listener.onModuleClosed(placement);
		}
	}

	/**
	 * Puts the close button on the layout at the corner that the position names:
	 * 0 top right, 1 top left, 2 bottom right, 3 bottom left.
	 */
	void positionCloseButton(int position, final WebView webView, RelativeLayout layout)
	{
		// Later calls first detach the button from its old parent, since addView throws
		// IllegalStateException for a view that still has one.
		if(closeButton==null)
		{
			closeButton=new Button(layout.getContext());
			closeButton.setText("Close");
			closeButton.setTextColor(Color.WHITE);
			closeButton.setBackgroundColor(Color.DKGRAY);
		}
		else if(closeButton.getParent()!=null)
		{
			((ViewGroup)closeButton.getParent()).removeView(closeButton);
		}
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onCloseClick(webView, true);
			}
		});
		RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// The column comes from the low bit and the row from position>=2: 3 gives left and bottom,
		// 2 gives right and bottom. Outside 0-3, 5 gives left and bottom, and -1 gives right and
		// top, since -1%2 is -1.
		lp.addRule(position%2==1 ? RelativeLayout.ALIGN_PARENT_LEFT : RelativeLayout.ALIGN_PARENT_RIGHT);
		lp.addRule(position>=2 ? RelativeLayout.ALIGN_PARENT_BOTTOM : RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(closeButton, lp);
	}

	/**
	 * A click on the ending page closes the ad.
	 */
	void handleEndingClick()
	{
		// Unlike the close button and the script's close, this passes no view and passes forced as
		// false.
		onCloseClick(null, false);
	}
}
