package com.ibm.clio.covers;

import com.ibm.clio.covers.search.HeuristicComparator;
import com.ibm.clio.covers.search.HeuristicSearch;
import com.ibm.clio.covers.search.HeuristicSearchNode;
import com.ibm.clio.covers.search.PrioritySet;
import com.ibm.clio.covers.search.SearchNode;
import com.ibm.clio.covers.search.State;

/**
 * Heuristic search over cover states, allowing further initial
 * states to be added after construction.
 */
public class CoverSearch extends HeuristicSearch
{
    /**
	 * Constructor for CoverSearch.
	 */
	public CoverSearch( State startState )
	{
		// The constructor queues the start state's successors, not the start state itself.
		super( new PrioritySet( new HeuristicComparator( ) ) );
		addInitialState( startState );

	}

    /**
     * Search - delegates to the inherited search.
     */
    public SearchNode search( )
    {
        return super.search( );
    }

    /**
     * Expands the given state into the queue, i.e. adds its successors.
     */
    public void addInitialState( State state )
    {
        // New states can be added at any time during the search. Their successors join the same
        // priority queue as the rest.
        SearchNode node = new HeuristicSearchNode( state );
		node.expand( Q );
    }
}
