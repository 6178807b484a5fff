/*
 * Models a projection of an expression by a label, printed as the expression followed by "." and
 * the label name, for example "x.a". Visitors reach it through their own visit overload, and
 * equality needs both the expression and the label to match.
 */
package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.Label;

/**
 * Operator with only one argument
 */
public class UnOpProj extends UnaryOperator implements Cloneable {

	private Label _label;

	public UnOpProj(Expression exp, Label label) {
		super(exp);
		_label = label;
	}

	public Label getLabel() {
		return _label;
	}

	public void setLabel(Label label) {
		_label = label;
	}

	public int hashCode() {
		// Hashes only the complemented expression hash and ignores the label, so projections of
		// one expression with different labels share a hash code.
		return ~getExp().hashCode();
	}

	protected String op() {
		return "";
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		getExp().toString(0, buf, data);
		// The indent argument is ignored and the label is printed through getName, never through
		// the label's own toString.
		buf.append(new StringBuffer(".").append(_label.getName()).toString());
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnOpProj))
			return false;
		else {
			UnOpProj arg = (UnOpProj) obj;
			if (!getExp().equals(arg.getExp()))
				return false;
			return getLabel().equals(arg.getLabel());
		}
	}

	@Override
	public Object clone() {
		UnOpProj node = (UnOpProj) super.clone();
		// The copy shares the same Label object with the original.
		node._label = _label;
		return node;
	}
}
