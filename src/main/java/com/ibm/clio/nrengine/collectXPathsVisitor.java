package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Collects the internal paths below a type, mapped to their types.
 * Data: [0] result, [1] path, [2] maximum depth (0 = none), [3] depth, [4] context, [5] recursion
 * log, [6] maximum recursive depth.
 */
public class collectXPathsVisitor extends VisitorImpl
{
	public collectXPathsVisitor()
	{
	}
	
	public Object visit(Node node, Object data)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}

// EOF
