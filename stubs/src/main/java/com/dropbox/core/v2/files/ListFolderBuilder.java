// Stand-in for the Dropbox Core SDK v2 ListFolderBuilder (com.dropbox.core.v2.files.ListFolderBuilder).
package com.dropbox.core.v2.files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists every entry in one result, in the order listFiles gives, with no cursor or further pages;
 * the media-info flag is ignored.
 */
public class ListFolderBuilder {

	private final DbxUserFilesRequests files;
	private final File folder;
	private boolean recursive;

	ListFolderBuilder(DbxUserFilesRequests files, File folder) {
		this.files = files;
		this.folder = folder;
	}

	public ListFolderBuilder withRecursive(Boolean recursive) {
		this.recursive = recursive;
		return this;
	}

	// no media info here
	public ListFolderBuilder withIncludeMediaInfo(Boolean includeMediaInfo) {
		return this;
	}

	public ListFolderResult start() throws IOException {
		if (!folder.isDirectory())
			throw new IOException("path/not_folder/: " + folder);
		List<Metadata> entries = new ArrayList<Metadata>();
		list(folder, entries);
		return new ListFolderResult(entries);
	}

	private void list(File dir, List<Metadata> entries) {
		for (File f : dir.listFiles()) {
			entries.add(Metadata.of(files.root, f));
			if (recursive && f.isDirectory())
				list(f, entries);
		}
	}
}
