/*
 * Base for tableau generators that stores the variable name as Node child 0 and the binding
 * expression as child 1. getVar and getExpression read those fixed positions, so the constructor's
 * addChild order must stay the same. Equality compares both children with equals.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Node;

/** Abstract base for the generator elements of a tableau. */
public abstract class Generator extends Node // children: (String var, Expression exp)
{
    public Generator(String var,Expression exp)
    {
	addChild(var);
	addChild(exp);
    }

    
    public abstract void toString(int indent, StringBuffer buf, int localVar, Object data);
    
    public String getVar()
    {
	return (String) getChild(0);
    }

    public Expression getExpression()
    {
	return (Expression) getChild(1);
    }

    public boolean equals(Object o){
	if (!(o instanceof Generator))
	    return false;
	else {
	    Generator g = (Generator) o;
	    if (!g.getVar().equals(this.getVar()))
		return false;
	    if (!g.getExpression().equals(this.getExpression()))
		return false;
	    return true;
	}
    }
    
    public Object clone()
    {
	return super.clone();
    }

}
