/*
 * Abstract base for record-like types whose fields are an ordered associative array from Label
 * keys to Type values. addField appends a new field, or, for a label already present with an equal
 * type, replaces the key with the merged label in place. Any conflicting field is printed to
 * standard output and dropped. Equality builds on Type.equals and lets subclasses choose
 * positional or by-label field comparison. accept always throws, so a concrete subclass must
 * override it to be visited.
 */
package com.ibm.clio.nrengine.syntax.types;

import com.ibm.clio.nrengine.syntax.Visitor;
import com.ibm.clio.nrengine.util.AssociativeArray;

/**
 * This node represent the Composite Type
 */
abstract public class ComplexType extends Type implements Cloneable {

	protected AssociativeArray _fields;
	protected String _modelType;

	/**
	 * A complex type is created unnamed; Type turns the null name into "".
	 */
	public ComplexType(String parentName, Type parentType, int method) {
		super(null, parentName, parentType, method);
		_fields = new AssociativeArray();
	}

	/**
	 * Add new field to the current record
	 */
	public ComplexType addField(Label fieldLabel, Type fieldType) {
		// a field with the same label is merged if the types agree, otherwise the new one is ignored
		int n = _fields.size();
		// Linear scan, and the first stored label equal to fieldLabel decides the outcome. For
		// atomic labels, equal means the same name.
		for (int i = 0; i < n; i++) {
			Label label = (Label) _fields.keyAt(i);
			Type type = (Type) _fields.elementAt(i);
			if (label.equals(fieldLabel)) {
				if (type.equals(fieldType)) {
					Label newLabel = label.merge(fieldLabel);
					if (newLabel != null) {
						// Only the key changes, so position and type are kept. For example, adding
						// a:T where a?:T exists leaves a:T at the same index.
						_fields.forceSetKeyAt(i, newLabel);
						return this;
					}
					// Reached when merge refuses, such as atomic labels that differ in the
					// attribute flag; the list is left unchanged.
					System.out.println(new StringBuffer("\n" + "   Tried to overwrite ").append(label).append(":").append(type).append(" with ").append(fieldLabel).append(":").append(fieldType).append(" in \n   ").append(this)
							.append("\n").toString());
					System.out.println("\n" + " Action: ignored\n");
					return this;
				} else {
					System.out.println(new StringBuffer("\n" + "   Tried to overwrite ").append(label).append(":").append(type).append(" with ").append(fieldLabel).append(":").append(fieldType).append(" in \n   ").append(this)
							.append("\n").toString());
					System.out.println("\n" + " Action: ignored\n");
					return this;
				}
			}
		}
		// Reached only when no stored label equals fieldLabel, so the field goes at the end.
		_fields.forceAddElement(fieldLabel, fieldType);
		return this;
	}

	/**
	 * Returns the type of a field
	 * 
	 * @return the type of the field
	 */
	public Type getFieldType(Label fieldLabel) {
		// equals treats a null result from this lookup as a missing field.
		return (Type) _fields.getElement(fieldLabel);
	}

	/**
	 * Returns the system-numerical position of the field
	 * 
	 * @return the position of the field
	 */
	public int getFieldNum(Label fieldLabel) {
		return _fields.getKeyPosition(fieldLabel);
	}

	public AssociativeArray getFields() {
		return _fields;
	}

	public void setFields(AssociativeArray fields) {
		_fields = fields;
	}

	@Override
	public Object clone() {
		ComplexType node = (ComplexType) super.clone();
		// Gives the copy its own field collection via AssociativeArray.clone instead of sharing
		// the reference.
		node._fields = (AssociativeArray) _fields.clone();
		return node;
	}

	public void removeField(int i) {
		_fields.removeElement(i);
	}

	public int getFieldSize() {
		return _fields.size();
	}

	public Object getElement(int pos) {
		return _fields.elementAt(pos);
	}

	public Object getKey(int pos) {
		return _fields.keyAt(pos);
	}

	public void printFields(int indent, StringBuffer buf, Object data) {
		if (_fields == null)
			return;
		final int imax = _fields.size();
		for (int i = 0; i < imax; i++) {
			// Casts every key to AtomicLabel, so any other Label kind here raises a
			// ClassCastException.
			AtomicLabel l = (AtomicLabel) _fields.keyAt(i);
			Type t = (Type) _fields.elementAt(i);
			// Each indent level adds four spaces, and fields are separated by ",\n" with nothing
			// after the last one.
			for (int k = 0; k < indent; k++)
				buf.append("    ");
			buf.append(new StringBuffer().append(l).append(": ").toString());
			t.toString(indent + 1, buf, data);
			if (i == imax - 1)
				;
			else
				buf.append(",\n");
		}
	}

	/**
	 * Both sides must first pass Type.equals (name, parent and subtyping method) and have the same
	 * field count. With order important, field i must match field i; otherwise each of this type's
	 * fields is looked up by label in arg.
	 */
	protected boolean equals(Object obj, boolean orderIsImportant) {
		if (!super.equals(obj))
			return false;
		else {
			if (!(obj instanceof ComplexType))
				return false;
			else {
				ComplexType arg = (ComplexType) obj;
				int n = _fields.size();
				int m = arg._fields.size();
				if (n != m)
					return false;
				for (int i = 0; i < n; i++) {
					Label thisLabel = (Label) _fields.keyAt(i);
					Type thisType = (Type) _fields.elementAt(i);
					if (orderIsImportant) {
						// Positional mode also assumes arg's keys are AtomicLabel instances.
						AtomicLabel argLabel = (AtomicLabel) arg._fields.keyAt(i);
						if (!argLabel.equals(thisLabel))
							return false;
						Type argType = (Type) arg._fields.elementAt(i);
						if (!argType.equals(thisType))
							return false;
					} else {
						Type argType = arg.getFieldType(thisLabel);
						if (argType == null)
							return false;
						if (!argType.equals(thisType))
							return false;
					}
				}
				return true;
			}
		}
	}

	@Override
	public Object accept(Visitor visitor, Object data) {
		throw new RuntimeException(new StringBuffer("ComplexType::accept: Undefined accept method for node ").append(getClass().getName()).toString());
	}

	public String getModelType() {
		return _modelType;
	}

	public void setModelType(String modelType) {
		this._modelType = modelType;
	}
}
