// Stand-in for the Live SDK's LiveConnectSession.
package com.e.a;

public class v {

	private final String accessToken;

	v(String accessToken) {
		this.accessToken = accessToken;
	}

	// getAccessToken
	public String a() {
		return accessToken;
	}
}
