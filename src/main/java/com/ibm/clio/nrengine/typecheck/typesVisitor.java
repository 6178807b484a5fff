package com.ibm.clio.nrengine.typecheck;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;

/**
 * Types declarations, tableaux, paths, VCs and expressions against a Context. The data is an
 * Object[4]: [0] the Context, [1] the base (the Context size before any local binding), [2] the
 * Vector of TypeVariables for backPatch, [3] the schema kind (may be null).
 */
public class typesVisitor extends VisitorImpl {

	public typesVisitor() {
	}

	@Override
	public Object visit(Node node, Object data) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * The type the variable stands for, following type abbreviations; never a TypeVariable.
	 */
	public static Type completelyExposeTypeVariable(TypeVariable tv, Context ctx) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * As completelyExposeTypeVariable, but counts the exposures of each name in recLog and returns
	 * tv itself once the count reaches depth.
	 */
	public static Type completelyExposeTypeVariableWithCycleDetection(TypeVariable tv, Context ctx, AssociativeArray recLog, int depth) {
		throw new UnsupportedOperationException("not written yet");
	}
}
