// Stand-in for Google Play services' GoogleAuthUtil: the account is taken as signed in.
package com.google.android.gms.auth;

import android.content.Context;

public class GoogleAuthUtil {

	public static String getToken(Context context, String accountName, String scope) {
		return "signed-in";
	}

	public static void clearToken(Context context, String token) {
	}
}
