package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A named simple type, restricted (or extended) from a parent type. The id is that of the
 * built-in type it comes down to.
 */
public class SimpleAtomicType extends AtomicType implements Cloneable {

	public SimpleAtomicType(String name, String parentName, Type parent, int method, int id) {
		super(name, parentName, parent, method, id);
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// For example "zip : Restriction of string ".
		buf.append(_name).append(" : ");
		dumpSuperTypeInfo(buf, data);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SimpleAtomicType))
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
