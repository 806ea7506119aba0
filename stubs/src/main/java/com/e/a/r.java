// Stand-in for the Live SDK's LiveAuthClient: signed in when an account was connected in settings.
package com.e.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

public class r {

	private final Context context;

	public r(Context context, String clientId) {
		this.context = context;
	}

	// initialize: restores the session of the account connected in settings
	public void a(Iterable<String> scopes, final t listener) {
		final boolean connected = PreferenceManager.getDefaultSharedPreferences(context)
				.getString("onedrive_owner_name", null) != null;
		new Handler(Looper.getMainLooper()).post(() -> {
			if (connected) {
				listener.a(ac.CONNECTED, new v("onedrive-local"), null);
			} else {
				listener.a(ac.NOT_CONNECTED, null, null);
			}
		});
	}
}
