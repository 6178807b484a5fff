package com.ibm.clio.db;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.Label;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;

import java.util.Vector;

/**
 * Collects the names of the collections (set-valued fields) of a schema's root record.
 * Data is {schema name, Context}; the result is a Vector of String. Fields named "dummy..."
 * and type variables are looked through.
 */
public class TopLevelCollectionsVisitor extends VisitorImpl
{
	public TopLevelCollectionsVisitor()
	{
	}

	public Object visit(Node node, Object data)
	{
		return new Vector();
	}

	public Object visit(SetType setType, Object data)
	{
		// The root itself is a collection.
		Vector result = new Vector();
		result.addElement(((Object[])data)[0]);
		return result;
	}

	public Object visit(TypeVariable tv, Object data)
	{
		Context ctx = (Context)((Object[])data)[1];
		return typesVisitor.completelyExposeTypeVariable(tv, ctx).accept(this, data);
	}

	public Object visit(ComplexType cType, Object data)
	{
		Vector result = new Vector();
		AssociativeArray fields = cType.getFields();
		for (int i = 0; i < fields.size(); i++) {
			Type fieldType = (Type)fields.elementAt(i);
			if (fieldType instanceof TypeVariable)
				fieldType = typesVisitor.completelyExposeTypeVariable((TypeVariable)fieldType,
										(Context)((Object[])data)[1]);
			String label = ((Label)fields.keyAt(i)).getName();
			if (label.startsWith("dummy"))
				result.addAll((Vector)fieldType.accept(this, data));
			else if (fieldType instanceof SetType)
				result.addElement(label);
		}
		return result;
	}
}
