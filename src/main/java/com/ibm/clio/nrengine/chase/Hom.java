package com.ibm.clio.nrengine.chase;

import com.ibm.clio.nrengine.syntax.exp.Expression;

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

	public Expression applyHom(Expression exp) throws UndefinedHomException {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Vector findLinearHoms(CanDB from, CanDB to) {
		throw new UnsupportedOperationException("not written yet");
	}

	public static Vector findFirstInjectiveHom(Hom seed, int start, CanDB from, CanDB to) {
		throw new UnsupportedOperationException("not written yet");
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
