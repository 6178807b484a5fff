/*
 * Holds a named schema constraint as a context path, a selector and an ordered list of field
 * paths, and joins them with "/" into full XPaths; subclasses decide how addField grows the list.
 */
package com.ibm.clio.nrengine.filters;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

abstract class AbstractXSDConstraintInfo
	implements XSDConstraintInfo {
	
	public String _name;
	public String _context;
	public String _selector;
	public Vector _fields;
	
	protected AbstractXSDConstraintInfo(String name, String context, String selector) {
		this(name, context, selector, new Vector());
	}

	protected AbstractXSDConstraintInfo(String name, String context, String selector, Collection fields) {
		_name = name;
		_context = context;
		_selector = selector;
		// Copies the given fields, so later changes to the caller's collection do not reach this
		// constraint.
		_fields = new Vector(fields);
	}
	
	public String getName() {
		return _name;
	}

	public String getContext() {
		return _context;
	}

	public String getSelector() {
		return _selector;
	}
	
	public String getSelectorXPath() {
		// With context "/a" and selector "b" this gives "/a/b"; a null context is written as
		// "null".
		return new String(new StringBuffer(String.valueOf(getContext())).append("/").append(getSelector()));
	}

	public Collection getFields() {
		return _fields;
	}
	
	public int getFieldNumber() {
		return _fields.size();
	}
	
	
	public Collection getFieldsXPath() {
		Vector xpaths = new Vector(getFieldNumber());
		for (Iterator f = getFields().iterator(); f.hasNext(); ) {
			String field = (String)f.next();
			// Field "@id" under that selector gives "/a/b/@id", one entry per field in list order.
			xpaths.add(new String(new StringBuffer(String.valueOf(getSelectorXPath())).append("/").append(field)));
		}
		return xpaths;
	}
	
	public abstract void	addField(String field);
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer(getName());
		sb.append(getFieldsXPath());
		return sb.toString();
	}
}
