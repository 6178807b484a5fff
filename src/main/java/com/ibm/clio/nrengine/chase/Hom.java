package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.syntax.exp.BinOpEqual;
import com.ibm.clio.nrengine.syntax.exp.ConditionList;
import com.ibm.clio.nrengine.syntax.exp.Expression;
import com.ibm.clio.nrengine.syntax.exp.Generator;
import com.ibm.clio.nrengine.syntax.exp.LocalVariable;

import java.util.Vector;

/**
 * A homomorphism from one canonical database into another: local variable i of the first maps to
 * an expression of the second. Images are kept by index; an index with no image is undefined.
 */
public class Hom implements Cloneable {

	// image of local variable i, null where undefined
	private Vector _images;

	public Hom(int size) {
		_images = new Vector(size);
	}

	public void set(int i, Expression image) {
		if (i >= _images.size()) {
			_images.setSize(i + 1);
		}
		_images.setElementAt(image, i);
	}

	public Expression get(int i) {
		if (i < 0 || i >= _images.size()) {
			return null;
		}
		return (Expression) _images.elementAt(i);
	}

	public boolean isDefined(int i) {
		return get(i) != null;
	}

	/**
	 * A new expression: each LocalVariable(i) becomes a copy of the image of i (throws when i has
	 * none), every other node a clone with its parts mapped. Types are kept.
	 */
	public Expression applyHom(Expression exp) throws UndefinedHomException {
		if (exp instanceof LocalVariable) {
			int i = ((LocalVariable) exp).getIndex();
			Expression image = get(i);
			if (image == null) {
				throw new UndefinedHomException("No image for x" + i + " in " + this);
			}
			return copy(image);
		}
		Expression newExp = (Expression) exp.clone();
		for (int i = 0, imax = exp.getNumChildren(); i < imax; i++) {
			Object child = exp.getChild(i);
			if (child instanceof Expression) {
				newExp.setChild(i, applyHom((Expression) child));
			}
		}
		return newExp;
	}

	private static Expression copy(Expression exp) {
		Expression newExp = (Expression) exp.clone();
		for (int i = 0, imax = exp.getNumChildren(); i < imax; i++) {
			Object child = exp.getChild(i);
			if (child instanceof Expression) {
				newExp.setChild(i, copy((Expression) child));
			}
		}
		return newExp;
	}

	/**
	 * Every hom from the tableau of from into that of to, found generator by generator: the
	 * variable of "x_k in e_k" may go to any variable of to that ranges over the class of h(e_k).
	 * A complete hom is kept when every condition of from holds in to under it. A tableau with no
	 * generators gives one empty hom (when its conditions hold).
	 */
	public static Vector findLinearHoms(CanDB from, CanDB to) {
		Vector result = new Vector();
		search(from, to, new Hom(from.varSize()), 0, false, false, result);
		return result;
	}

	/**
	 * The first hom that extends seed from generator start on and maps the variables to pairwise
	 * distinct variables: a Vector with that hom, or empty.
	 */
	public static Vector findFirstInjectiveHom(Hom seed, int start, CanDB from, CanDB to) {
		Vector result = new Vector();
		search(from, to, (Hom) seed.clone(), start, true, true, result);
		return result;
	}

	/**
	 * Every hom from from into to that extends seed: the variables seed maps keep their images.
	 */
	public static Vector findHoms(CanDB from, CanDB to, Hom seed) {
		Vector result = new Vector();
		search(from, to, (Hom) seed.clone(), 0, false, false, result);
		return result;
	}

	private static void search(CanDB from, CanDB to, Hom h, int k, boolean injective, boolean firstOnly, Vector result) {
		if (firstOnly && result.size() > 0) {
			return;
		}
		if (k == from.varSize()) {
			if (holds(from, to, h)) {
				result.addElement(h.clone());
			}
			return;
		}
		if (h.isDefined(k)) {
			search(from, to, h, k + 1, injective, firstOnly, result);
			return;
		}
		Generator gen = from.getTableau().getGenerators().getGenerator(k);
		QNode set;
		try {
			set = to.findClass(h.applyHom(gen.getExpression()));
		}
		catch (UndefinedHomException e) {
			// the generator refers to a later variable
			return;
		}
		if (set == null) {
			return;
		}
		for (int j = 0, jmax = to.varSize(); j < jmax; j++) {
			QNode y = to.getVarNode(j);
			if (y.getBind() == null || y.getBind().find() != set) {
				continue;
			}
			if (injective && h.isImage(y.getExp())) {
				continue;
			}
			h.set(k, y.getExp());
			search(from, to, h, k + 1, injective, firstOnly, result);
			h.set(k, null);
			if (firstOnly && result.size() > 0) {
				return;
			}
		}
	}

	private boolean isImage(Expression exp) {
		return _images.contains(exp);
	}

	/**
	 * Whether every condition of from holds in to under h.
	 */
	private static boolean holds(CanDB from, CanDB to, Hom h) {
		ConditionList conds = from.getTableau().getConditions();
		for (int i = 0, imax = conds.size(); i < imax; i++) {
			Expression cond = conds.getCondition(i);
			try {
				if (cond instanceof BinOpEqual) {
					BinOpEqual eq = (BinOpEqual) cond;
					if (!to.isEqual(h.applyHom(eq.getLeft()), h.applyHom(eq.getRight()))) {
						return false;
					}
				}
				else if (!to.hasCondition(h.applyHom(cond))) {
					return false;
				}
			}
			catch (UndefinedHomException e) {
				return false;
			}
		}
		return true;
	}

	public Object clone() {
		Hom h = new Hom(0);
		h._images = (Vector) _images.clone();
		return h;
	}

	/**
	 * For example {0->v3, 1->v3.a}; undefined indices are left out.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer("{");
		boolean first = true;
		for (int i = 0, imax = _images.size(); i < imax; i++) {
			Expression image = (Expression) _images.elementAt(i);
			if (image == null) {
				continue;
			}
			if (!first) {
				buf.append(", ");
			}
			buf.append(i).append("->").append(image);
			first = false;
		}
		buf.append("}");
		return buf.toString();
	}
}
