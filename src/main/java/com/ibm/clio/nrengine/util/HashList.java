package com.ibm.clio.nrengine.util;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps a key to the list of values put under it, in the order they were put.
 */
public class HashList {

	protected Hashtable _lists;

	public HashList() {
		_lists = new Hashtable();
	}

	/**
	 * Appends value to the list of key.
	 */
	public void put(String key, Object value) {
		Vector list = (Vector) _lists.get(key);
		if (list == null) {
			list = new Vector();
			_lists.put(key, list);
		}
		list.addElement(value);
	}

	/**
	 * Returns the list of key itself (changes to it are kept), or an empty
	 * Vector when nothing was put under key.
	 */
	public Vector getList(String key) {
		Vector list = (Vector) _lists.get(key);
		if (list == null)
			return new Vector();
		return list;
	}
}
