// Stand-in for the Live SDK's LiveAuthListener.
package com.e.a;

public interface t {

	// onAuthComplete
	void a(ac status, v session, Object userState);

	// onAuthError
	void a(s exception, Object userState);
}
