// Stand-in for the Dropbox Core SDK v2 SearchBuilder (com.dropbox.core.v2.files.SearchBuilder): names under a local folder.
package com.dropbox.core.e.b;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ap {

	private final c files;
	private final File folder;
	private final String query;
	private long maxResults = 100;

	ap(c files, File folder, String query) {
		this.files = files;
		this.folder = folder;
		this.query = query.toLowerCase();
	}

	// withMode: the names only
	public ap a(ao mode) {
		return this;
	}

	// withMaxResults
	public ap a(Long maxResults) {
		this.maxResults = maxResults;
		return this;
	}

	// start
	public ar a() {
		List<am> matches = new ArrayList<am>();
		search(folder, matches);
		return new ar(matches);
	}

	private void search(File dir, List<am> matches) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File f : children) {
			if (matches.size() >= maxResults)
				return;
			if (f.getName().toLowerCase().contains(query))
				matches.add(new am(ab.of(files.root, f)));
			if (f.isDirectory())
				search(f, matches);
		}
	}
}
