package com.ibm.clio.nrengine.syntax.exp;

/**
 * An operator with one argument, kept as child 0.
 */
abstract public class UnaryOperator extends Expression {

	public UnaryOperator(Expression exp) {
		addChild(exp);
	}

	public Expression getExp() {
		return (Expression) getChild(0);
	}

	protected abstract String op();
}
