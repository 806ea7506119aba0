// Stand-in for the Dropbox Core SDK v2 ListFolderResult (com.dropbox.core.v2.files.ListFolderResult).
package com.dropbox.core.e.b;

import java.util.List;

public class x {

	private final List<ab> entries;

	x(List<ab> entries) {
		this.entries = entries;
	}

	// getEntries
	public List<ab> a() {
		return entries;
	}
}
