/*
 * A record type whose fields are printed inside "Rcd[ ... ]" after any supertype information.
 * Fields are compared in order.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A record: its fields are kept in order and compared in order.
 */
public class RecordType extends ComplexType implements Cloneable {

	public RecordType() {
		super(null, null, 0);
	}

	public RecordType(String parentName, Type parent, int method) {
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
		// Supertype information, when present, is written before the bracket.
		dumpSuperTypeInfo(buf, data);
		buf.append("Rcd[\n");
		printFields(indent, buf, data);
		buf.append("]");
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof RecordType))
			return false;
		// true makes field order significant, unlike UnionType, which passes false.
		return equals(obj, true);
	}

	@Override
	public int hashCode() {
		// The hash is only the field count, so records with the same number of fields share a
		// hash.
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
