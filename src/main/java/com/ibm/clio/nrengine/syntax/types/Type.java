/*
 * Abstract base for type nodes, holding a name and optional supertype information. That
 * information is the parent name, the resolved parent, and the subtyping method (1 for extension,
 * 2 for restriction). The constructor checks the method only when a parent name is given. equals
 * compares all four fields and recurses through the parent chain. dumpSuperTypeInfo prints the
 * "Extension of" or "Restriction of" prefix, and accept throws unless a subclass overrides it.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.Visitor;

/**
 * Types
 */
abstract public class Type extends Node {

	protected String _parentTypeName;

	protected Type _parentType;

	// 1: extension, 2: restriction
	protected int _subTypingMethod;

	protected String _name;

	@Override
	public Object clone() {
		Type newT = (Type) super.clone();
		newT._parentTypeName = _parentTypeName;
		// The parent reference is shared with the copy, not cloned.
		newT._parentType = _parentType;
		newT._subTypingMethod = _subTypingMethod;
		newT._name = _name;
		return newT;
	}

	public Type(String name, String parentName, Type parentType, int method) {
		// A null name becomes "", although setName can still store null later, which equals
		// handles.
		_name = name == null ? "" : name;
		if (parentName == null) {
			// Without a parent name, any given parentType is dropped and the method stays 0.
			_parentTypeName = null;
			_parentType = null;
		} else { // sub-type declaration
			// Only sub-type declarations must use 1 or 2; any other value throws here.
			if (!(method == 1 || method == 2)) {
				throw new RuntimeException("UNKNOWN SUBTYPING METHOD");
			}
			_subTypingMethod = method;
			_parentTypeName = parentName;
			_parentType = parentType;
		}
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getParentTypeName() {
		return _parentTypeName;
	}

	public Type getParentType() {
		return _parentType;
	}

	public void setParentType(Type parentType) {
		_parentType = parentType;
	}

	protected void dumpSuperTypeInfo(StringBuffer buf, Object data) {
		if (_parentTypeName == null)
			return;
		// For example, method 2 with parent name "T" and no resolved parent prints "Restriction of
		// T ".
		if (_subTypingMethod == 1) {
			buf.append("Extension of ");
		} else if (_subTypingMethod == 2) {
			buf.append("Restriction of ");
		} else {
			throw new RuntimeException("Unknown subtyping Method");
		}
		// Only resolved TypeVariable or AtomicType parents print themselves; every other case
		// falls back to the stored parent name.
		if (_parentType != null && _parentType instanceof TypeVariable)
			((TypeVariable) _parentType).toString(0, buf, data);
		else if (_parentType != null && _parentType instanceof AtomicType)
			((AtomicType) _parentType).toString(0, buf, data);
		else
			buf.append(_parentTypeName);
		buf.append(" ");
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof Type)) {
			return false;
		}
		Type t = (Type) obj;
		if (t._name == null) {
			if (_name != null) {
				return false;
			}
		} else {
			if (_name == null) {
				return false;
			} else {
				if (!t._name.equals(_name)) {
					return false;
				}
			}
		}
		if (t._parentTypeName == null) {
			if (_parentTypeName != null) {
				return false;
			}
		} else {
			if (_parentTypeName == null) {
				return false;
			} else {
				if (!t._parentTypeName.equals(_parentTypeName)) {
					return false;
				}
			}
		}
		// The parents are compared with their own equals, so the check walks up the whole
		// supertype chain.
		if (t._parentType == null) {
			if (_parentType != null) {
				return false;
			}
		} else {
			if (_parentType == null) {
				return false;
			} else {
				if (!t._parentType.equals(_parentType)) {
					return false;
				}
			}
		}
		// Types without a parent both hold method 0, so this check only separates sub-types.
		if (t._subTypingMethod != _subTypingMethod) {
			return false;
		}
		return true;
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		throw new RuntimeException(new StringBuffer("Type::accept: Undefined accept method for node ").append(getClass().getName()).toString());
	}

	public int getExtensionMethod() {
		return _subTypingMethod;
	}
}
