package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A leaf of any type. It is an AtomicType, so "any" leaves count as leaves.
 */
public class AnyType extends AtomicType implements Cloneable {

	public AnyType() {
		super(TypeConstants.ANY);
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		return super.clone();
	}
}
