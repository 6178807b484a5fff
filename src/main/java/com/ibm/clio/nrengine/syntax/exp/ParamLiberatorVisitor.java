package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

import java.util.Vector;

/**
 * Replaces the parameters of a parsed function body, $1, $2, ..., with clones of the variables
 * given as data (a Vector: $k becomes a clone of element k-1). Expressions are changed in place
 * and returned.
 */
public class ParamLiberatorVisitor extends VisitorImpl {

	public ParamLiberatorVisitor() {
	}

	@Override
	public Object visit(Expression node, Object data) {
		for (int i = 0, imax = node.getNumChildren(); i < imax; i++) {
			Node child = (Node) node.getChild(i);
			node.setChild(i, child.accept(this, data));
		}
		return node;
	}

	@Override
	public Object visit(ExpressionVariable node, Object data) {
		Vector vars = (Vector) data;
		// schema variables have no name
		if (node instanceof SchemaVariable)
			return node;
		String name = node.getName();
		if (name == null || !name.startsWith("$"))
			return node;
		int k;
		try {
			k = Integer.parseInt(name.substring(1));
		} catch (NumberFormatException e) {
			throw new RuntimeException("Bad parameter " + name);
		}
		if (k < 1 || k > vars.size())
			throw new RuntimeException("Parameter " + name + " is out of range: there are " + vars.size() + " source paths");
		return ((ExpressionVariable) vars.elementAt(k - 1)).clone();
	}
}
