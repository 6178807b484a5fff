package com.ibm.clio.nrengine.chase;

/**
 * Thrown when a hom is applied to an expression that holds a local variable the hom does not map.
 */
public class UndefinedHomException extends Exception {

	public UndefinedHomException() {
		super();
	}

	public UndefinedHomException(String msg) {
		super(msg);
	}
}
