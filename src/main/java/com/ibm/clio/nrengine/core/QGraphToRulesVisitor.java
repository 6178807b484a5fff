/*
 * Writes a query graph's rules by walking the target type from its root, with each visit given the
 * QNode for the current position. A set emits its id rule, then visits its element type once for
 * each QNode bound to it. A record goes field by field through projection nodes and emits a value
 * rule for each atomic field. A union lists each branch's bound variables. Type variables are
 * exposed before they are visited.
 */
package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.chase.CanDB;
import com.ibm.clio.nrengine.chase.QNode;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.SkolemFunction;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

/**
 * Writes the rules of a query graph for display, walking the target type from its root. The data
 * is Object[8]: [0] Vector of rule Strings, [1] Integer level, [2] QNode, [3] QueryGraph, [4]
 * AtomicLabel, [5] Boolean root, [6] Context, [7] AssociativeArray recursion log.
 * <p>
 * Rules read "set = Sk_..(..)" for the id of a target set, "x3 in set" for a variable over a set
 * or a choice, and "leaf = value" for an atomic field, indented by level.
 */
public class QGraphToRulesVisitor extends VisitorImpl {

	public QGraphToRulesVisitor() {
		super();
	}

	/**
	 * This is a shallow clone, so the rule Vector, graph, context and recursion log stay shared
	 * and rules from all branches land in one list. Only the level, node, label and root flag
	 * belong to the child.
	 */
	private Object[] copy(Object[] data, int level, QNode n, AtomicLabel l) {
		Object[] arg = data.clone();
		arg[1] = new Integer(level);
		arg[2] = n;
		arg[4] = l;
		arg[5] = Boolean.FALSE;
		return arg;
	}

	private void addRule(Object[] data, String rule) {
		StringBuffer buf = new StringBuffer();
		// Level 1 gets no indent and each further level two spaces, so level 3 gives four spaces.
		for (int i = 1, imax = ((Integer) data[1]).intValue(); i < imax; i++) {
			buf.append("  ");
		}
		((Vector) data[0]).addElement(buf.append(rule).toString());
	}

	/**
	 * The XPath visitor gets its own empty Vector in slot 0, so rendering adds nothing to the rule
	 * list.
	 */
	private String render(Expression exp, Object[] data) {
		Object[] arg = new Object[3];
		arg[0] = new Vector();
		arg[1] = data[3];
		arg[2] = data[6];
		return (String) exp.accept(Visitors.Qnode2XPathVisitorVar, arg);
	}

	private Type expose(Type t, Context ctx) {
		if (t instanceof TypeVariable) {
			return typesVisitor.completelyExposeTypeVariable((TypeVariable) t, ctx);
		}
		return t;
	}

	/**
	 * The exposed type is visited with the same data, so the level and node stay as they were.
	 */
	public Object visit(TypeVariable tv, Object data) {
		return expose(tv, (Context) ((Object[]) data)[6]).accept(this, data);
	}

	public Object visit(SetType setType, Object data) {
		Object[] dataArr = (Object[]) data;
		QueryGraph g = (QueryGraph) dataArr[3];
		QNode n = (QNode) dataArr[2];
		Context ctx = (Context) dataArr[6];
		String setPath = CanDB.qnode2XPath(n, ctx);
		SkolemFunction id = g.getGlobalIdForNode(n);
		// A set with no global id gets no id rule, but its members are still listed below.
		if (id != null) {
			addRule(dataArr, setPath + " = " + render(id, dataArr));
		}
		int level = ((Integer) dataArr[1]).intValue();
		QNode[] qnodes = g.getQNodesAsArr();
		for (int i = 0; i < qnodes.length; i++) {
			// The members of the set are the QNodes bound to n. Each is visited one level deeper
			// and keeps the label the set was reached by.
			if (qnodes[i].getBind() == n) {
				addRule(dataArr, qnodes[i].getExp() + " in " + setPath);
				setType.getCollectionType().accept(this, copy(dataArr, level + 1, qnodes[i], (AtomicLabel) dataArr[4]));
			}
		}
		// Every rule goes into the shared Vector, so each visit returns null.
		return null;
	}

	public Object visit(RecordType rcdType, Object data) {
		Object[] dataArr = (Object[]) data;
		QueryGraph g = (QueryGraph) dataArr[3];
		QNode n = (QNode) dataArr[2];
		Context ctx = (Context) dataArr[6];
		AssociativeArray fields = rcdType.getFields();
		QNode[] eqClasses = g.getEqClasses();
		for (int i = 0, imax = fields.size(); i < imax; i++) {
			AtomicLabel l = (AtomicLabel) fields.keyAt(i);
			QNode c = n.getProj(l);
			// A field with no projection node in the graph yields no rules.
			if (c == null) {
				continue;
			}
			Type t = expose((Type) fields.elementAt(i), ctx);
			if (t instanceof AtomicType) {
				// The value comes from the equality class of c: the position k of its
				// representative in getEqClasses selects the value at the same position in
				// getEqClassVal. If the representative is not found there, no rule is written.
				QNode rep = c.find();
				for (int k = 0; k < eqClasses.length; k++) {
					if (eqClasses[k] == rep) {
						addRule(dataArr, CanDB.qnode2XPath(c, ctx) + " = " + render(g.getEqClassVal()[k], dataArr));
						break;
					}
				}
			} else {
				// A non-atomic field stays at the current level, with c as its node and the
				// field's label.
				t.accept(this, copy(dataArr, ((Integer) dataArr[1]).intValue(), c, l));
			}
		}
		return null;
	}

	public Object visit(UnionType unionType, Object data) {
		Object[] dataArr = (Object[]) data;
		QueryGraph g = (QueryGraph) dataArr[3];
		QNode n = (QNode) dataArr[2];
		Context ctx = (Context) dataArr[6];
		AssociativeArray fields = unionType.getFields();
		QNode[] qnodes = g.getQNodesAsArr();
		for (int i = 0, imax = fields.size(); i < imax; i++) {
			AtomicLabel l = (AtomicLabel) fields.keyAt(i);
			QNode c = n.getProj(l);
			if (c == null) {
				continue;
			}
			for (int k = 0; k < qnodes.length; k++) {
				// A branch's variables are the QNodes bound to its projection node. Unlike set
				// members, they are visited at the current level.
				if (qnodes[k].getBind() == c) {
					addRule(dataArr, qnodes[k].getExp() + " in " + CanDB.qnode2XPath(c, ctx));
					expose((Type) fields.elementAt(i), ctx).accept(this,
							copy(dataArr, ((Integer) dataArr[1]).intValue(), qnodes[k], l));
				}
			}
		}
		return null;
	}
}
