package com.ibm.clio.nrengine.main;

import java.util.Vector;

/**
 * The user-defined functions: names and bodies, in the order they were inserted.
 */
public class FunContainer implements Cloneable {

	private Vector _names;
	private Vector _bodies;

	public FunContainer() {
		_names = new Vector();
		_bodies = new Vector();
	}

	/**
	 * Returns false, and changes nothing, when the name is already present.
	 */
	public boolean insert(String name, String body) {
		if (_names.indexOf(name) != -1)
			return false;
		_names.addElement(name);
		_bodies.addElement(body);
		return true;
	}

	/**
	 * The body of the named function, or null.
	 */
	public String getFun(String name) {
		int pos = _names.indexOf(name);
		if (pos == -1)
			return null;
		return (String) _bodies.elementAt(pos);
	}

	/**
	 * The copy has its own lists, so inserting into it leaves this container unchanged.
	 */
	@Override
	public Object clone() {
		FunContainer fc;
		try {
			fc = (FunContainer) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new InternalError(e.toString());
		}
		fc._names = (Vector) _names.clone();
		fc._bodies = (Vector) _bodies.clone();
		return fc;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf);
		return buf.toString();
	}

	public void toString(int indent, StringBuffer buf) {
		// One function per line, for example "f = $1 + 1".
		for (int i = 0, imax = _names.size(); i < imax; i++) {
			for (int k = 0; k < indent; k++)
				buf.append("    ");
			buf.append(_names.elementAt(i)).append(" = ").append(_bodies.elementAt(i)).append("\n");
		}
	}
}
