/*
 * Models a named field label with attribute, nullable and optional flags and string occurrence
 * bounds. Equality and hashing use only the name, so labels that differ only in their flags
 * compare equal. merge relies on that to combine two same-name labels into one. The plain toString
 * shows the flags as suffixes, while the indented toString prints only the name.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;

public class AtomicLabel extends Label implements Cloneable {

	private String _label;
	private boolean _isNullable;
	private boolean _isOptional;
	private boolean _isAttribute;
	private String _minOccurs;
	private String _maxOccurs;

	@Override
	public void setName(String name) {
		_label = name;
	}

	public AtomicLabel(String label, boolean isAttribute, boolean isNullable, boolean isOptional) {
		// Derives the bounds from the optional flag: optional gives min "0", otherwise min "1",
		// and max is always "1".
		this(label, isAttribute, isNullable, isOptional, isOptional ? "0" : "1", "1");
	}

	public AtomicLabel(String label, boolean isAttribute, boolean isNullable, boolean isOptional, String minOccurs, String maxOccurs) {
		_label = label;
		_isNullable = isNullable;
		_isOptional = isOptional;
		_isAttribute = isAttribute;
		_minOccurs = minOccurs;
		_maxOccurs = maxOccurs;
	}

	public boolean isNullable() {
		return _isNullable;
	}

	public boolean isAttribute() {
		return _isAttribute;
	}

	public boolean isOptional() {
		return _isOptional;
	}

	public String getMinOccurs() {
		return _minOccurs;
	}

	public String getMaxOccurs() {
		return _maxOccurs;
	}

	/**
	 * Construct non-nullable label
	 */
	public AtomicLabel(String label) {
		// The optional flag stays false and both occurrence bounds stay null in this constructor.
		_label = label;
		_isNullable = false;
		_isAttribute = false;
	}

	/**
	 * Merge two labels
	 */
	@Override
	public Label merge(Label other) {
		// Returns null when the names differ or other is not an AtomicLabel (equals fails for
		// both). It also returns null when exactly one label is an attribute, and
		// ComplexType.addField treats null as a conflict.
		if (!equals(other))
			return null;
		AtomicLabel label = (AtomicLabel) other;
		if (this.isAttribute() != label.isAttribute())
			return null;
		AtomicLabel newLabel = new AtomicLabel(_label, isAttribute(), false, false, getMinOccurs(), getMaxOccurs());
		// The attribute flag and the occurrence bounds are this label's. The result is nullable or
		// optional only if both labels are. For example, merging "a?" with "a" gives "a".
		boolean notNullable = !isNullable() || !label.isNullable();
		boolean notOptional = !isOptional() || !label.isOptional();
		newLabel._isNullable = !notNullable;
		newLabel._isOptional = !notOptional;
		return newLabel;
	}

	@Override
	public String toString() {
		// A label "a" that is both optional and nullable prints as "a?#".
		String retStr = _label;
		if (_isOptional) {
			retStr = retStr.concat("?");
		}
		if (_isNullable) {
			retStr = retStr.concat("#");
		}
		return retStr;
	}

	@Override
	public void toString(int indent, StringBuffer buf, Object data) {
		buf.append(_label);
	}

	@Override
	public String getName() {
		return _label;
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		return visitor.visit(this, data);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AtomicLabel))
			return false;
		else
			return getName().equals(((AtomicLabel) obj).getName());
	}

	@Override
	public int hashCode() {
		return getName().hashCode();
	}

	@Override
	public Object clone() {
		AtomicLabel node = (AtomicLabel) super.clone();
		node._label = _label;
		node._isNullable = _isNullable;
		node._isOptional = _isOptional;
		node._isAttribute = _isAttribute;
		return node;
	}
}
