// Stand-in for the Live SDK's LiveAuthClient: signed in when an account was connected in settings.
package com.microsoft.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class LiveAuthClient {

	private final Context context;

	public LiveAuthClient(Context context, String clientId) {
		this.context = context;
	}

	// restores the session of the account connected in settings
	public void initialize(Iterable<String> scopes, final LiveAuthListener listener) {
		// Scopes are ignored, and onAuthError is never called.
		final boolean connected = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("onedrive_owner_name", null) != null;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connected) {
				listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession("onedrive-local"), null);
			} else {
				listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
			}
		});
	}
}
