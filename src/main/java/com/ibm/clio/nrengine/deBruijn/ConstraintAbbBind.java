/*
 * Binds a Context name to an atomic constraint of the given schema type, and prints it as a
 * "Constraint" header followed by the constraint.
 */
package com.ibm.clio.nrengine.deBruijn;

import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;

/**
 * A named constraint of a schema.
 */
public class ConstraintAbbBind extends Binding
{

	private AtomicConstraint _constraint;

	public ConstraintAbbBind(AtomicConstraint constraint, int schemaType)
	{
		super(schemaType);
		_constraint = constraint;
	}

	public AtomicConstraint getAtomicConstraint()
	{
		return _constraint;
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object ctx)
	{
		buf.append("Constraint ");
		appendSchemaType(buf);
		// The constraint body starts on its own line below the header.
		buf.append("\n");
		_constraint.toString(indent, buf, ctx);
	}
}
