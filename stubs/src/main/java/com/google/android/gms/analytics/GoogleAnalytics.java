// Stand-in for Google Analytics v4 (com.google.android.gms.analytics): records nothing.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Sends nothing, unlike Google Analytics; the opt-out flag is kept only in memory.
 */
public class GoogleAnalytics {

	private static GoogleAnalytics instance;
	private boolean optOut;

	public static synchronized GoogleAnalytics getInstance(Context c) {
		if (instance == null)
			instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker();
	}

	public boolean getAppOptOut() {
		return optOut;
	}

	public void setAppOptOut(boolean optOut) {
		this.optOut = optOut;
	}

	public void reportActivityStart(Activity a) {
	}

	public void reportActivityStop(Activity a) {
	}
}
