package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The canonical database of a tableau: one QNode per distinct (sub)expression of its generators
 * and conditions, with the equivalence classes the equalities of the tableau induce.
 */
public class CanDB {

	/**
	 * Every node of the database, grouped by expression; each value is an AssociativeArray of
	 * QNodes and each node appears exactly once overall.
	 */
	protected Hashtable Table;

	protected int _maxRecDepth;

	// the tableau this database was built from
	protected AtomicTableau _tableau;

	// every node, in creation order
	protected Vector _qnodes;

	public CanDB() {
		Table = new Hashtable();
		_qnodes = new Vector();
	}

	public void build(AtomicTableau tableau, Context ctx, int maxRecDepth) {
		throw new UnsupportedOperationException("not written yet");
	}

	public QNode getQNode(Expression exp) {
		throw new UnsupportedOperationException("not written yet");
	}

	/**
	 * Every node, in creation order.
	 */
	public Vector getQNodes() {
		return _qnodes;
	}

	public QNode[] getEqClasses() {
		throw new UnsupportedOperationException("not written yet");
	}

	public Expression[] getEqClassValue(int sourceTargetBorder, QNode[] eqClasses, Context ctx) {
		throw new UnsupportedOperationException("not written yet");
	}

	public int getEqClassMembersSize(QNode rep) {
		return rep.eqclass().size();
	}

	/**
	 * The number of generators of the tableau.
	 */
	public int varSize() {
		return _tableau.getGenerators().size();
	}

	public AtomicTableau getTableau() {
		return _tableau;
	}

	public void printCanDB(String filename, QNode[] eqClasses, Expression[] eqClassVal, AssociativeArray setIds) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static String qnode2XPath(QNode n, Context ctx) {
		throw new UnsupportedOperationException("not written yet");
	}
}
