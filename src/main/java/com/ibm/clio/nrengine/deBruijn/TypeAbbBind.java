/*
 * Binds a Context name to the type it abbreviates, along with its schema type.
 */
package com.ibm.clio.nrengine.deBruijn;

import com.ibm.clio.nrengine.syntax.types.Type;

/**
 * A type abbreviation: the name stands for the type.
 */
public class TypeAbbBind extends Binding
{

	private Type _type;

	public TypeAbbBind(Type type, int schemaType)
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
		buf.append("Type ");
		appendSchemaType(buf);
		// Unlike a constraint binding, the type is printed on the header's line, after "= ".
		buf.append("= ");
		_type.toString(indent, buf, ctx);
	}
}
