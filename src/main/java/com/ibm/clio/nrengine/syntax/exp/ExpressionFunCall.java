/*
 * Call node named after the given variable. Arguments are appended in call order by pushArgValue
 * and read back by position.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.AnyType;

/**
 * A call of a (user) function by name; its type is AnyType.
 */
public class ExpressionFunCall extends GenericFunction implements Cloneable {

	public ExpressionFunCall(ExpressionVariable fname) {
		// Only the name is kept; the variable node itself is not stored.
		super(fname.getName(), new AnyType());
	}

	public void pushArgValue(Expression exp) {
		addChild(exp);
	}

	public Expression getArgValue(int i) {
		return getArg(i);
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
