// Stand-in for the Dropbox Core SDK v2 SpaceAllocation (com.dropbox.core.v2.users.SpaceAllocation), always individual.
package com.dropbox.core.e.g;

public class h {

	private final d individual;

	h(d individual) {
		this.individual = individual;
	}

	// getIndividualValue
	public d b() {
		return individual;
	}
}
