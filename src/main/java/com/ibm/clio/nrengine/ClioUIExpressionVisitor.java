package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicValue;
import com.ibm.clio.nrengine.syntax.exp.BinaryOperator;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.GenericFunction;
import com.ibm.clio.nrengine.syntax.exp.Null;
import com.ibm.clio.nrengine.syntax.exp.StringValue;
import com.ibm.clio.nrengine.syntax.exp.VC;

/**
 * Renders a function expression of a VC in the syntax the function parser reads inside
 * "@[...]@": the variable of source path k as $k+1, calls as name(args), arithmetic as
 * (l op r), strings quoted and escaped, the unknown value as ?, anything else (a schema variable,
 * a dotted name) as it prints in the context. The data is {VC, Context}.
 */
public class ClioUIExpressionVisitor extends VisitorImpl
{
	public ClioUIExpressionVisitor()
	{
	}
	
	public Object visit(Expression node, Object data)
	{
		StringBuffer buf = new StringBuffer();
		node.toString(0, buf, ((Object[])data)[1]);
		return buf.toString();
	}
	
	public Object visit(ExpressionVariable node, Object data)
	{
		int k = ((VC)((Object[])data)[0]).sourceIndex(node);
		if (k == -1)
			return visit((Expression)node, data);
		return "$" + (k + 1);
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
				buf.append('\\').append(c);
			else if (c == '\n')
				buf.append("\\n");
			else if (c == '\r')
				buf.append("\\r");
			else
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
