/*
 * Function term whose argument list skips any expression already present as the same object, and
 * which can render itself as a graph label. forGraphs passes each argument to the supplied visitor
 * with the data array {Integer 0, funcs}, takes the first element of the returned Pair and puts it
 * after a backslash-l separator.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.main.FunContainer;
import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

public class SkolemFunction extends GenericFunction implements Cloneable
{
    public SkolemFunction(String name,Type type,Vector args)
    { 
		super(name,type,args);
    }

    public SkolemFunction(String name,Type type)
    { 
		super(name,type);
    }


    public void addArg(Expression exp){
    //skip arguments that are already present (by identity)
	for (int i = 0; i< argSize(); i++) {
	    	Expression arg = this.getArg(i);
	    if (arg == exp) 
		    return;
	}
	addChild(exp);
    }


	public String forGraphs(FunContainer funcs, Visitor visitorForTheArgs)
    {
		Object [] dataArr = new Object[2];
		dataArr[0] = new Integer(0);
		dataArr[1] = funcs;
	// With no arguments the result is the name followed by "()"; with arguments x and y it is the
	// name, then \lx, then \ly, then a closing \l.
	if(getNumChildren() == 0)
	    return new StringBuffer(String.valueOf(_name)).append("()").toString();
	StringBuffer buf = new StringBuffer( _name );
	int j = getNumChildren();
	
	for(int i=0; i<j; i++)
	{
		buf.append( ("\\l" + (String)((Pair)getArg(i).accept(visitorForTheArgs, dataArr)).getFirst()) );
	}
	    
	buf.append("\\l");
		
	return buf.toString();
    }

		
		
    public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }

    public Object clone()
    {
		return super.clone();
    }



}
