package com.ibm.clio.nrengine.deBruijn;

import com.ibm.clio.nrengine.syntax.types.SchemaTypeConstants;

/**
 * What a name of the Context stands for. The schema type is 0 (global, VCs), 1 (source) or
 * 2 (target).
 */
abstract public class Binding
{

	protected int _schemaType;

	public Binding(int schemaType)
	{
		_schemaType = schemaType;
	}

	public int getSchemaType()
	{
		return _schemaType;
	}

	/**
	 * ctx is the Context the binding belongs to.
	 */
	public abstract void toString(int indent, StringBuffer buf, Object ctx);

	protected void appendSchemaType(StringBuffer buf)
	{
		// For example "(Source) ".
		buf.append("(").append(SchemaTypeConstants.NAMES[_schemaType]).append(") ");
	}
}
