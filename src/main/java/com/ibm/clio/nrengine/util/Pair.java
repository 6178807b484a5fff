package com.ibm.clio.nrengine.util;

/**
 * Two objects held together. Used as a return value and as a hash key,
 * so equals and hashCode look at both members (either may be null).
 */
public class Pair {

	protected Object _first;
	protected Object _second;

	public Pair(Object first, Object second) {
		_first = first;
		_second = second;
	}

	public Object getFirst() {
		return _first;
	}

	public Object getSecond() {
		return _second;
	}

	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair p = (Pair) o;
		return same(_first, p._first) && same(_second, p._second);
	}

	public int hashCode() {
		int h1 = (_first == null) ? 0 : _first.hashCode();
		int h2 = (_second == null) ? 0 : _second.hashCode();
		return 31 * h1 + h2;
	}

	public String toString() {
		return "(" + _first + ", " + _second + ")";
	}

	private static boolean same(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
