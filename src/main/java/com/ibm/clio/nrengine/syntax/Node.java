package com.ibm.clio.nrengine.syntax;

import java.util.Vector;

/**
 * Base of every node of the syntax tree. The children are kept in order and may be any Object
 * (a Generator keeps its variable name, a String, as child 0).
 */
abstract public class Node implements Visitable, Cloneable {

	protected Vector _children = new Vector();

	public void addChild(Object child) {
		_children.addElement(child);
	}

	public Object getChild(int i) {
		return _children.elementAt(i);
	}

	public void setChild(int i, Object child) {
		_children.setElementAt(child, i);
	}

	public int getNumChildren() {
		return _children.size();
	}

	/**
	 * Shallow copy: the copy gets its own children Vector holding the same children, so setChild
	 * or addChild on the copy leaves this node unchanged.
	 */
	@Override
	public Object clone() {
		Node node;
		try {
			node = (Node) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		node._children = (Vector) _children.clone();
		return node;
	}

	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	public void toString(int indent, StringBuffer buf, Object data) {
		buf.append(getClass().getName());
	}
}
