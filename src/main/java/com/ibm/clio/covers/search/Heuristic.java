package com.ibm.clio.covers.search;

/**
 * A state that estimates its remaining distance to a goal.
 */
public interface Heuristic {

    public float h();
}
