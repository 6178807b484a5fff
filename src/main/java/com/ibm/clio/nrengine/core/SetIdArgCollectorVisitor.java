package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.chase.QNode;
import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Vector;

/**
 * Collects, for each set node of the target, the values its set id depends on, walking the target
 * type from its root. The data is Object[8]: [0] QueryGraph, [1] Vector of arguments, [2]
 * AssociativeArray result (set QNode to Vector), [3] QNode, [4] Boolean top, [5] AssociativeArray
 * recursion log, [6] Integer depth, [7] Context.
 * <p>
 * The arguments of a set are the values of the atomic fields of the records around it, up to the
 * enclosing set; the members of a set start with no arguments.
 */
public class SetIdArgCollectorVisitor extends VisitorImpl {

	public SetIdArgCollectorVisitor() {
		super();
	}

	private Object[] copy(Object[] data, Vector args, QNode n, AssociativeArray recLog) {
		Object[] arg = data.clone();
		arg[1] = args;
		arg[3] = n;
		arg[4] = Boolean.FALSE;
		arg[5] = recLog;
		return arg;
	}

	/**
	 * The type it stands for, or null when the recursion depth is reached.
	 */
	private Type expose(Type t, Object[] data) {
		if (t instanceof TypeVariable) {
			t = typesVisitor.completelyExposeTypeVariableWithCycleDetection((TypeVariable) t, (Context) data[7],
					(AssociativeArray) data[5], ((Integer) data[6]).intValue());
			if (t instanceof TypeVariable) {
				return null;
			}
		}
		return t;
	}

	public Object visit(TypeVariable tv, Object data) {
		Type t = expose(tv, (Object[]) data);
		if (t != null) {
			t.accept(this, data);
		}
		return null;
	}

	/**
	 * The set gets a copy of the arguments met so far; each member bound to it is visited with
	 * fresh arguments.
	 */
	public Object visit(SetType setType, Object data) {
		Object[] dataArr = (Object[]) data;
		QueryGraph g = (QueryGraph) dataArr[0];
		AssociativeArray result = (AssociativeArray) dataArr[2];
		QNode n = (QNode) dataArr[3];
		if (!result.containsKey(n)) {
			result.forceAddElement(n, ((Vector) dataArr[1]).clone());
		}
		QNode[] qnodes = g.getQNodesAsArr();
		for (int i = 0; i < qnodes.length; i++) {
			if (qnodes[i].getBind() == n) {
				AssociativeArray recLog = (AssociativeArray) ((AssociativeArray) dataArr[5]).clone();
				setType.getCollectionType().accept(this, copy(dataArr, new Vector(), qnodes[i], recLog));
			}
		}
		return null;
	}

	/**
	 * The values of the atomic fields present join the arguments, then the other fields are
	 * visited with them.
	 */
	public Object visit(RecordType rcdType, Object data) {
		Object[] dataArr = (Object[]) data;
		QueryGraph g = (QueryGraph) dataArr[0];
		Vector args = (Vector) dataArr[1];
		QNode n = (QNode) dataArr[3];
		AssociativeArray fields = rcdType.getFields();
		Type[] exposed = new Type[fields.size()];
		AssociativeArray[] recLogs = new AssociativeArray[fields.size()];
		QNode[] eqClasses = g.getEqClasses();
		for (int i = 0, imax = fields.size(); i < imax; i++) {
			QNode c = n.getProj((AtomicLabel) fields.keyAt(i));
			if (c == null) {
				continue;
			}
			recLogs[i] = (AssociativeArray) ((AssociativeArray) dataArr[5]).clone();
			Object[] fieldData = dataArr.clone();
			fieldData[5] = recLogs[i];
			exposed[i] = expose((Type) fields.elementAt(i), fieldData);
			if (exposed[i] instanceof AtomicType) {
				QNode rep = c.find();
				for (int k = 0; k < eqClasses.length; k++) {
					if (eqClasses[k] == rep) {
						args.addElement(g.getEqClassVal()[k]);
						break;
					}
				}
			}
		}
		for (int i = 0, imax = fields.size(); i < imax; i++) {
			if (exposed[i] != null && !(exposed[i] instanceof AtomicType)) {
				QNode c = n.getProj((AtomicLabel) fields.keyAt(i));
				exposed[i].accept(this, copy(dataArr, args, c, recLogs[i]));
			}
		}
		return null;
	}

	/**
	 * Each alternative present is reached through its choice node, at the variables bound to it.
	 */
	public Object visit(UnionType unionType, Object data) {
		Object[] dataArr = (Object[]) data;
		QueryGraph g = (QueryGraph) dataArr[0];
		QNode n = (QNode) dataArr[3];
		AssociativeArray fields = unionType.getFields();
		QNode[] qnodes = g.getQNodesAsArr();
		for (int i = 0, imax = fields.size(); i < imax; i++) {
			QNode c = n.getProj((AtomicLabel) fields.keyAt(i));
			if (c == null) {
				continue;
			}
			for (int k = 0; k < qnodes.length; k++) {
				if (qnodes[k].getBind() == c) {
					AssociativeArray recLog = (AssociativeArray) ((AssociativeArray) dataArr[5]).clone();
					((Type) fields.elementAt(i)).accept(this, copy(dataArr, (Vector) dataArr[1], qnodes[k], recLog));
				}
			}
		}
		return null;
	}
}
