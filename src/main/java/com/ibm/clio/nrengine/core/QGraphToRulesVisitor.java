package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Writes the rules of a query graph for display, walking the target type from its root. The data
 * is Object[8]: [0] Vector of rule Strings, [1] Integer level, [2] QNode, [3] QueryGraph, [4]
 * AtomicLabel, [5] Boolean root, [6] Context, [7] AssociativeArray recursion log.
 */
public class QGraphToRulesVisitor extends VisitorImpl {

	public QGraphToRulesVisitor() {
		super();
	}

	public Object visit(Node node, Object data) {
		throw new UnsupportedOperationException("not written yet");
	}
}
