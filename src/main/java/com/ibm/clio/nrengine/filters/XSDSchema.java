package com.ibm.clio.nrengine.filters;

import com.ibm.clio.nrengine.EngineCallBackInterface;
import com.ibm.clio.nrengine.EngineException;
import com.ibm.clio.nrengine.util.Pair;

import java.util.List;

public interface XSDSchema {

	/**
	 * Returns the list of elements that can be used as root elements
	 * 
	 * @return the list of elements that can be used as root elements
	 */
	public abstract List /*<ElemRef>*/ getRootElements();

	/**
	 * Loads a selected root element from the schema.
	 * 
	 * @param rootElementName
	 * @param desiredName
	 * @param isSourceOrTarget
	 * @param ignoreConstraints
	 * @param callBack
	 * @return the loaded root element
	 * @throws EngineException
	 */
	public Pair loadSchemaRoot(String rootElementName, String desiredName, int isSourceOrTarget, boolean ignoreConstraints, EngineCallBackInterface callBack)
			throws EngineException;
	
	/**
	 * Constraint lookups by name or by field XPath go through this manager.
	 */
	public XSDConstraintManager	getConstraintManager();

}
