package com.ibm.clio.nrengine.syntax.meta;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;

/**
 * A named constraint of a schema; the constraint is child 0. The schema type is 0 (global),
 * 1 (source) or 2 (target).
 */
public class ConstraintDeclaration extends Declaration {

	private int _schemaType;

	public ConstraintDeclaration(String name, AtomicConstraint c, int schemaType) {
		super(name);
		addChild(c);
		_schemaType = schemaType;
	}

	public AtomicConstraint getConstraint() {
		return (AtomicConstraint) getChild(0);
	}

	public int getSchemaType() {
		return _schemaType;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer();
		toString(0, buf, null);
		return buf.toString();
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		// Output looks like "Constraint <name> : <constraint>;".
		buf.append("Constraint ");
		super.toString(0, buf, data);
		buf.append(" : ");
		getConstraint().toString(0, buf, data);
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
