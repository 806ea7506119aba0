// Stand-in for the Dropbox Core SDK v2 SpaceAllocation (com.dropbox.core.v2.users.SpaceAllocation), always individual.
package com.dropbox.core.v2.users;

public class SpaceAllocation {

	private final IndividualSpaceAllocation individual;

	SpaceAllocation(IndividualSpaceAllocation individual) {
		this.individual = individual;
	}

	public IndividualSpaceAllocation getIndividualValue() {
		return individual;
	}
}
