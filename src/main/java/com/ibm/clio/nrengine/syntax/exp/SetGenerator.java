package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;

/** Set generator: the variable ranges over the members of the set the expression yields. */
public class SetGenerator extends Generator {

	public SetGenerator(String var, Expression exp) {
		super(var, exp);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, 0, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		toString(indent, buf, 0, data);
	}

	/**
	 * The variable is printed by its number, for example "x2 in x0.orders".
	 */
	@Override
	public void toString(int indent, StringBuffer buf, int localVar, Object data) {
		buf.append("x").append(localVar).append(" in ");
		getExpression().toString(0, buf, data);
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		return super.clone();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SetGenerator))
			return false;
		return super.equals(o);
	}
}
