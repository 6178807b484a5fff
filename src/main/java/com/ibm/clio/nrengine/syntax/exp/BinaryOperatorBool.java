/*
 * Base for comparison operators. The constructor fixes the type to BOOLEAN by calling
 * super.setType directly, and the overriding setType then ignores every later type assignment.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeConstants;

//A comparative expression of two expressions
public abstract class BinaryOperatorBool extends BinaryOperator
{
    public BinaryOperatorBool(Expression left,Expression right)
    {
	super(left,right);
	super.setType(new AtomicType(TypeConstants.BOOLEAN));
    }
    public void setType(Type t)
    {
	// no-op
    }
}
