/*
 * A type name declared with no type attached, printed as "Type <name>;".
 */
package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * A type name declared without a body.
 */
public class TypeNameDeclaration extends Declaration {

	public TypeNameDeclaration(String name) {
		super(name);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// The output has no "=", unlike TypeDeclaration, because no type follows the name.
		buf.append("Type ");
		super.toString(0, buf, data);
		buf.append(";");
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		return super.clone();
	}
}
