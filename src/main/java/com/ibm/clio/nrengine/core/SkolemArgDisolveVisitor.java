package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Flattens the arguments of Skolem functions. The data is a Boolean, true inside a Skolem
 * function.
 */
public class SkolemArgDisolveVisitor extends VisitorImpl {

	public SkolemArgDisolveVisitor() {
		super();
	}

	public Object visit(Node node, Object data) {
		throw new UnsupportedOperationException("not written yet");
	}
}
