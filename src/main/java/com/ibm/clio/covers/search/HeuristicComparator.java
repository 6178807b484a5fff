package com.ibm.clio.covers.search;

import java.util.Comparator;

/**
 * Orders search nodes by path cost plus heuristic estimate.
 */
public class HeuristicComparator implements Comparator {

    public HeuristicComparator() {
    }

    /**
     * Compares f = path cost + h of two search nodes whose states are Heuristic; on equal f
     * the node of smaller depth comes first.
     */
    public int compare(Object o1, Object o2) {
        SearchNode n1 = (SearchNode)o1;
        SearchNode n2 = (SearchNode)o2;

        float f1 = n1.getPathCost() + ((Heuristic)n1.getState()).h();
        float f2 = n2.getPathCost() + ((Heuristic)n2.getState()).h();

        if (f1 < f2) return -1;
        if (f1 > f2) return 1;

        return n1.getDepth() - n2.getDepth();
    }
}
