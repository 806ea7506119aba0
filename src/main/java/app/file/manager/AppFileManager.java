/*
 * Lazily creates one Google Analytics tracker per TrackerId, named after the enum constant, and
 * caches it for the application's lifetime. getTracker is synchronized so concurrent first calls
 * still create only one tracker per id.
 */
package app.file.manager;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class AppFileManager extends Application {

	public enum TrackerId {
		APP_TRACKER
	}

	private final HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

	public synchronized Tracker getTracker(TrackerId id) {
		if (!trackers.containsKey(id))
			trackers.put(id, GoogleAnalytics.getInstance(this).newTracker(id.name()));
		return trackers.get(id);
	}
}
