// Stand-in for the Live SDK's LiveStatus.
package com.microsoft.live;

public enum LiveStatus {
	CONNECTED, NOT_CONNECTED
}
