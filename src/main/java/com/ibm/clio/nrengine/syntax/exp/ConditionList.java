/*
 * Ordered list of condition expressions kept as the children of a Node, with indexed access and a
 * comma-separated printout.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.Visitor;

/** List of condition expressions. */

public class ConditionList extends Node
{


    public ConditionList()
    {
    }


    public void addCondition(Expression exp)
    {
	addChild(exp);
    }


    public int size()
    {
	return getNumChildren();
    }


    public Expression getCondition(int i)
    {
	return(Expression) getChild(i);
    }

    
    public String toString()
    {
	StringBuffer buf = new StringBuffer();
	toString(0,buf,null);
	return buf.toString();
    }
    

    public void toString(int indent,StringBuffer buf,Object data)
    {
	int i;
	int imax = size();
	for(i=0;i<imax;i++){
	    Expression exp = getCondition(i);
	    exp.toString(0,buf,data);
	    
	    if(i != imax-1){
		buf.append(", ");
		// A newline follows every third separator, so five conditions print as c0, c1, c2, a line
		// break, then c3, c4.
		if((i+1)%3 == 0)
		    buf.append("\n");		
	    }
	}
    }

    public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }

}
