package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.chase.QNode;
import com.ibm.clio.nrengine.core.QueryGraph;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.filters.XPathEngineOld;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperator;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.GenericFunction;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.SkolemFunction;

import java.util.Vector;

/**
 * Renders an expression of a query graph as text, with each path as its internal path.
 * Data: [0] the Vector collecting the paths met, [1] the query graph, [2] the context.
 * Calls and Skolem terms print as f(a, b), arithmetic as (l op r), constants as literals.
 * Inside a Skolem term (a fourth data entry) paths print as external paths.
 */
public class Qnode2XPathVisitor extends VisitorImpl
{
	public Qnode2XPathVisitor()
	{
	}
	
	/**
	 * A path: the internal path of its node, collected once in [0]; inside a Skolem term the
	 * external path is printed.
	 */
	public Object visit(Expression node, Object data)
	{
		Object[] dataArr = (Object[])data;
		Vector paths = (Vector)dataArr[0];
		QueryGraph g = (QueryGraph)dataArr[1];
		QNode n = g.getQNode(node);
		if (n == null)
			return node.toString();
		String xpath = CanDB.qnode2XPath(n, (Context)dataArr[2]);
		if (!paths.contains(xpath))
			paths.addElement(xpath);
		if (dataArr.length > 3)
			return XPathEngineOld.getRealXPath(xpath);
		return xpath;
	}
	
	/**
	 * The graph keeps no paths for a Skolem value (QueryGraph.evaluate), so Mapping cannot
	 * externalize its arguments: they are printed external here.
	 */
	public Object visit(SkolemFunction node, Object data)
	{
		Object[] dataArr = (Object[])data;
		return visit((GenericFunction)node, new Object[] {dataArr[0], dataArr[1], dataArr[2], Boolean.TRUE});
	}
	
	public Object visit(GenericFunction node, Object data)
	{
		StringBuffer buf = new StringBuffer(node.getName()).append("(");
		for (int i=0; i<node.argSize(); i++)
		{
			if (i>0)
				buf.append(", ");
			buf.append((String)node.getArg(i).accept(this, data));
		}
		return buf.append(")").toString();
	}
	
	public Object visit(BinaryOperator node, Object data)
	{
		return new StringBuffer("(").append((String)node.getLeft().accept(this, data))
			.append(" ").append(node.op()).append(" ")
			.append((String)node.getRight().accept(this, data)).append(")").toString();
	}
	
	public Object visit(AtomicValue node, Object data)
	{
		return node.toString();
	}
	
	public Object visit(Null node, Object data)
	{
		return "?";
	}
}

// EOF
