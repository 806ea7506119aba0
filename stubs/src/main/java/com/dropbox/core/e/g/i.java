// Stand-in for the Dropbox Core SDK v2 SpaceUsage (com.dropbox.core.v2.users.SpaceUsage).
package com.dropbox.core.e.g;

public class i {

	private final long used;
	private final h allocation;

	i(long used, h allocation) {
		this.used = used;
		this.allocation = allocation;
	}

	// getUsed
	public long a() {
		return used;
	}

	// getAllocation
	public h b() {
		return allocation;
	}
}
