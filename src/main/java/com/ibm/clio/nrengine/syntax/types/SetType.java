/*
 * A set of elements of one type. It prints as "SetOf " followed by the element type.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A set of elements of one type.
 */
public class SetType extends CollectionType implements Cloneable {

	public SetType(Type elem) {
		super(elem);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		buf.append("SetOf ");
		// The indent is passed through unchanged, so a record element keeps the caller's
		// indentation.
		getCollectionType().toString(indent, buf, data);
	}

	@Override
	public boolean equals(Object obj) {
		// A collection of another subclass is not equal to a set, even when its element type is
		// the same.
		if (!(obj instanceof SetType))
			return false;
		return super.equals(obj);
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
