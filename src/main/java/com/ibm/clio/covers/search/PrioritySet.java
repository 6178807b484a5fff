package com.ibm.clio.covers.search;

import java.util.Comparator;
import java.util.Vector;

/**
 * A queue of search nodes kept in the order of a comparator, holding each state once.
 */
public class PrioritySet implements GeneralQueue {

    protected Comparator comparator;

    /** the queued nodes, first to be removed at position 0 */
    protected Vector nodes;

    public PrioritySet(Comparator comparator) {
        this.comparator = comparator;
        nodes = new Vector();
    }

    /**
     * Queues the node after every node that does not come after it, so equal nodes leave in
     * the order they came. If a node with an equal state is queued already, the new node
     * replaces it when its path cost is lower and is dropped otherwise.
     */
    public void add(SearchNode node) {

        // states need not hash, so look for an equal one node by node
        for (int i = 0; i < nodes.size(); i++) {
            SearchNode queued = (SearchNode)nodes.elementAt(i);
            if (node.getState().equals(queued.getState())) {
                if (node.getPathCost() >= queued.getPathCost()) return;
                nodes.removeElementAt(i);
                break;
            }
        }

        int i = 0;
        while (i < nodes.size() && comparator.compare(nodes.elementAt(i), node) <= 0) i++;
        nodes.insertElementAt(node, i);
    }

    public SearchNode removeFirst() {
        SearchNode node = (SearchNode)nodes.firstElement();
        nodes.removeElementAt(0);
        return node;
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    public int size() {
        return nodes.size();
    }
}
