package com.ibm.clio.nrengine.deBruijn;

/**
 * A type name without a body: the name is the Context key, no type is kept.
 */
public class TypeVarBind extends Binding
{

	public TypeVarBind(int schemaType)
	{
		super(schemaType);
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object ctx)
	{
		buf.append("TypeName ");
		appendSchemaType(buf);
	}
}
