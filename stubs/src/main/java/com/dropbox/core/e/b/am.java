// Stand-in for the Dropbox Core SDK v2 SearchMatch (com.dropbox.core.v2.files.SearchMatch).
package com.dropbox.core.e.b;

public class am {

	private final ab metadata;

	am(ab metadata) {
		this.metadata = metadata;
	}

	// getMetadata
	public ab a() {
		return metadata;
	}
}
