// Stand-in for the Live SDK's LiveOperationException: a failed Live Connect call.
package com.e.a;

public class aa extends Exception {

	aa(String message) {
		super(message);
	}
}
