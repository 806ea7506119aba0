// Stand-in for the Dropbox Core SDK v2 SpaceUsage (com.dropbox.core.v2.users.SpaceUsage).
package com.dropbox.core.v2.users;

public class SpaceUsage {

	private final long used;
	private final SpaceAllocation allocation;

	SpaceUsage(long used, SpaceAllocation allocation) {
		this.used = used;
		this.allocation = allocation;
	}

	public long getUsed() {
		return used;
	}

	public SpaceAllocation getAllocation() {
		return allocation;
	}
}
