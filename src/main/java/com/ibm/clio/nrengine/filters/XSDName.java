/*
 * Holds a qualified name as prefix and local part, resolving the prefix to a namespace URI only
 * through a given schema.
 */
package com.ibm.clio.nrengine.filters;

import org.w3c.dom.Node;

class XSDName {
	String namespace;
	String name;
	
	XSDName(String namespacePrefix, String name){
		this.namespace = namespacePrefix;
		this.name = name;
	}
	
	public static XSDName createFrom(Node element, String attrName){
		String readName = DOMUtil.getAttributeValue( attrName, element );
		if( readName == null ){
			return null;
		}
		return createFrom(readName);
	}
	
	public static XSDName createFrom(String qname){
		// Splits at the first colon: "xs:string" gives "xs" and "string", "a:b:c" gives "a" and
		// "b:c", and no colon gives an empty prefix.
		int pos = qname.indexOf(":");
		if( pos < 0){
			return new XSDName("", qname);
		}
		return new XSDName( qname.substring( 0, pos ), qname.substring(pos+1) );
	}
	
	public String getNSPrefix(){
		return this.namespace;
	}
	
	public String getName(){
		return this.name;
	}
	
	/**
	 * Returns the URI for the name
	 * @param schema 
	 * @return the URI for the name
	 */
	public String getNSURI(XSDSchemaImpl schema){
		return schema.getURIFor(this);
	}
	
	/**
	 * Returns a textual representation of the XSDName
	 */
	public String toString(){
		if( getNSPrefix()==null || getNSPrefix().length() == 0 ){
			return getName();
		} else {
			return new StringBuffer(getNSPrefix()).append(":").append(getName()).toString();
		}
	}
	
	String getFullName(XSDSchemaImpl schema){
		// A null URI is written as "null", giving for example "null:string".
		return new StringBuffer(String.valueOf(getNSURI(schema))).append(":").append( getName() ).toString();
	}
	
	public boolean equals(Object o){
		// Always throws, so equality must go through the schema's comparison.
		throw(new RuntimeException("Use XSDSchema.compare() instead!"));
	}
}
