package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.SkolemFunction;

import java.util.Vector;

/**
 * Flattens the arguments of Skolem functions: an argument that is itself a Skolem function is
 * replaced by its own (flattened) arguments, keeping the order and dropping equal duplicates.
 * Every other expression is returned unchanged. The data is a Boolean, true inside a Skolem
 * function.
 */
public class SkolemArgDisolveVisitor extends VisitorImpl {

	public SkolemArgDisolveVisitor() {
		super();
	}

	public Object visit(Expression node, Object data) {
		return node;
	}

	/**
	 * The function itself when no argument is a Skolem function, else a new, flat one.
	 */
	public Object visit(SkolemFunction node, Object data) {
		boolean nested = false;
		for (int i = 0, imax = node.argSize(); i < imax; i++) {
			if (node.getArg(i) instanceof SkolemFunction) {
				nested = true;
			}
		}
		if (!nested) {
			return node;
		}
		Vector args = new Vector();
		collectArgs(node, args);
		return new SkolemFunction(node.getName(), node.getType(), args);
	}

	private void collectArgs(SkolemFunction f, Vector args) {
		for (int i = 0, imax = f.argSize(); i < imax; i++) {
			Expression arg = f.getArg(i);
			if (arg instanceof SkolemFunction) {
				collectArgs((SkolemFunction) arg, args);
			} else if (!args.contains(arg)) {
				args.addElement(arg);
			}
		}
	}
}
