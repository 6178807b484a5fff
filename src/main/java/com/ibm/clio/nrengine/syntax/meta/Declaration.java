/*
 * The base of named statements. Its toString writes only the name, and each subclass puts its
 * keyword before it and its body after it.
 */
package com.ibm.clio.nrengine.syntax.meta;

/**
 * A statement that declares a name.
 */
abstract public class Declaration extends Statement {

	protected String _name;

	public Declaration(String name) {
		_name = name;
	}

	public String getName() {
		return _name;
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		buf.append(_name);
	}
}
