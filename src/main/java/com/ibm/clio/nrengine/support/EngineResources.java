package com.ibm.clio.nrengine.support;

/**
 * The engine's strings, hidden behind numbers. A string is given as its key
 * ("E" and the number) followed by its arguments, separated by commas.
 */
public class EngineResources {

	public static String getString(int i) {
		return "E" + i;
	}

	public static String getString(int i, Object arg) {
		return getString(i, new Object[] { arg });
	}

	public static String getString(int i, Object[] args) {
		StringBuffer buf = new StringBuffer(getString(i));
		for (int k = 0; k < args.length; k++) {
			buf.append(k == 0 ? ": " : ", ");
			buf.append(args[k]);
		}
		return buf.toString();
	}
}
