/*
 * Variable identified only by its index, with an empty stored name. getName throws, so callers use
 * getRealName, or toString with a Context, to get a name. Without a context it prints as S
 * followed by the index, e.g. S2; with a context it prints the context's name for that index.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Visitor;

/** Schema variable, referred to by rigid (de-bruijn) index. */
public class SchemaVariable extends ExpressionVariable 
{

    public SchemaVariable(int idx)
    {
	super(new String (""));
	setIndex(idx);
    }

    public boolean equals(Object obj){
	if (!(obj instanceof SchemaVariable))
	    return false;
	// Beyond the class check, equality needs ExpressionVariable's match on index and name, and
	// every schema variable's name is the empty string.
	if (!(super.equals(obj)))
	    return false;
	return true;
    }

    public int hashCode(){
	// Shifting by 4 spreads the values, so index 2 hashes to 32.
	return this.getIndex()<<4;
    }

    public String getName()
    {
	throw new RuntimeException("Schema Variables have no name");
    }

    public String getRealName(Context ctx)
    {
	    int indx = getIndex();

    	if (ctx == null)
	    return this.toString();

	return ctx.getName(indx);
    }

    public String toString()
    {
	StringBuffer buf = new StringBuffer();
        toString(0,buf, null);
	return buf.toString();
    }
    public void toString(int indent,StringBuffer buf, Object data)
    {
	if (data == null)
	    buf.append((new StringBuffer("S")).append(_idx).toString());
	else {
	    Context ctx = (Context)data;
	    String name = ctx.getName(_idx);
	    buf.append(name);
	}
    }
	public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }

}
