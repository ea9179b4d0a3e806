/*
 * runCallback posts the check after initDelay ms. While the view falls short, the check reposts
 * itself every postDelay ms until removeCallbacks stops it. Both delays start at 0.
 */
package com.apptracker.android.nativead;

import android.graphics.Rect;
import android.view.View;

import com.apptracker.android.BuildConfig;

/**
 * Checks on the view's handler whether at least a percent of the view's area is shown on screen,
 * and then calls the action once.
 */
public class ViewWatcher
{
	public interface VisibilityChangeAction
	{
		public void visibleAction();
	}

	private View view;
	private int percent;
	private VisibilityChangeAction action;
	private int initDelay;
	private int postDelay;

	private Runnable check = new Runnable() {
		@Override
		public void run() {
			if(isVisible())
			{
				action.visibleAction();
			}
			else
			{
				view.postDelayed(this, postDelay);
			}
		}
	};

	public ViewWatcher(View view, int percent, VisibilityChangeAction action)
	{
		this.view=view;
		this.percent=percent;
		this.action=action;
	}

	public void setInitDelay(int initDelay)
	{
		this.initDelay=initDelay;
	}

	public void setPostDelay(int postDelay)
	{
		this.postDelay=postDelay;
	}

	public void runCallback()
	{
		view.postDelayed(check, initDelay);
	}

	public void removeCallbacks()
	{
		view.removeCallbacks(check);
	}

	boolean isVisible()
	{
		Rect shown=new Rect();
		// A hidden view, a detached view or a view entirely off screen fails here.
		if(!view.isShown() || !view.getGlobalVisibleRect(shown))
		{
			return false;
		}
		long area=(long)view.getWidth()*view.getHeight();
		// Long math avoids int overflow. A 200x100 view that needs 50 percent, with 200x50 shown,
		// gives 1,000,000 >= 1,000,000, so it counts as visible; a zero-size view never does.
		return area>0 && (long)shown.width()*shown.height()*100>=area*percent;
	}

	/**
	 * m and decodeString return s unchanged through BuildConfig.m.
	 */
	public static String m(String s)
	{
		return BuildConfig.m(s);
	}

	public static String decodeString(String s)
	{
		return BuildConfig.m(s);
	}
}
