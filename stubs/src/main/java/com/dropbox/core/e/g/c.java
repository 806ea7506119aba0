// Stand-in for the Dropbox Core SDK v2 users requests (com.dropbox.core.v2.users.DbxUserUsersRequests) on a local folder.
package com.dropbox.core.e.g;

import java.io.File;

public class c {

	private final File root;

	public c(File root) {
		this.root = root;
	}

	// getSpaceUsage: used = the folder's files, allocated = the disk holding it
	public i b() {
		return new i(size(root), new h(new d(root.getTotalSpace())));
	}

	private static long size(File f) {
		File[] children = f.listFiles();
		if (children == null)
			return f.length();
		long size = 0;
		for (File child : children)
			size += size(child);
		return size;
	}
}
