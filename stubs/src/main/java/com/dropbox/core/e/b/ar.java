// Stand-in for the Dropbox Core SDK v2 SearchResult (com.dropbox.core.v2.files.SearchResult).
package com.dropbox.core.e.b;

import java.util.List;

public class ar {

	private final List<am> matches;

	ar(List<am> matches) {
		this.matches = matches;
	}

	// getMatches
	public List<am> a() {
		return matches;
	}
}
