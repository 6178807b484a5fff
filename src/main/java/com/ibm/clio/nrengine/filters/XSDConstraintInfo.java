package com.ibm.clio.nrengine.filters;

import java.util.Collection;

/**
 * An identity constraint of an XML schema (key, unique or keyref): its name, the context path of
 * the element it is declared in, the selector relative to that context, and the fields relative to
 * the selector.
 */
public interface XSDConstraintInfo {

	public String getName();

	public String getContext();

	public String getSelector();

	public String getSelectorXPath();

	public Collection getFields();

	public int getFieldNumber();

	public Collection getFieldsXPath();

	public void addField(String field);
}
