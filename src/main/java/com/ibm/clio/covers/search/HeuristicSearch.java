package com.ibm.clio.covers.search;

import java.util.Vector;

/**
 * Best-first search over a queue of open nodes; each call of search returns the next goal.
 */
public class HeuristicSearch {

    protected GeneralQueue Q;

    /** states already taken from the queue */
    protected Vector _closed;

    public HeuristicSearch(GeneralQueue queue) {
        Q = queue;
        _closed = new Vector();
    }

    /**
     * Takes nodes from the queue until one holds a goal state and returns it; null when the
     * queue runs empty. A state taken before is skipped, and a goal is not expanded, so
     * successive calls return distinct goals, best first.
     */
    public SearchNode search() {

        while (!Q.isEmpty()) {
            SearchNode n = Q.removeFirst();

            // states need not hash, so look for an equal one state by state
            if (_closed.contains(n.getState())) continue;
            _closed.add(n.getState());

            if (n.getState().isGoal()) return n;

            n.expand(Q);
        }

        return null;
    }
}
