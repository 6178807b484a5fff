/*
 * Generator whose expression must be an UnOpChoice, and the constructor rejects anything else with
 * an InternalError. It prints as "_ in " followed by the choice expression, leaving out both the
 * variable name and the number. Two generators are equal only when both are ChoiceGenerators with
 * equal variables and expressions.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;

/** Choice generator, which can be part of a tableau. */

public class ChoiceGenerator extends Generator
{
    public ChoiceGenerator(String var,Expression exp)
    {
		super(var,exp);

		// The check runs after super has already stored the variable and the expression, so a
		// rejected expression still reaches Generator's constructor first.
		if(! (exp instanceof UnOpChoice))
			throw new InternalError("Expression of a Choice generator must always be an UnOpChoice");
    }
    
    
    public String toString()
    {
	StringBuffer buf = new StringBuffer();
        toString(0,buf,0,null);
	return buf.toString();
    }

    public void toString(int indent, StringBuffer buf, Object data)
    {
	toString(indent,buf,0,data);
    }
    
    public void toString(int indent, StringBuffer buf, int localVar, Object data)
    {
		UnOpChoice ch = (UnOpChoice)getExpression();
		buf.append("_ in ");
		ch.toString(0,buf,data);
    }	

    public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this,data);
    }

    public Object clone()
    {
	return super.clone();
    }

    public boolean equals(Object o){
	if (!(o instanceof ChoiceGenerator))
	    return false;
	else {
	    // Delegates to Generator.equals, which compares the variable names and the expressions.
	    return super.equals(o);
	}
    }

}
