/*
 * A named leaf type that carries no value. It prints as its name and hashes by its name.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A named leaf that carries no value.
 */
public class FreshType extends Type implements Cloneable {

	public FreshType(String name) {
		super(name, null, null, 0);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// If the name is null, StringBuffer appends the text "null".
		buf.append(_name);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FreshType))
			return false;
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// A null name hashes to 0.
		return _name == null ? 0 : _name.hashCode();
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
