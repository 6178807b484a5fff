package com.ibm.clio.nrengine.main;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.exp.VC;
import com.ibm.clio.nrengine.syntax.meta.VCDeclaration;

import java.util.Vector;

/**
 * The VC declarations of an engine, in the order they were inserted. Names are unique: the
 * callers check with getVC before they insert.
 */
public class VCContainer {

	private Vector _decls;

	public VCContainer() {
		_decls = new Vector();
	}

	public void insert(VCDeclaration vcDecl) {
		_decls.addElement(vcDecl);
	}

	public VCDeclaration elementAt(int i) {
		return (VCDeclaration) _decls.elementAt(i);
	}

	public int size() {
		return _decls.size();
	}

	/**
	 * The VC with the given name, or null.
	 */
	public VC getVC(String name) {
		int pos = indexOf(name);
		if (pos == -1)
			return null;
		return elementAt(pos).getVC();
	}

	/**
	 * Removes the declaration with the same name as vcDecl; callers pass a new declaration, so
	 * identity would never match.
	 */
	public void remove(VCDeclaration vcDecl) {
		int pos = indexOf(vcDecl.getName());
		if (pos != -1)
			_decls.removeElementAt(pos);
	}

	private int indexOf(String name) {
		for (int i = 0, imax = _decls.size(); i < imax; i++) {
			if (elementAt(i).getName().equals(name))
				return i;
		}
		return -1;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	public void toString(int indent, StringBuffer buf, Context ctx) {
		// One declaration per line, schema variables printed by name when ctx is given.
		for (int i = 0, imax = _decls.size(); i < imax; i++) {
			elementAt(i).toString(indent, buf, ctx);
			buf.append("\n");
		}
	}
}
