// Stand-in for the Dropbox Core SDK v2 IndividualSpaceAllocation (com.dropbox.core.v2.users.IndividualSpaceAllocation).
package com.dropbox.core.v2.users;

public class IndividualSpaceAllocation {

	private final long allocated;

	IndividualSpaceAllocation(long allocated) {
		this.allocated = allocated;
	}

	public long getAllocated() {
		return allocated;
	}
}
