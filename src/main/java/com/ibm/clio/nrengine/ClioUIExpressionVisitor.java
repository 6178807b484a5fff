package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Renders a function expression in the syntax of function bodies.
 */
public class ClioUIExpressionVisitor extends VisitorImpl
{
	public ClioUIExpressionVisitor()
	{
	}
	
	public Object visit(Node node, Object data)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}

// EOF
