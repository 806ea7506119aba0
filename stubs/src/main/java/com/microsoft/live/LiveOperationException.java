// Stand-in for the Live SDK's LiveOperationException: a failed Live Connect call.
package com.microsoft.live;

public class LiveOperationException extends Exception {

	LiveOperationException(String message) {
		super(message);
	}
}
