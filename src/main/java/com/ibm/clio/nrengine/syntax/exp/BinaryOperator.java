/*
 * Prints, compares and hashes every two-argument operator through op(), the one part each subclass
 * supplies.
 */
package com.ibm.clio.nrengine.syntax.exp;

/**
 * An operator with two arguments: the left one is child 0, the right one child 1.
 */
abstract public class BinaryOperator extends Expression {

	public BinaryOperator(Expression left, Expression right) {
		addChild(left);
		addChild(right);
	}

	public Expression getLeft() {
		return (Expression) getChild(0);
	}

	public Expression getRight() {
		return (Expression) getChild(1);
	}

	public abstract String op();

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// For example "(x0 + x1)".
		buf.append("(");
		getLeft().toString(0, buf, data);
		buf.append(" ").append(op()).append(" ");
		getRight().toString(0, buf, data);
		buf.append(")");
	}

	@Override
	public boolean equals(Object obj) {
		// Uses instanceof rather than an exact class check, so the op() text alone tells operators
		// of different classes apart.
		if (!(obj instanceof BinaryOperator))
			return false;
		BinaryOperator arg = (BinaryOperator) obj;
		if (!op().equals(arg.op()))
			return false;
		if (!getLeft().equals(arg.getLeft()))
			return false;
		return getRight().equals(arg.getRight());
	}

	@Override
	public int hashCode() {
		// Only the left hash is scaled, so a + b and b + a usually hash apart; this matches
		// equals, which treats them as different.
		return op().hashCode() ^ (31 * getLeft().hashCode()) ^ getRight().hashCode();
	}
}
