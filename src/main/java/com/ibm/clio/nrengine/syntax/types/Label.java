package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Node;

/**
 * The label of a field of a record or of an alternative of a choice.
 */
abstract public class Label extends Node {

	public abstract String getName();

	public abstract void setName(String name);

	/**
	 * Merges two labels of the same field; null when they cannot be merged.
	 */
	public abstract Label merge(Label other);
}
