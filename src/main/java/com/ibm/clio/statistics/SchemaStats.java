package com.ibm.clio.statistics;

import com.ibm.clio.nrengine.syntax.types.Type;

/**
 * Counts gathered over one schema root by SchemaCounterVisitor.
 */
public class SchemaStats {

	public String name;
	public Type type;
	public int constraints = 0;
	public int atomicNodes = 0;
	public int nodes = 0;
	public int currDepth = 0;
	public int maxDepth = 0;

	public SchemaStats(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * Keeps the deepest level reached so far.
	 */
	public void setDepth() {
		if (currDepth > maxDepth)
			maxDepth = currDepth;
	}

	public String toString() {
		return name + ": nodes=" + nodes + ", atomicNodes=" + atomicNodes + ", maxDepth=" + maxDepth + ", constraints=" + constraints;
	}
}
