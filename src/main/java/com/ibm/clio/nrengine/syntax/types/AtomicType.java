/*
 * A built-in atomic type whose id is a position in TypeConstants.NAMES. The id alone gives the
 * printed name and the hash, and it decides equality together with the checks in Type.equals.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A built-in atomic type; the id indexes TypeConstants.NAMES.
 */
public class AtomicType extends Type implements Cloneable {

	protected int _typeID;

	public AtomicType(int id) {
		// A built-in type has no name and no parent.
		super(null, null, null, 0);
		_typeID = id;
	}

	/**
	 * A named simple type of the given built-in id, derived from a parent type.
	 */
	public AtomicType(String name, String parentName, Type parent, int method, int id) {
		super(name, parentName, parent, method);
		_typeID = id;
	}

	public int getTypeID() {
		return _typeID;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// The id must be a valid index into NAMES. For example, id 21 prints "boolean" and id 46
		// prints "any".
		buf.append(TypeConstants.NAMES[_typeID]);
	}

	@Override
	public boolean equals(Object obj) {
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof AtomicType))
			return false;
		// Two atomic types with different ids are never equal, even when the checks in Type.equals
		// pass.
		return ((AtomicType) obj)._typeID == _typeID;
	}

	@Override
	public int hashCode() {
		// The hash is the id alone, and equals also requires the same id.
		return _typeID;
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		AtomicType node = (AtomicType) super.clone();
		node._typeID = _typeID;
		return node;
	}
}
