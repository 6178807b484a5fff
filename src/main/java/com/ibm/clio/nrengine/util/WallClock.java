package com.ibm.clio.nrengine.util;

import java.util.Hashtable;

/**
 * Named stop watches for timing printouts.
 */
public class WallClock {

	private static Hashtable _clocks = new Hashtable();

	/**
	 * Starts the clock called name; a clock of that name that already runs
	 * starts again.
	 */
	public static void createAndStartClock(String name) {
		_clocks.put(name, Long.valueOf(System.currentTimeMillis()));
	}

	/**
	 * Prints the milliseconds elapsed since the clock called name started.
	 */
	public static void dumpClock(String name) {
		Long start = (Long) _clocks.get(name);
		if (start == null)
			return;
		long elapsed = System.currentTimeMillis() - start.longValue();
		System.out.println(name + ": " + elapsed + " ms");
	}
}
