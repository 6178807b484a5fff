package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.meta.Tableau;

import java.util.Vector;

/**
 * A constraint: for every match of the first tableau there is a match of one of the second
 * tableaux. The first tableau is child 0, the second tableaux follow in order. The generators of
 * a second tableau are numbered on from those of the first.
 */
public class AtomicConstraint extends Tableau {

	public AtomicConstraint(AtomicTableau first, Vector seconds) {
		addChild(first);
		for (int i = 0, imax = seconds.size(); i < imax; i++)
			addChild(seconds.elementAt(i));
	}

	public AtomicTableau getFirstTableau() {
		return (AtomicTableau) getChild(0);
	}

	public int getNumSecondTableaux() {
		return getNumChildren() - 1;
	}

	public AtomicTableau getSecondTableau(int i) {
		return (AtomicTableau) getChild(i + 1);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// For example "{x0 in S1} -> {x1 in S2, x1.a = x0.a}"; alternatives are joined by " | ".
		AtomicTableau first = getFirstTableau();
		buf.append("{");
		first.toString(0, buf, 0, data);
		buf.append("}\n -> ");
		int startVar = first.getGenerators().size();
		for (int i = 0, imax = getNumSecondTableaux(); i < imax; i++) {
			if (i > 0)
				buf.append("\n  | ");
			buf.append("{");
			getSecondTableau(i).toString(0, buf, startVar, data);
			buf.append("}");
		}
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		return super.clone();
	}
}
