/*
 * String constant typed STRING. toString wraps the value in double quotes and drops one leading @,
 * so @abc prints as "abc". Equality compares the stored strings.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;

/** String constant expression. */

public class StringValue extends AtomicValue implements Cloneable
{
    private String _value;

    public StringValue(String val)
    {
	super(TypeConstants.STRING);
	_value = val;
    }

    public String getValue()
    {
	return _value;
    }

    /**
     * Returns the raw value, including any leading @, unlike toString.
     */
    public String valueAsString()
    {
	return getValue();
    }

    public Object accept(Visitor visitor, Object data)
    {
    	return visitor.visit(this, data);
    }

    public String toString()
    {
	        // a leading @ is dropped from the printed value
	        if(_value.startsWith("@"))
	            return new StringBuffer("\"").append(_value.substring(1)).append("\"").toString();             
                        return new StringBuffer("\"").append(_value).append("\"").toString();
    }

    public boolean equals(Object obj)
    {
	if (!(obj instanceof StringValue)) return false;
	return (_value.equals(((StringValue) obj).getValue()));
    }

    public Object clone()
    {
	StringValue node = (StringValue) super.clone();
    
    	node._value = _value;
    
    	return node;
    }
}
