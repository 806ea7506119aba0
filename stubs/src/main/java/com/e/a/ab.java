// Stand-in for the Live SDK's LiveOperationListener.
package com.e.a;

public interface ab {

	// onComplete
	void a(z operation);

	// onError
	void a(aa exception, z operation);
}
