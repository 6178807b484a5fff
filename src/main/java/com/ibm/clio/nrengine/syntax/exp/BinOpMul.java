/*
 * Arithmetic multiplication node: the operands are stored through BinaryOperatorArith, it prints
 * as "*" and dispatches to the visitor's BinOpMul overload.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;

public class BinOpMul extends BinaryOperatorArith
{
    public BinOpMul(Expression left,Expression right)
    {
	super(left,right);
    }
    public String op()
    {
	return "*";
    }
    public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }
}
