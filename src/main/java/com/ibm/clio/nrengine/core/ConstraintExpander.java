package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Expands the generated schema constraints before they are typed again. The data is the Context.
 * ConstraintGenerator already writes every constraint in full (one generator per set, one
 * equality per key field), so there is nothing to expand and the statements come back as they
 * are.
 */
public class ConstraintExpander extends VisitorImpl {

	private Engine _engine;

	public ConstraintExpander(Engine engine) {
		super();
		_engine = engine;
	}

	public Object visit(Node node, Object data) {
		return node;
	}
}
