// Stand-in for the Live SDK's LiveConnectSession.
package com.microsoft.live;

public class LiveConnectSession {

	private final String accessToken;

	LiveConnectSession(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}
