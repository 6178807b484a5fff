package com.ibm.clio.nrengine.syntax;

/**
 * Anything a Visitor can be sent to.
 */
public interface Visitable {

	public Object accept(Visitor visitor, Object data);
}
