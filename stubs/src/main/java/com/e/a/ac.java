// Stand-in for the Live SDK's LiveStatus.
package com.e.a;

public enum ac {
	CONNECTED, NOT_CONNECTED
}
