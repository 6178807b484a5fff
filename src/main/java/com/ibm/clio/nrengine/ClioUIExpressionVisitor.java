package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperator;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.GenericFunction;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.StringValue;

/**
 * Renders a function expression in the syntax of function bodies: the variable of source path k
 * (LocalVariable(k)) as $k+1, other variables by name, calls as name(args), arithmetic as
 * (l op r), strings quoted, the unknown value as ?. The data is not used.
 */
public class ClioUIExpressionVisitor extends VisitorImpl
{
	public ClioUIExpressionVisitor()
	{
	}
	
	public Object visit(Expression node, Object data)
	{
		return node.toString();
	}
	
	public Object visit(LocalVariable node, Object data)
	{
		return "$" + (node.getIndex() + 1);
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
	
	public Object visit(StringValue node, Object data)
	{
		StringBuffer buf = new StringBuffer("\"");
		String val = node.getValue();
		for (int i=0; i<val.length(); i++)
		{
			char c = val.charAt(i);
			if (c == '"' || c == '\\')
				buf.append('\\');
			buf.append(c);
		}
		return buf.append("\"").toString();
	}
	
	public Object visit(AtomicValue node, Object data)
	{
		return node.valueAsString();
	}
	
	public Object visit(Null node, Object data)
	{
		return "?";
	}
}

// EOF
