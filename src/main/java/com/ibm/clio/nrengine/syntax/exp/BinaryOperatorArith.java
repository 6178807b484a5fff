/*
 * Groups the four arithmetic operators, so visitors reach them all through
 * visit(BinaryOperatorArith).
 */
package com.ibm.clio.nrengine.syntax.exp;

/**
 * An arithmetic operator: + - * /.
 */
public abstract class BinaryOperatorArith extends BinaryOperator {

	public BinaryOperatorArith(Expression left, Expression right) {
		super(left, right);
	}
}
