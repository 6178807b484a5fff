package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Renders an expression of a query graph as text, with each path as its internal path.
 * Data: [0] the Vector collecting the paths met, [1] the query graph, [2] the context.
 */
public class Qnode2XPathVisitor extends VisitorImpl
{
	public Qnode2XPathVisitor()
	{
	}
	
	public Object visit(Node node, Object data)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}

// EOF
