package com.ibm.clio.nrengine.util;

import java.util.Vector;

/**
 * Ordered map: keys and values are kept in two parallel Vectors, in the
 * order they were added. Keys are compared with equals.
 */
public class AssociativeArray implements Cloneable {

	protected Vector _keys;
	protected Vector _values;

	public AssociativeArray() {
		_keys = new Vector();
		_values = new Vector();
	}

	/**
	 * Appends the pair; a key already present is refused.
	 */
	public void addElement(Object key, Object value) throws DuplicateException {
		if (_keys.contains(key))
			throw new DuplicateException(String.valueOf(key));
		forceAddElement(key, value);
	}

	/**
	 * Appends the pair without looking for the key.
	 */
	public void forceAddElement(Object key, Object value) {
		_keys.addElement(key);
		_values.addElement(value);
	}

	/**
	 * Replaces the value of key, or appends the pair if key is absent.
	 */
	public void setElement(Object key, Object value) {
		int i = _keys.indexOf(key);
		if (i < 0)
			forceAddElement(key, value);
		else
			_values.setElementAt(value, i);
	}

	/**
	 * The value of key, or null if key is absent.
	 */
	public Object getElement(Object key) {
		int i = _keys.indexOf(key);
		if (i < 0)
			return null;
		return _values.elementAt(i);
	}

	/**
	 * The position of key, or -1 if key is absent.
	 */
	public int getKeyPosition(Object key) {
		return _keys.indexOf(key);
	}

	public boolean containsKey(Object key) {
		return _keys.contains(key);
	}

	public Object keyAt(int i) {
		return _keys.elementAt(i);
	}

	public Object elementAt(int i) {
		return _values.elementAt(i);
	}

	public void setElementAt(int i, Object value) {
		_values.setElementAt(value, i);
	}

	/**
	 * Replaces the key at position i, even if the new key is present elsewhere.
	 */
	public void forceSetKeyAt(int i, Object key) {
		_keys.setElementAt(key, i);
	}

	/**
	 * Removes the pair at position i.
	 */
	public void removeElement(int i) {
		_keys.removeElementAt(i);
		_values.removeElementAt(i);
	}

	/**
	 * Removes the pair of key, if present.
	 */
	public void removeElement(Object key) {
		int i = _keys.indexOf(key);
		if (i >= 0)
			removeElement(i);
	}

	public int size() {
		return _keys.size();
	}

	/**
	 * The values in key order, as a new Vector.
	 */
	public Vector getValues() {
		return new Vector(_values);
	}

	/**
	 * A new array with new Vectors holding the same keys and values.
	 */
	public Object clone() {
		AssociativeArray a = new AssociativeArray();
		a._keys = (Vector) _keys.clone();
		a._values = (Vector) _values.clone();
		return a;
	}

	public String toString() {
		StringBuffer buf = new StringBuffer("{");
		for (int i = 0; i < size(); i++) {
			if (i > 0)
				buf.append(", ");
			buf.append(keyAt(i) + "=" + elementAt(i));
		}
		buf.append("}");
		return buf.toString();
	}
}
