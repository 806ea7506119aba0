// Stand-in for the Live SDK's LiveDownloadOperationListener.
package com.e.a;

public interface y {

	// onDownloadCompleted
	void a(x operation);

	// onDownloadFailed
	void a(aa exception, x operation);

	// onDownloadProgress
	void a(int totalBytes, int bytesRemaining, x operation);
}
