package com.ibm.clio.nrengine.filters;

import java.util.Vector;

/**
 * A foreign key (keyref) constraint: the fields of each element the selector reaches must match
 * the fields of the key named by refersTo.
 */
public class XSDForeignKeyInfo
	extends AbstractXSDConstraintInfo {

	protected String _refersTo;

	public XSDForeignKeyInfo(String name, String context, String selector, String refersTo, Vector fields) {
		super(name, context, selector, fields);
		_refersTo = refersTo;
	}

	/**
	 * @return the name of the referred key, a String
	 */
	public Object getRefersTo() {
		return _refersTo;
	}

	public void addField(String field) {
		_fields.add(field);
	}

	public String toString() {
		return new StringBuffer(super.toString()).append("->").append(_refersTo).toString();
	}
}
