// Stand-in for the Box SDK's ProgressListener (com.box.sdk, v2.1.0).
package com.a.a;

public interface x {
	void a(long numBytes, long totalBytes);
}
