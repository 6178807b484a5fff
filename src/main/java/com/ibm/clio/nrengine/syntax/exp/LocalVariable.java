package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A variable bound by a generator of the tableau: the index is the generator's position. The name
 * does not count for equality.
 */
public class LocalVariable extends ExpressionVariable {

	public LocalVariable(int idx) {
		super("");
		setIndex(idx);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof LocalVariable))
			return false;
		return ((LocalVariable) obj).getIndex() == getIndex();
	}

	@Override
	public int hashCode() {
		return getIndex();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// For example "x2".
		buf.append("x").append(_idx);
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}
}
