// Stand-in for the Dropbox Core SDK v2 SearchResult (com.dropbox.core.v2.files.SearchResult).
package com.dropbox.core.v2.files;

import java.util.List;

public class SearchResult {

	private final List<SearchMatch> matches;

	SearchResult(List<SearchMatch> matches) {
		this.matches = matches;
	}

	public List<SearchMatch> getMatches() {
		return matches;
	}
}
