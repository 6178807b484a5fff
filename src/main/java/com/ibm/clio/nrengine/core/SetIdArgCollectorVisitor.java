package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Collects, for each set node of the target, the values its set id depends on, walking the target
 * type from its root. The data is Object[8]: [0] QueryGraph, [1] Vector of arguments, [2]
 * AssociativeArray result (set QNode to Vector), [3] QNode, [4] Boolean top, [5] AssociativeArray
 * recursion log, [6] Integer depth, [7] Context.
 */
public class SetIdArgCollectorVisitor extends VisitorImpl {

	public SetIdArgCollectorVisitor() {
		super();
	}

	public Object visit(Node node, Object data) {
		throw new UnsupportedOperationException("not written yet");
	}
}
