package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.exp.AtomicTableau;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Path;
import com.ibm.clio.nrengine.syntax.exp.SchemaVariable;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.IdentityHashMap;
import java.util.Vector;

/**
 * Shifts the global indices, those of SchemaVariables and TypeVariables, in place: an index at or
 * above the cutoff c grows by d. The data is Object[]{Integer d, Integer c} (a third entry is
 * ignored). LocalVariables are left alone. Expressions are followed into their types, types into
 * their children, fields and parent types, and tableaux, constraints, paths and VCs into their
 * parts. Callers drop the return value, which is the visited node itself.
 *
 * Types are shared between bindings and expressions, so one object can be reached several times.
 * Each object is shifted only once for as long as the shift (d, c) stays the same: the append of a
 * context and the shift of its VCs that follows use the same shift and share types.
 */
public class shiftGlobalVisitorNoClone extends VisitorImpl {

	// objects already shifted by (_d, _c)
	private IdentityHashMap _shifted;
	private int _d;
	private int _c;

	public shiftGlobalVisitorNoClone() {
		super();
		_shifted = new IdentityHashMap();
		_d = 0;
		_c = 0;
	}

	/**
	 * Returns false when node was already shifted by the present shift.
	 */
	private boolean firstVisit(Object node, Object data) {
		Object[] arg = (Object[]) data;
		int d = ((Integer) arg[0]).intValue();
		int c = ((Integer) arg[1]).intValue();
		if (d != _d || c != _c) {
			_shifted.clear();
			_d = d;
			_c = c;
		}
		if (_shifted.containsKey(node)) {
			return false;
		}
		_shifted.put(node, node);
		return true;
	}

	private int shiftIndex(int x) {
		if (x >= _c) {
			return x + _d;
		}
		return x;
	}

	private void shiftChildren(Node node, Object data) {
		int n = node.getNumChildren();
		for (int i = 0; i < n; i++) {
			Object ci = node.getChild(i);
			if (ci instanceof Node) {
				((Node) ci).accept(this, data);
			}
		}
	}

	/**
	 * Generator lists, condition lists and generators: their children.
	 */
	public Object visit(Node node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		shiftChildren(node, data);
		return node;
	}

	/**
	 * Labels hold no indices.
	 */
	public Object visit(Label node, Object data) {
		return node;
	}

	public Object visit(Expression node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		shiftChildren(node, data);
		Type ty = node.getType();
		if (ty != null) {
			ty.accept(this, data);
		}
		return node;
	}

	public Object visit(SchemaVariable node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		node.setIndex(shiftIndex(node.getIndex()));
		Type ty = node.getType();
		if (ty != null) {
			ty.accept(this, data);
		}
		return node;
	}

	public Object visit(Type node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		shiftChildren(node, data);
		Type parent = node.getParentType();
		if (parent != null) {
			parent.accept(this, data);
		}
		return node;
	}

	public Object visit(ComplexType node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		AssociativeArray fields = node.getFields();
		int j = fields.size();
		for (int i = 0; i < j; i++) {
			((Type) fields.elementAt(i)).accept(this, data);
		}
		shiftChildren(node, data);
		Type parent = node.getParentType();
		if (parent != null) {
			parent.accept(this, data);
		}
		return node;
	}

	public Object visit(TypeVariable node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		node.setIndex(shiftIndex(node.getIndex()));
		return node;
	}

	public Object visit(AtomicTableau node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		node.getGenerators().accept(this, data);
		node.getConditions().accept(this, data);
		return node;
	}

	public Object visit(Path node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		node.getGenerators().accept(this, data);
		node.getConditions().accept(this, data);
		node.getExpression().accept(this, data);
		return node;
	}

	public Object visit(AtomicConstraint node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		node.getFirstTableau().accept(this, data);
		int n = node.getNumSecondTableaux();
		for (int i = 0; i < n; i++) {
			node.getSecondTableau(i).accept(this, data);
		}
		return node;
	}

	public Object visit(VC node, Object data) {
		if (!firstVisit(node, data)) {
			return node;
		}
		Vector srcPaths = node.getSourcePaths();
		int n = srcPaths.size();
		for (int i = 0; i < n; i++) {
			((Path) srcPaths.elementAt(i)).accept(this, data);
		}
		node.getTargetPath().accept(this, data);
		node.getCondition().accept(this, data);
		return node;
	}
}
