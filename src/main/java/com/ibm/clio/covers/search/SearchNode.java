package com.ibm.clio.covers.search;

import java.util.Iterator;

////////////////////////////////////////////////////////////////////
/**
*
* SearchNode is a superclass for Nodes in Search Trees
* 
* 
*
*/
public abstract class SearchNode {
    
    /*** instance variables ***/

    protected State state;

    protected SearchNode parent;

    protected int depth;

    protected float pathCost;
    
    protected Object operation;

    /*** constructors */

    public SearchNode(State startState) {
        this(startState, null, null);
    }

    /**
     * Depth and path cost build up from the parent, so a node must be made after its parent is
     * complete. For example, a root with cost 2.0 and a child with cost 3.0 give the child depth 1
     * and pathCost 5.0.
     */
    public SearchNode(State currentState, SearchNode parent, Object op) {

        state = currentState;
        this.parent = parent;
        operation = op;

        if (this.parent != null) {
            depth = this.parent.depth + 1;
            pathCost = this.parent.pathCost + state.getCost();
        } else {
            depth = 0;
            // A root node's path cost is its own state's cost rather than zero.
            pathCost = state.getCost();
        }
    }

    /*** public methods */

    public State getState() {
        return state;
    }

    public SearchNode getParent() {
        return parent;
    }

    public int getDepth() {
        return depth;
    }

    public float getPathCost() {
        return pathCost;
    }

    /**
     * Each successor of the current state of this node is generated using generateNode.
     * These new nodes are added to the the queue.  Note that this does not explicitly 
     * check for repeated states.
     **/
    public void expand(GeneralQueue queue) {

        State s;
        SearchNode node;
        Iterator i;

        // Nodes join the queue in the order the successor collection iterates. A state reached
        // twice is queued twice.
        i = getState().successors().iterator();
        while (i.hasNext()) {
            s = (State)i.next();
            node = generateNode(s);
            queue.add(node);
        }
    }

    /** generateNode will create a new SearchNode representing the specified state;
     * subclasses implement it to return a node which represents
     * the state as desired by a particular search.
     **/
    protected abstract SearchNode generateNode(State successor);

    public String toString() {
        return state.toString();
    }
}
