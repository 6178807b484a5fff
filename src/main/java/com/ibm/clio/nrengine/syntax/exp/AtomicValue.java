/*
 * Constant whose type is set once, at construction, as an AtomicType of the id; printing, equality
 * and hashing all use only the subclass's text.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.types.AtomicType;

/**
 * A constant of an atomic type; the id indexes TypeConstants.NAMES.
 */
abstract public class AtomicValue extends Expression {

	public AtomicValue(int id) {
		setType(new AtomicType(id));
	}

	public abstract String valueAsString();

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		buf.append(toString());
	}

	@Override
	public boolean equals(Object obj) {
		// Classes must match exactly, so two subclasses holding equal text are never equal.
		if (obj == null || obj.getClass() != getClass())
			return false;
		return valueAsString().equals(((AtomicValue) obj).valueAsString());
	}

	@Override
	public int hashCode() {
		return valueAsString().hashCode();
	}
}
