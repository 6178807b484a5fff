package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;

/**
 * Substitutes the path variables of a VC function. The data is Pair(Vector paths, Vector homs):
 * the source paths then the target path, and one Hom per path. Returns a copy.
 */
public class VarNameSubstitutionVisitor extends VisitorImpl {

	public VarNameSubstitutionVisitor() {
		super();
	}

	public Object visit(Node node, Object data) {
		throw new UnsupportedOperationException("not written yet");
	}
}
