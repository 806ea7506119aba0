// Stand-in for the Dropbox Core SDK v2 users requests (com.dropbox.core.v2.users.DbxUserUsersRequests) on a local folder.
package com.dropbox.core.v2.users;

import java.io.File;

public class DbxUserUsersRequests {

	private final File root;

	public DbxUserUsersRequests(File root) {
		this.root = root;
	}

	// used = the folder's files, allocated = the disk holding it
	public SpaceUsage getSpaceUsage() {
		return new SpaceUsage(size(root), new SpaceAllocation(new IndividualSpaceAllocation(root.getTotalSpace())));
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
