// Stand-in for the Live SDK's LiveDownloadOperationListener.
package com.microsoft.live;

public interface LiveDownloadOperationListener {

	void onDownloadCompleted(LiveDownloadOperation operation);

	void onDownloadFailed(LiveOperationException exception, LiveDownloadOperation operation);

	void onDownloadProgress(int totalBytes, int bytesRemaining, LiveDownloadOperation operation);
}
