// Stand-in for the Live SDK's LiveDownloadOperation.
package com.e.a;

import java.io.InputStream;

public class x {

	private final InputStream stream;

	x(InputStream stream) {
		this.stream = stream;
	}

	// getStream
	public InputStream b() {
		return stream;
	}
}
