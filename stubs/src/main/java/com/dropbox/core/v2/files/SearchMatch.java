// Stand-in for the Dropbox Core SDK v2 SearchMatch (com.dropbox.core.v2.files.SearchMatch).
package com.dropbox.core.v2.files;

public class SearchMatch {

	private final Metadata metadata;

	SearchMatch(Metadata metadata) {
		this.metadata = metadata;
	}

	public Metadata getMetadata() {
		return metadata;
	}
}
