/*
 * A reference to a named type. The index stays -1 until it is resolved to a position in the
 * Context. The name and the index together decide equality and the hash.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A reference to a named type. The index is the position of the type's binding in the Context,
 * -1 until it is resolved.
 */
public class TypeVariable extends Type implements Cloneable {

	protected int _index;

	public TypeVariable(String name) {
		super(name, null, null, 0);
		// -1 marks an unresolved variable.
		_index = -1;
	}

	public int getIndex() {
		return _index;
	}

	public void setIndex(int index) {
		_index = index;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		buf.append(_name);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TypeVariable))
			return false;
		if (!super.equals(obj))
			return false;
		// Variables with the same name are still unequal when only one is resolved or they point
		// at different positions.
		return ((TypeVariable) obj)._index == _index;
	}

	@Override
	public int hashCode() {
		// For example, an unresolved variable hashes to its name's hash minus 1.
		return (_name == null ? 0 : _name.hashCode()) + _index;
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		TypeVariable node = (TypeVariable) super.clone();
		node._index = _index;
		return node;
	}
}
