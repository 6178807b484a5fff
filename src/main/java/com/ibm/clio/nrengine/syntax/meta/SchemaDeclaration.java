/*
 * Declares a named schema whose type is stored as the declaration's first child node. The integer
 * schema type selects the printed prefix from SchemaTypeConstants.NAMES. The output is that
 * prefix, " Schema ", the inherited declaration text, " : ", the type printed at indent 2, then
 * ";".
 */
package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.types.SchemaTypeConstants;
import com.ibm.clio.nrengine.syntax.types.Type;

public class SchemaDeclaration extends Declaration {

	private int _schemaType;

	public SchemaDeclaration(String name, Type t, int schemaType) {
		super(name);
		addChild(t);
		_schemaType = schemaType;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// _schemaType must be a valid index into NAMES, or this line throws an
		// ArrayIndexOutOfBoundsException.
		buf.append(new StringBuffer(String.valueOf(SchemaTypeConstants.NAMES[_schemaType])).append(" Schema ").toString());
		super.toString(0, buf, data);
		buf.append(" : ");
		getType().toString(2, buf, data);
		buf.append(";");
	}

	public Type getType() {
		// Relies on the constructor having added the type as child 0.
		return (Type) getChild(0);
	}

	public int getSchemaType() {
		return _schemaType;
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public Object clone() {
		SchemaDeclaration node = (SchemaDeclaration) super.clone();
		node._schemaType = _schemaType;
		return node;
	}
}
