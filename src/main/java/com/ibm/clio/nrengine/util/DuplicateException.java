package com.ibm.clio.nrengine.util;

/**
 * Thrown by AssociativeArray.addElement when the key is already present.
 */
public class DuplicateException extends Exception {

	public DuplicateException(String key) {
		super(key);
	}
}
