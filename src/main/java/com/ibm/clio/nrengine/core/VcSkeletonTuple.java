package com.ibm.clio.nrengine.core;

import com.ibm.clio.nrengine.syntax.exp.AtomicConstraint;

/** Structure used to return the things we need in Search:
  *   .constraint
  *   .{skeleton, selection, limit} to push into the
  *      search queue/tree.
  *   .queryGraph
  */
public class VcSkeletonTuple {
	/**
	 * The caller fills these fields; nothing here sets or checks them.
	 */
	public Skeleton        skeleton;
	public int[]           limit;
	public int[]           selection;
	public AtomicConstraint constraint;
	public QueryGraph queryGraph;
} // end class VcSkeletonTuple
