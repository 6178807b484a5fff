/*
 * An ordered list of statements, kept as the node's children. Its text form writes each statement
 * followed by a line break, so an empty list prints as the empty string.
 */
package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * An ordered list of statements, kept as the children.
 */
public class Statements extends Node {

	public Statements() {
	}

	public void addElement(Statement stmt) {
		addChild(stmt);
	}

	public Statement getElement(int i) {
		return (Statement) getChild(i);
	}

	public int size() {
		return getNumChildren();
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// One statement per line.
		for (int i = 0, imax = size(); i < imax; i++) {
			// Every statement gets the same indent, and a newline follows each one, including the
			// last.
			getElement(i).toString(indent, buf, data);
			buf.append("\n");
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
