package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.ChoiceGenerator;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;
import com.ibm.clio.nrengine.syntax.exp.SetGenerator;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.util.AssociativeArray;

/**
 * Renames local variables: the data is an AssociativeArray from Integer (old index) to Integer
 * (new index), and every LocalVariable whose index is a key gets the mapped index. Returns a copy;
 * the visited tree is left unchanged. Types are shared with the original, not copied.
 */
public class shiftLocalVisitor extends VisitorImpl {

	public shiftLocalVisitor() {
		super();
	}

	public Object visit(Node node, Object map) {
		throw new RuntimeException("shiftLocalVisitor::visit(Node, ...): "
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
		Expression newNode = (Expression) node.clone();
		int n = node.getNumChildren();
		for (int i = 0; i < n; i++) {
			Object ci = node.getChild(i);
			if (ci instanceof Node) {
				newNode.setChild(i, ((Node) ci).accept(this, map));
			}
		}
		return newNode;
	}

	public Object visit(LocalVariable node, Object map) {
		LocalVariable newNode = (LocalVariable) node.clone();
		Integer newIndex = (Integer) ((AssociativeArray) map).getElement(new Integer(node.getIndex()));
		if (newIndex != null) {
			newNode.setIndex(newIndex.intValue());
		}
		return newNode;
	}

	/**
	 * A new generator of the same kind over the renamed expression.
	 */
	public Object visit(Generator gen, Object map) {
		Expression exp = (Expression) gen.getExpression().accept(this, map);
		if (gen instanceof ChoiceGenerator) {
			return new ChoiceGenerator(gen.getVar(), exp);
		}
		else {
			return new SetGenerator(gen.getVar(), exp);
		}
	}
}
