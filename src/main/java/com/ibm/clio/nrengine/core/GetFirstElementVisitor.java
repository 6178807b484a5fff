package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.ExpressionVariable;
import com.ibm.clio.nrengine.syntax.exp.UnaryOperator;

/**
 * Finds the variable a path starts from: a variable returns itself, a projection or choice the
 * first element of its argument, and anything else null.
 */
public class GetFirstElementVisitor extends VisitorImpl {

	public GetFirstElementVisitor() {
		super();
	}

	public Object visit(Node node, Object data) {
		return null;
	}

	public Object visit(ExpressionVariable node, Object data) {
		return node;
	}

	public Object visit(UnaryOperator node, Object data) {
		return node.getExp().accept(this, data);
	}
}
