package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One node of a canonical database: a distinct (sub)expression of a tableau. A projection e.l or
 * choice e->l points at the node of e through parent1 and is registered there as child l; a
 * generator variable points at the set or choice node it ranges over through bind. The nodes of
 * one database also form a union-find: the representative of a class has no union-find parent and
 * keeps every member of the class, in union order.
 */
public class QNode {

	private Expression _exp;
	private QNode _parent1;
	private QNode _bind;

	// union-find parent, null on the representative
	private QNode _ufParent;
	// every member of the class, kept on the representative only
	private Vector _members;
	// number of nodes whose union-find parent is this node
	private int _noChildren;

	// label name -> projection or choice node
	private Hashtable _children;

	// set by the database that made the node: its position in creation order (-1 for a node
	// that belongs to no database) and its structural key
	int _pos;
	String _key;

	public QNode(Expression exp) {
		_exp = exp;
		_parent1 = null;
		_bind = null;
		_ufParent = null;
		_members = new Vector();
		_members.addElement(this);
		_noChildren = 0;
		_children = new Hashtable();
		_pos = -1;
		_key = null;
	}

	public Expression getExp() {
		return _exp;
	}

	public void setExp(Expression exp) {
		_exp = exp;
	}

	public QNode getParent1() {
		return _parent1;
	}

	public void setParent1(QNode parent1) {
		_parent1 = parent1;
	}

	public QNode getBind() {
		return _bind;
	}

	public void setBind(QNode bind) {
		_bind = bind;
	}

	/**
	 * The union-find parent; null on the representative of a class.
	 */
	public QNode getParent() {
		return _ufParent;
	}

	public QNode find() {
		QNode n = this;
		while (n._ufParent != null) {
			n = n._ufParent;
		}
		return n;
	}

	/**
	 * Merges the classes of this node and n. The representative of this node's class stays the
	 * representative and gets the members of the other class appended. Returns the representative.
	 */
	public QNode union(QNode n) {
		QNode r1 = find();
		QNode r2 = n.find();
		if (r1 == r2) {
			return r1;
		}
		r2._ufParent = r1;
		r1._noChildren++;
		int imax = r2._members.size();
		for (int i = 0; i < imax; i++) {
			r1._members.addElement(r2._members.elementAt(i));
		}
		r2._members = null;
		return r1;
	}

	/**
	 * Every member of the class of this node, itself included, in union order. The same Vector
	 * is returned for every member of a class.
	 */
	public Vector eqclass() {
		return find()._members;
	}

	public int noChildren() {
		return _noChildren;
	}

	public Hashtable getChildren() {
		return _children;
	}

	public void addChild(String label, QNode child) {
		_children.put(label, child);
	}

	/**
	 * The projection or choice child with the name of l, or null.
	 */
	public QNode getProj(AtomicLabel l) {
		return (QNode) _children.get(l.getName());
	}

	public String toString() {
		return String.valueOf(_exp);
	}
}
