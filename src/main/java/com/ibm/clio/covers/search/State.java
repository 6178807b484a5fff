package com.ibm.clio.covers.search;

import java.util.Collection;

/**
 * A state of a search space.
 */
public interface State {

    /** The cost of reaching this state from its predecessor */
    public float getCost();

    /** The states reachable in one step */
    public Collection successors();

    public boolean isGoal();

    /** The operator that produced this state, or null */
    public Object getOperator();
}
