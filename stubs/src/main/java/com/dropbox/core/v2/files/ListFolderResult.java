// Stand-in for the Dropbox Core SDK v2 ListFolderResult (com.dropbox.core.v2.files.ListFolderResult).
package com.dropbox.core.v2.files;

import java.util.List;

public class ListFolderResult {

	private final List<Metadata> entries;

	ListFolderResult(List<Metadata> entries) {
		this.entries = entries;
	}

	public List<Metadata> getEntries() {
		return entries;
	}
}
