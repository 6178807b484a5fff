package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;

/**
 * Collects the internal paths below a type, mapped to their types.
 * Data: [0] result, [1] path, [2] maximum depth (0 = none), [3] depth, [4] context, [5] recursion
 * log, [6] maximum recursive depth.
 * The node the visit starts at has depth 1 and is not collected itself. A field adds "/label", a
 * choice "/#/label" and a set "/*", one level each; with a maximum depth of 2 only the direct
 * children are collected. A type variable is collected exposed; once it has been exposed the
 * maximum recursive depth of times on the way down, it is collected as it is and not entered.
 */
public class collectXPathsVisitor extends VisitorImpl
{
	public collectXPathsVisitor()
	{
	}
	
	public Object visit(Node node, Object data)
	{
		throw new RuntimeException(new StringBuffer("collectXPathsVisitor::visit(Node, ...): Undefined method for node ").append(node.getClass().getName()).toString());
	}
	
	public Object visit(RecordType recType, Object data)
	{
		Object[] args = (Object[]) data;
		AssociativeArray fields = recType.getFields();
		for (int i = 0; i < fields.size(); i++)
		{
			String fieldName = ((AtomicLabel) fields.keyAt(i)).getName();
			collect(new StringBuffer((String) args[1]).append("/").append(fieldName).toString(), (Type) fields.elementAt(i), args);
		}
		return args[0];
	}
	
	public Object visit(UnionType unionType, Object data)
	{
		Object[] args = (Object[]) data;
		AssociativeArray fields = unionType.getFields();
		for (int i = 0; i < fields.size(); i++)
		{
			String fieldName = ((AtomicLabel) fields.keyAt(i)).getName();
			collect(new StringBuffer((String) args[1]).append("/#/").append(fieldName).toString(), (Type) fields.elementAt(i), args);
		}
		return args[0];
	}
	
	public Object visit(SetType setType, Object data)
	{
		Object[] args = (Object[]) data;
		collect(new StringBuffer((String) args[1]).append("/*").toString(), setType.getCollectionType(), args);
		return args[0];
	}
	
	/**
	 * The start node itself may be of a named type.
	 */
	public Object visit(TypeVariable typeVar, Object data)
	{
		Object[] args = (Object[]) data;
		Type t = typesVisitor.completelyExposeTypeVariableWithCycleDetection(typeVar, (Context) args[4], (AssociativeArray) args[5], ((Integer) args[6]).intValue());
		if (t instanceof TypeVariable)
			return args[0];
		return t.accept(this, data);
	}
	
	public Object visit(AtomicType atomType, Object data)
	{
		return ((Object[]) data)[0];
	}
	
	public Object visit(FreshType freshType, Object data)
	{
		return ((Object[]) data)[0];
	}
	
	/**
	 * Adds the child at path, of type t, and goes below it while the maximum depth allows. Every
	 * child gets its own copy of the recursion log, so a recursion followed below one child does
	 * not cut off its siblings.
	 */
	private void collect(String path, Type t, Object[] args)
	{
		AssociativeArray recLog = (AssociativeArray) ((AssociativeArray) args[5]).clone();
		if (t instanceof TypeVariable)
			t = typesVisitor.completelyExposeTypeVariableWithCycleDetection((TypeVariable) t, (Context) args[4], recLog, ((Integer) args[6]).intValue());
		
		((AssociativeArray) args[0]).forceAddElement(path, t);
		
		int maxDepth = ((Integer) args[2]).intValue();
		int depth = ((Integer) args[3]).intValue();
		if ((t instanceof TypeVariable) || (maxDepth != 0 && depth + 1 >= maxDepth))
			return;
		
		Object[] arg = new Object[args.length];
		arg[0] = args[0];
		arg[1] = path;
		arg[2] = args[2];
		arg[3] = new Integer(depth + 1);
		arg[4] = args[4];
		arg[5] = recLog;
		arg[6] = args[6];
		t.accept(this, arg);
	}
}

// EOF
