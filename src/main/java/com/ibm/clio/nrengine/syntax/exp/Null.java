/*
 * Expression for the null value, typed AnyType by default or with the given type, printed as
 * "Null" and dispatched to the visitor's Null overload.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitable;
import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.AnyType;
import com.ibm.clio.nrengine.syntax.types.Type;

//The NULL value expression
public class Null extends Expression implements Visitable
{
    /*Constructor*/    
	public Null() 
    {
		setType(new AnyType());
    }

	public Null(Type t) 
	{
		setType(t);
    }
	
	public String toString()
    {
	StringBuffer buf = new StringBuffer();
    toString(0,buf,null);
	return buf.toString();
    }
    public void toString(int indent, StringBuffer buf, Object data)
    {
	buf.append("Null");
    }

	public Object accept(Visitor visitor, Object data)
	{
		return visitor.visit(this,data);
	}

}
