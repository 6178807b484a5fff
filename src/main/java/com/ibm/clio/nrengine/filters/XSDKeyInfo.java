package com.ibm.clio.nrengine.filters;

import java.util.Vector;

/**
 * A key (or unique) constraint: the fields identify each element the selector reaches.
 */
public class XSDKeyInfo
	extends AbstractXSDConstraintInfo {

	public XSDKeyInfo(String name, String context, String selector, Vector fields) {
		super(name, context, selector, fields);
	}

	public void addField(String field) {
		_fields.add(field);
	}
}
