/*
 * Renames local variable indices in place by the map in the data, an AssociativeArray from old to
 * new Integer index. Expressions are walked through their children, and each child's result is
 * stored back with setChild. A generator has only its expression renamed. Labels and types are
 * returned untouched, and any other node kind throws.
 */
package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.util.AssociativeArray;

/**
 * The same renaming of local variables as shiftLocalVisitor, done in place: the visited node is
 * changed and returned.
 */
public class shiftLocalVisitorNoClone extends VisitorImpl {

	public shiftLocalVisitorNoClone() {
		super();
	}

	/**
	 * A node kind without its own visit fails at once instead of being passed through unrenamed.
	 */
	public Object visit(Node node, Object map) {
		throw new RuntimeException("shiftLocalVisitorNoClone::visit(Node, ...): "
				+ "Undefined visit/accept method for node " + node.getClass().getName());
	}

	/**
	 * Labels hold no indices.
	 */
	public Object visit(Label node, Object map) {
		return node;
	}

	/**
	 * Types hold no local variables.
	 */
	public Object visit(Type node, Object map) {
		return node;
	}

	public Object visit(Expression node, Object map) {
		int n = node.getNumChildren();
		for (int i = 0; i < n; i++) {
			Object ci = node.getChild(i);
			if (ci instanceof Node) {
				// Each visit here returns the node it was given, so storing the result back leaves
				// the same child in place.
				node.setChild(i, ((Node) ci).accept(this, map));
			}
		}
		return node;
	}

	public Object visit(LocalVariable node, Object map) {
		// An index that is not a key keeps its value: with the map {2→5}, index 2 becomes 5 and
		// index 3 stays 3.
		Integer newIndex = (Integer) ((AssociativeArray) map).getElement(new Integer(node.getIndex()));
		if (newIndex != null) {
			node.setIndex(newIndex.intValue());
		}
		return node;
	}

	public Object visit(Generator gen, Object map) {
		// The generator's own variable is not looked up in the map; only the renamed expression is
		// stored, as child 1.
		gen.setChild(1, gen.getExpression().accept(this, map));
		return gen;
	}
}
