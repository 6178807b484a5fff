/*
 * A choice type whose fields are printed inside "Choice[ ... ]". Fields are compared without
 * regard to order.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A choice: exactly one of its fields is present; fields are compared without regard to order.
 */
public class UnionType extends ComplexType implements Cloneable {

	public UnionType() {
		super(null, null, 0);
	}

	public UnionType(String parentName, Type parent, int method) {
		super(parentName, parent, method);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		dumpSuperTypeInfo(buf, data);
		buf.append("Choice[\n");
		printFields(indent, buf, data);
		buf.append("]");
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnionType))
			return false;
		// false makes equality ignore field order.
		return equals(obj, false);
	}

	@Override
	public int hashCode() {
		// The field count does not depend on order, so unions that equals treats as the same give
		// the same hash.
		return _fields.size();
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
