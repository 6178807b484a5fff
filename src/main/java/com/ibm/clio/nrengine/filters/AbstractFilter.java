/*
 * Declares one requirement on every filter: it exposes its loaded schema.
 */
package com.ibm.clio.nrengine.filters;

abstract class AbstractFilter {
	public abstract XSDSchemaImpl	getSchema();
}
