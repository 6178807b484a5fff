package com.ibm.clio.nrengine.deBruijn;

import com.ibm.clio.nrengine.syntax.types.Type;

/**
 * A variable of the given type: a schema root, or a variable bound while typing.
 */
public class VarBind extends Binding
{

	private Type _type;

	public VarBind(Type type, int schemaType)
	{
		super(schemaType);
		_type = type;
	}

	public Type getType()
	{
		return _type;
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object ctx)
	{
		buf.append("Var ");
		appendSchemaType(buf);
		_type.toString(indent, buf, ctx);
	}
}
