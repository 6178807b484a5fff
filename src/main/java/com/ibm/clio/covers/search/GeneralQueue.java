package com.ibm.clio.covers.search;

/**
 * The queue of open nodes of a search.
 */
public interface GeneralQueue {

    public void add(SearchNode node);

    public SearchNode removeFirst();

    public boolean isEmpty();

    public int size();
}
