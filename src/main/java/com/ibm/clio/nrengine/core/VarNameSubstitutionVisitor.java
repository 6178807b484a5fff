package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.chase.Hom;
import com.ibm.clio.nrengine.chase.UndefinedHomException;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

/**
 * Substitutes the path variables of a VC function. The data is Pair(Vector paths, Vector homs):
 * the source paths then the target path, and one Hom per path. Returns a copy in which
 * LocalVariable(k), the variable of path k in the typed function, becomes the expression of path
 * k under hom k.
 */
public class VarNameSubstitutionVisitor extends VisitorImpl {

	public VarNameSubstitutionVisitor() {
		super();
	}

	/**
	 * A copy whose expression children are substituted.
	 */
	public Object visit(Expression node, Object data) {
		Expression copy = (Expression) node.clone();
		for (int i = 0, imax = copy.getNumChildren(); i < imax; i++) {
			Object child = copy.getChild(i);
			if (child instanceof Expression) {
				copy.setChild(i, ((Expression) child).accept(this, data));
			}
		}
		return copy;
	}

	public Object visit(LocalVariable node, Object data) {
		Vector paths = (Vector) ((Pair) data).getFirst();
		Vector homs = (Vector) ((Pair) data).getSecond();
		int k = node.getIndex();
		if (k < 0 || k >= paths.size()) {
			return node.clone();
		}
		try {
			return ((Hom) homs.elementAt(k)).applyHom(((Path) paths.elementAt(k)).getExpression());
		} catch (UndefinedHomException e) {
			throw new RuntimeException("The path of " + node + " is not mapped by " + homs.elementAt(k));
		}
	}
}
