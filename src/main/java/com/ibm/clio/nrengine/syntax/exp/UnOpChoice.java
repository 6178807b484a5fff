/*
 * The node for the expression exp->label, which selects one alternative of a choice. The operand
 * is child 0, held through UnaryOperator, and the label is held in a field. Typing rebuilds the
 * node with the label and type of the matched field.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.Label;

/**
 * Selects one alternative of a choice: exp->label.
 */
public class UnOpChoice extends UnaryOperator implements Cloneable {

	private Label _label;

	public UnOpChoice(Expression exp, Label label) {
		super(exp);
		_label = label;
	}

	public Label getLabel() {
		return _label;
	}

	public void setLabel(Label label) {
		_label = label;
	}

	@Override
	public int hashCode() {
		// Both parts that equals compares feed the hash, so equal nodes hash alike. The label must
		// be non-null here and in equals.
		return ~getExp().hashCode() ^ _label.hashCode();
	}

	@Override
	protected String op() {
		return "->";
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// For example "x->name".
		getExp().toString(0, buf, data);
		// The indent is ignored, so the node always prints on one line after whatever the caller
		// has written.
		buf.append(op()).append(_label.getName());
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnOpChoice))
			return false;
		else {
			UnOpChoice arg = (UnOpChoice) obj;
			if (!getExp().equals(arg.getExp()))
				return false;
			// The Label's own equals decides the match, so two nodes over equal expressions differ
			// when their labels are not equal.
			return getLabel().equals(arg.getLabel());
		}
	}

	@Override
	public Object clone() {
		// The clone shares the same Label instance with this node.
		UnOpChoice node = (UnOpChoice) super.clone();
		node._label = _label;
		return node;
	}
}
