// Stand-in for the Dropbox Core SDK v2 IndividualSpaceAllocation (com.dropbox.core.v2.users.IndividualSpaceAllocation).
package com.dropbox.core.e.g;

public class d {

	private final long allocated;

	d(long allocated) {
		this.allocated = allocated;
	}

	// getAllocated
	public long a() {
		return allocated;
	}
}
