/*
 * Ordered list of generators kept as Node children. Printing passes each generator its startVar
 * plus its position, so a list printed from startVar 3 numbers its generators 3, 4, 5.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.Visitor;

/** List of tableau generators. */
public class GeneratorList extends Node
{
    public GeneratorList()
    {
    }

    public void addGenerator(Generator gen)
    {
	addChild(gen);
    }


    public Generator getGenerator(int i)
    {
	return (Generator) getChild(i);
    }

    public int size()
    {
	return getNumChildren();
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
    
    
    public void toString(int indent, StringBuffer buf, int startVar, Object data)
    {
	int i;

	// A non-empty list starts with a tab, and a newline plus tab follows every second separator,
	// so four generators print as tab g0, g1, newline, tab g2, g3.
	if(this.size()!=0)
		buf.append("\t");

	int imax = size();
	for(i=0;i<imax;i++){
	    Generator gen = getGenerator(i);
	    gen.toString(indent,buf,(startVar+i),data);

	    if (i!=imax-1){
		buf.append(", ");
		if((i+1)%2 == 0)
		    buf.append("\n\t");
	    }
	}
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
