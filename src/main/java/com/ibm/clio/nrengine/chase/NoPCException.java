package com.ibm.clio.nrengine.chase;

/**
 * Thrown when a constraint is not a path-conjunctive dependency, so it cannot be compiled for the
 * chase.
 */
public class NoPCException extends Exception {

	public NoPCException() {
		super();
	}

	public NoPCException(String msg) {
		super(msg);
	}
}
