/*
 * Holds an ordered naming context: each entry pairs a name with a binding, kept in two parallel
 * vectors so index i of each describes the same entry, and entries are addressed by that index.
 * Entries are added at the end through addBinding or append, which reject a name already bound by
 * the same kind of binding in the same schema, and are found per kind by the four lookup methods.
 * collectSchemaRoots and collectConstraints filter the entries by schema kind to produce variable
 * types and compiled constraints.
 */
package com.ibm.clio.nrengine.deBruijn;

import com.ibm.clio.nrengine.chase.NoPCException;
import com.ibm.clio.nrengine.pcutil.CompiledEPCD;
import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.DuplicateException;
import com.ibm.clio.nrengine.util.Pair;
import com.ibm.clio.nrengine.util.Visitors;

import java.util.Vector;

public class Context
	 extends Object
	 implements Cloneable  //<String, Binding>
{
	
	
	/**
	 * Names by position; always the same length as _values, since every add and removal touches
	 * both. A name may appear more than once when the bindings differ in kind or schema type.
	 */
	private Vector _keys;
	private Vector _values;
	
	public Context()
	{
		_keys = new Vector();
		_values = new Vector();
	}
	
	/**
	 * Copies both vectors so the clone can gain or lose entries without affecting this context;
	 * Vector.clone is shallow, so the Binding objects themselves stay shared between the two.
	 */
	public Object clone()
	{
		Context ctx = null;
		try {
			ctx = (Context)super.clone();
		}
		catch (Exception e)
		{
			// Context implements Cloneable, so super.clone() is not expected to fail; any failure
			// becomes an unchecked exception.
			throw new RuntimeException("Context cloning failed");
		}
		ctx._keys = (Vector)_keys.clone();
		ctx._values = (Vector)_values.clone();
		return ctx;
	}
	
	/**
	 * Renames the entry at pos, refusing a name already held by a binding of the same class and
	 * schema type; the binding stays where it is.
	 */
	public void setName(String newName, int pos)
	{
		// Check to see if the name is in use
		Binding b = (Binding)_values.elementAt(pos);
		int candInt = -1;
		if ((b instanceof VarBind) )
			candInt = lookupVarBind(newName, b.getSchemaType());
		else if ( (b instanceof TypeVarBind) )
			candInt = lookupTypeVarBind(newName, b.getSchemaType());
		else if ( (b instanceof TypeAbbBind) )
			candInt = lookupTypeAbbBind(newName, b.getSchemaType());
		else if ( (b instanceof ConstraintAbbBind) )
			candInt = lookupConstraintAbbBind(newName, b.getSchemaType());
		else
			throw new RuntimeException("Unsupported Binding");
			
		if (candInt != -1)	
			throw new RuntimeException("Name conflict: Name " + newName + " is already in use");
		
		// Set a new name
		_keys.setElementAt(newName, pos);	
	}
	/**
	 * Appends every entry of ctx after this context's entries, in ctx's order. shiftNum is taken
	 * once before the loop, so every appended entry gets the same shift: with 3 entries here and 2
	 * in ctx, both are shifted by 3 even though the second lands at index 4. Type variable
	 * bindings carry nothing to shift.
	 */
	public void append(Context ctx) {
		// shift all global expressions by the size of the current context
		int shiftNum = this.size();
		Object[] arg = new Object[3];
		arg[0] = new Integer(shiftNum);
		arg[1] = new Integer(0);
		arg[2] = Boolean.FALSE;
		
		int n = ctx.size();
		for (int i = 0; i < n; i++) {
			String var = (String)ctx._keys.elementAt(i);
			Binding bind = (Binding)ctx._values.elementAt(i);
			if (bind instanceof ConstraintAbbBind) {
				AtomicConstraint ac = ((ConstraintAbbBind)bind).getAtomicConstraint();
	   			ac.accept(Visitors.ShiftGlobalVisitorNoCloneVar, arg);
			}
			else if (bind instanceof TypeAbbBind) {
				Type t = ((TypeAbbBind)bind).getType();
				t.accept(Visitors.ShiftGlobalVisitorNoCloneVar, arg);
			}
			else if (bind instanceof VarBind) {
				Type t = ((VarBind)bind).getType();
				t.accept(Visitors.ShiftGlobalVisitorNoCloneVar, arg);
			}
			else if (bind instanceof TypeVarBind) {
				// Nothing to do
			}
			else throw new RuntimeException("UNKNOWN BINDING IN CTX");
			// addBinding may throw on a name clash partway through, leaving the earlier entries of
			// ctx already shifted and appended.
			this.addBinding(var, bind);
		}
	}   
	
	/**
	 * Appends name and bind at the end. A clash is a name already bound by a binding of the same
	 * class and the same schema type; the same name under another kind or schema is accepted, e.g.
	 * adding "x" as a VarBind of schema 1 succeeds when "x" is only a TypeAbbBind of schema 1.
	 */
	public void addBinding(String name, Binding bind) {
		// Check to see if the name is in use
		int pos = -1;
		// Only the four binding classes are accepted; any other Binding subclass throws before
		// anything is added.
		if ((bind instanceof VarBind) )
			pos = lookupVarBind(name, bind.getSchemaType());
		else if ( bind instanceof TypeAbbBind )
			pos = lookupTypeAbbBind(name, bind.getSchemaType());
		else if ( bind instanceof TypeVarBind )
			pos = lookupTypeVarBind(name, bind.getSchemaType());
		else if ( (bind instanceof ConstraintAbbBind) )
			pos = lookupConstraintAbbBind(name, bind.getSchemaType());
		else
			throw new RuntimeException("Unsupported Kind of Binding");

		// Add a new Binding
		if (pos != -1) {
			// Names of recursive types are allowed to repeat
			if (!name.endsWith("_ClioRecursiveType_"))
				throw new RuntimeException("Binding " + name + "(" + bind.getClass().getName() + ")" 
						+ " of schema " + bind.getSchemaType()
						+ " already exists in the Context"+"\n" + this.toString());
		}

		// Both vectors grow together, keeping each entry's name and binding at the same index.
		_keys.addElement(name);
		_values.addElement(bind);
	}
	
	public String getName(int i)
		{ return (String)_keys.elementAt(i); }
		
	public Binding getBinding(int i)
		{ return (Binding)_values.elementAt(i); }
		
	public int getSchemaType(int i)
		{ return ((Binding)_values.elementAt(i)).getSchemaType(); }
		
	/**
	 * Returns the index of the first entry named name that is a VarBind with the given schema
	 * type, or -1. indexOf walks matching names left to right, and a match of the wrong kind or
	 * schema resumes the search just after it; with keys [x, y, x] and the first x a TypeVarBind,
	 * index 0 is skipped and 2 is returned if that entry matches.
	 */
	public int lookupVarBind(String name, int schemaType)
	{
		int retVal = _keys.indexOf(name);
		
		while (retVal != -1) {
			Binding b = (Binding)_values.elementAt(retVal);
			if (( b.getSchemaType() == schemaType))
				if (  b instanceof VarBind )
					return retVal;
			// A rejected match at the last index ends the search with -1 directly.
			if (retVal == _keys.size()-1)
				return -1;
			retVal = _keys.indexOf(name, retVal+1);
		}
		
		return retVal;
	}

	/**
	 * Same search as lookupVarBind, accepting only TypeAbbBind entries.
	 */
	public int lookupTypeAbbBind(String name, int schemaKind)
	{
		int retVal = _keys.indexOf(name);
		
		while (retVal != -1) {
			Binding b = (Binding)_values.elementAt(retVal);
			if (( b.getSchemaType() == schemaKind))
				if (  b instanceof TypeAbbBind )
					return retVal;
			if (retVal == _keys.size()-1)
				return -1;
			retVal = _keys.indexOf(name, retVal+1);
		}
		
		return retVal;
	}
	
	/**
	 * Same search as lookupVarBind, accepting only TypeVarBind entries.
	 */
	public int lookupTypeVarBind(String name, int schemaKind)
	{
		int retVal = _keys.indexOf(name);
		
		while (retVal != -1) {
			Binding b = (Binding)_values.elementAt(retVal);
			if (( b.getSchemaType() == schemaKind))
				if (  b instanceof TypeVarBind )
					return retVal;
			if (retVal == _keys.size()-1)
				return -1;
			retVal = _keys.indexOf(name, retVal+1);
		}
		
		return retVal;
	}	

	/**
	 * Same search as lookupVarBind, accepting only ConstraintAbbBind entries.
	 */
	public int lookupConstraintAbbBind(String name, int schemaKind)
	{
		int retVal = _keys.indexOf(name);
		
		while (retVal != -1) {
			Binding b = (Binding)_values.elementAt(retVal);
			if (( b.getSchemaType() == schemaKind))
				if (  b instanceof ConstraintAbbBind )
					return retVal;
			if (retVal == _keys.size()-1)
				return -1;
			retVal = _keys.indexOf(name, retVal+1);
		}
		
		return retVal;
	}
	
	public int size()
		{ return _keys.size(); }
		
	/**
	 * Returns a map from variable name to type for each VarBind at startPoint or later whose
	 * schema type is selected. A schemaKind of 0 takes every VarBind, 1 or 2 takes only that
	 * schema, and any other value takes none; schemaKind 2 with startPoint 3 skips entries 0 to 2
	 * and all schema-1 variables.
	 */
	public AssociativeArray collectSchemaRoots(int schemaKind, int startPoint) 
	// collect the (global variable, type) pairs from the context
	{
		try {
			AssociativeArray result = new AssociativeArray();
			int n = size();
			for (int i=startPoint; i < n; i++)
			{
				String var = (String)_keys.elementAt(i);
				Binding bind = (Binding)_values.elementAt(i);
				if (bind instanceof VarBind)
				{
	
					VarBind varBind = (VarBind)bind;
	
					// schema kind 1 or 2 selects that schema, 0 selects all
					boolean getIt = ((schemaKind == 1 ||
									  schemaKind == 2) &&
									  varBind.getSchemaType() == schemaKind);
					getIt = getIt || schemaKind == 0;
					if (getIt)
					{
						varBind = (VarBind)bind;
						Type ty = varBind.getType();
						result.addElement(var, ty);
					}
				}
			}
		
			return result;
		} catch (DuplicateException DE) {
			throw new RuntimeException("\nContext:collectSchemaRoots - Two schema roots with the same name\n");
		}
	}
	
	/**
	 * Compiles each selected ConstraintAbbBind into a CompiledEPCD against this whole context,
	 * passing maxRecDepth through, and returns (name, compiled constraint) pairs in context order.
	 * Selection follows the same 0/1/2 rule as collectSchemaRoots, but the scan always starts at
	 * entry 0.
	 */
	public Vector collectConstraints(int schemaKind, int maxRecDepth)
	// collect the atomic constraints from the context
	{
		Vector result = new Vector();
		
		int n = size();
		for (int i=0; i < n; i++)
		{
			String var = (String)_keys.elementAt(i);
			Binding bind = (Binding)_values.elementAt(i);
			if (bind instanceof ConstraintAbbBind)
			{
				ConstraintAbbBind constrBind = (ConstraintAbbBind)bind;

				// schema kind 1 or 2 selects that schema, 0 selects all
				boolean getIt = ((schemaKind == 1 ||
				  				  schemaKind == 2) && 
				  				  constrBind.getSchemaType() == schemaKind);
				getIt = getIt || schemaKind == 0;
				if (getIt)
				{
					constrBind = (ConstraintAbbBind)bind;
					AtomicConstraint atc = constrBind.getAtomicConstraint();
					
					try {
						CompiledEPCD epcd = new CompiledEPCD(atc, this, maxRecDepth);
						result.addElement(new Pair(var, epcd));
						
					} catch (NoPCException e) {
						throw new RuntimeException("Not an EPCD: \n"+atc+"\n");
					}
				}
			}
		}
		
		return result;
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		toString(buf);
		return buf.toString();
	}

	/**
	 * Writes one line per entry as "index. name : binding", passing this context so the binding
	 * can render itself against it; an empty context writes a single marker with no newline.
	 */
	public void toString(StringBuffer buf)
	{
		int imax = size();
		if (imax == 0)
		{
			buf.append("<EMPTY CONTEXT>");
			return;
		}
		
		for(int i = 0; i < imax; i++)
		{
			String key = (String)_keys.elementAt(i);
			Binding bind = (Binding)_values.elementAt(i);
			
			buf.append(i + ". " + key + " : ");
			bind.toString(1, buf, this);
			buf.append("\n");
		}
	}

	/**
	 * Removes the entry from both vectors; every later entry moves down one index, so indices
	 * taken before the call no longer point at the same entries.
	 */
	public void removeBind(int bindIndx)

	{
		_keys.remove(bindIndx);
		_values.remove(bindIndx);
	}
}
