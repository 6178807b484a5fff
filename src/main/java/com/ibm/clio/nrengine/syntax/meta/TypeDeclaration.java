/*
 * A type abbreviation that binds a name to a type kept as child 0. It prints as "Type <name> =
 * <type>;".
 */
package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.Type;

/**
 * A type abbreviation: a name for a type, which is child 0.
 */
public class TypeDeclaration extends Declaration {

	public TypeDeclaration(String name, Type t) {
		super(name);
		addChild(t);
	}

	public Type getType() {
		return (Type) getChild(0);
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// Output looks like "Type <name> = <type>;".
		buf.append("Type ");
		// Declaration writes just the name, so the keyword must be appended first and the body
		// after it.
		super.toString(0, buf, data);
		buf.append(" = ");
		// The type is always printed with indent 2, whatever indent this declaration receives.
		getType().toString(2, buf, data);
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
