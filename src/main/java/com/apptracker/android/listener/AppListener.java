package com.apptracker.android.listener;

import java.util.ArrayList;

public interface AppListener
{
	/**
	 * The reply bodies of a request's URLs, in order, or null when the server can't be reached.
	 */
	public void onServerSync(ArrayList<String> responseList);
}
