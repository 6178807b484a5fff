package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.util.HashList;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class XSDConstraintManager {
	private HashMap reverseNameIndex; ///< Maps every constraint name to its constraint
	private HashList reversePathIndex; ///< Maps every field XPath to the constraints using it
	Vector knownConstraints;
	
	public XSDConstraintManager(){
		knownConstraints = new Vector();
		reverseNameIndex = new HashMap();
		reversePathIndex = new HashList();
	}
	
	/**
	 * Adds a key found. It is used for internal purposes to have a fast lookup
	 * of the key informations
	 * 
	 * @param constraint
	 */
	protected void registerConstraint(XSDConstraintInfo constraint) {
		// A constraint registered again under the same name replaces the earlier one in the name
		// index, but both stay in knownConstraints.
		knownConstraints.add(constraint);
		reverseNameIndex.put(constraint.getName(), constraint);
		// Field XPaths are indexed once here, so fields added to a constraint after registration
		// are not found by isPartOfKey or isPartOfFK.
		for (Iterator f = constraint.getFieldsXPath().iterator(); f
		.hasNext();) {
			String xpath = (String) f.next();
			reversePathIndex.put(xpath, constraint);
		}
	}
	
	public Collection/*<XSDConstraintInfo>*/	getConstraints(){
		// Returns the live Vector, not a copy.
		return knownConstraints;
	}
	
	/**
	 * Returns the Key Information object associated with the key name
	 * 
	 * @param name
	 * @return the Key Info associated to name
	 */
	public XSDConstraintInfo getConstraintByName(String name) {
		return (XSDConstraintInfo) reverseNameIndex.get(name);
	}
	
	
	public static XSDConstraintInfo findConstraintByName(final String name, final Collection/*<XSDConstraintInfo>*/ list){
		for(Iterator f = list.iterator(); f.hasNext(); ){
			XSDConstraintInfo constraint = (XSDConstraintInfo) f.next();
			// name must not be null. The first constraint with that name is returned.
			if( name.equals(constraint.getName())){
				return constraint;
			}
		}
		return null;
	}
	
	/**
	 * Returns the Key Information associated with the XPath xPath. If there is
	 * none, NULL is returned
	 * 
	 * @param xPath
	 * @return the Key Information associated with the XPath xPath
	 */
	public Collection/*<XSDKeyInfo>*/ isPartOfKey(String xPath) {
		Vector pathList = reversePathIndex.getList(xPath);
		Vector returnList = null;
		for (Iterator f = pathList.iterator(); f.hasNext();) {
			XSDConstraintInfo constraint = (XSDConstraintInfo) f.next();
			if (isKeyInfo(constraint)) {
				if (returnList == null)
					returnList = new Vector(pathList.size());
				returnList.add(constraint);
			}
		}
		return returnList;

	}
	
	/**
	 * Returns the Foreign Key Information associated with the XPath xPath. If there is
	 * none, NULL is returned
	 * 
	 * @param xPath
	 * @return the Foreign Key Information associated with the XPath xPath
	 */
	public Collection/*<XSDForeignKeyInfo>*/ isPartOfFK(String xPath) {
		Vector pathList = reversePathIndex.getList(xPath);
		Vector returnList = null;
		for (Iterator f = pathList.iterator(); f.hasNext();) {
			XSDConstraintInfo constraint = (XSDConstraintInfo) f.next();
			if (isForeignKeyInfo(constraint)) {
				if (returnList == null)
					returnList = new Vector(pathList.size());
				returnList.add(constraint);
			}
		}
		return returnList;

	}

	/**
	 * Returns the Key that the FK refers to
	 * 
	 * @param fkInfo
	 * @return the Key that the FK refers to
	 */
	public XSDConstraintInfo getReferredKey(XSDConstraintInfo fkInfo) {
		// fkInfo must be an XSDForeignKeyInfo whose target is a String, or the casts throw.
		XSDForeignKeyInfo fk = (XSDForeignKeyInfo) fkInfo;
		String keyName = (String) fk.getRefersTo();
		// Gives null when no constraint is registered under the referred name.
		return getConstraintByName(keyName);
	}

	public boolean isKeyInfo(XSDConstraintInfo constraint) {
		return (constraint instanceof XSDKeyInfo);
	}

	public boolean isForeignKeyInfo(XSDConstraintInfo constraint) {
		return (constraint instanceof XSDForeignKeyInfo);
	}

}
