// Stand-in for the Dropbox Core SDK v2 ListFolderBuilder (com.dropbox.core.v2.files.ListFolderBuilder).
package com.dropbox.core.e.b;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class y {

	private final c files;
	private final File folder;
	private boolean recursive;

	y(c files, File folder) {
		this.files = files;
		this.folder = folder;
	}

	// withRecursive
	public y a(Boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	// withIncludeMediaInfo: no media info here
	public y b(Boolean includeMediaInfo) {
		return this;
	}

	// start
	public x a() throws IOException {
		if (!folder.isDirectory())
			throw new IOException("path/not_folder/: " + folder);
		List<ab> entries = new ArrayList<ab>();
		list(folder, entries);
		return new x(entries);
	}

	private void list(File dir, List<ab> entries) {
		for (File f : dir.listFiles()) {
			entries.add(ab.of(files.root, f));
			if (recursive && f.isDirectory())
				list(f, entries);
		}
	}
}
