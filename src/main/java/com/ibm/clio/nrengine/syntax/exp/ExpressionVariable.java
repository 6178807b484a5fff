/*
 * Variable node holding a name and an index, where the index starts at -1 until setIndex is
 * called. Two variables are equal when their indexes match and their names are either both null or
 * equal strings. hashCode uses only the index, so variables that are equal always hash alike.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;

/** Variable, referred to by name or rigid (de-bruijn) index. */

public class ExpressionVariable extends Expression implements Cloneable
{
    protected String _var;
    protected int _idx;

    public ExpressionVariable(String name)
    {
	_var = name;
        // -1 marks a variable whose index has not been assigned.
        _idx = -1;
    }

    public String getName(){
	return _var;
    }

    public void setName(String name){
	_var = name;
    }

    public int getIndex()
    {
	return _idx;
    }

    public void setIndex(int i)
    {
	_idx = i;
    }
    
    public String toString()
    {
	StringBuffer buf = new StringBuffer();
        toString(0,buf,null);
	return buf.toString();
    }

    public void toString(int indent,StringBuffer buf, Object data)
    {
	buf.append(_var);
    }


    public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }

    public boolean equals(Object obj){
	if (!(obj instanceof ExpressionVariable))
	    return false;
	ExpressionVariable v = (ExpressionVariable)obj;
	boolean nameAgreement = false;
	if ((_var == null) && (v._var == null))
	    nameAgreement = true;
	if ((_var != null) && (v._var != null) && 
	    (v._var.equals(_var)))
	    nameAgreement = true;
	if ((this._idx == ((ExpressionVariable)obj)._idx) &&
	    (nameAgreement))
	    return true;
	else
	    return false;
    }

    public int hashCode(){
	// Variables that differ only by name share a hash code, which stays valid because equality
	// also requires equal indexes.
	return this._idx;
    }

    public Object clone()
    {
	ExpressionVariable node = (ExpressionVariable) super.clone();
    
    node._var = _var;
	node._idx = _idx;
    
    return node;
    }
}
