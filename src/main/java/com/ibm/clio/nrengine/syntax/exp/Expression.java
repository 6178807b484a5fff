package com.ibm.clio.nrengine.syntax.exp;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.types.Type;

/**
 * Base of all expressions. The type is a field, not a child; a clone shares it.
 */
abstract public class Expression extends Node {

	protected Type _type;

	public Type getType() {
		return _type;
	}

	public void setType(Type t) {
		_type = t;
	}
}
