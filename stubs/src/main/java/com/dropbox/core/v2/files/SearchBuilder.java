// Stand-in for the Dropbox Core SDK v2 SearchBuilder (com.dropbox.core.v2.files.SearchBuilder): names under a local folder.
package com.dropbox.core.v2.files;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Walks the folder depth-first for names containing the query, ignoring case, and stops at
 * maxResults; the mode argument is ignored.
 */
public class SearchBuilder {

	private final DbxUserFilesRequests files;
	private final File folder;
	private final String query;
	private long maxResults = 100;

	SearchBuilder(DbxUserFilesRequests files, File folder, String query) {
		this.files = files;
		this.folder = folder;
		this.query = query.toLowerCase();
	}

	// the names only
	public SearchBuilder withMode(SearchMode mode) {
		return this;
	}

	public SearchBuilder withMaxResults(Long maxResults) {
		this.maxResults = maxResults;
		return this;
	}

	public SearchResult start() {
		List<SearchMatch> matches = new ArrayList<SearchMatch>();
		search(folder, matches);
		return new SearchResult(matches);
	}

	private void search(File dir, List<SearchMatch> matches) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File f : children) {
			if (matches.size() >= maxResults)
				return;
			if (f.getName().toLowerCase().contains(query))
				matches.add(new SearchMatch(Metadata.of(files.root, f)));
			if (f.isDirectory())
				search(f, matches);
		}
	}
}
