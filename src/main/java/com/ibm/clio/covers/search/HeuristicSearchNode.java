package com.ibm.clio.covers.search;

/**
 * A node of a heuristic search; its successors are nodes of the same kind.
 */
public class HeuristicSearchNode extends SearchNode {

    public HeuristicSearchNode(State startState) {
        super(startState);
    }

    public HeuristicSearchNode(State currentState, SearchNode parent, Object op) {
        super(currentState, parent, op);
    }

    protected SearchNode generateNode(State successor) {
        return new HeuristicSearchNode(successor, this, successor.getOperator());
    }
}
