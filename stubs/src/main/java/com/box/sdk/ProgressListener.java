// Stand-in for the Box SDK's ProgressListener (com.box.sdk, v2.1.0).
package com.box.sdk;

public interface ProgressListener {
	void onProgressChanged(long numBytes, long totalBytes);
}
