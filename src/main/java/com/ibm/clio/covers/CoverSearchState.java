package com.ibm.clio.covers;

import com.ibm.clio.covers.search.Heuristic;
import com.ibm.clio.covers.search.State;

import java.util.BitSet;
import java.util.Collection;
import java.util.Vector;

/**
 * A cover is a cover map:  a subset of the query graph.
 */
public class CoverSearchState implements State, Heuristic
{
    private final transient static boolean debug = false;

    /**
     * With more than this many queries, cost is zeroed and the search ranks states by coverage
     * alone.
     */
    private final static int GREEDY_THRESHOLD = 10;

    private transient boolean beGreedy = false;

    private BitSet coverMap;
    int lastQueryIndex;

    private CoverManager manager;

    protected float cost;
    protected float h;

	/**
	 * Initialize the map with the new cover map.
	 */
	public CoverSearchState( BitSet coverMap, int lastQuery, CoverManager manager )
	{
	    this.coverMap = coverMap;
	    this.manager = manager;
	    this.lastQueryIndex = lastQuery;
		computeCost( );
	}
	
	/**
	 * Get the cover map of this state.
	 */
    public BitSet getCoverMap( )
    {
        return coverMap;
    }
	
	public boolean isGoal( )
	{
	    // A small tolerance, not exact zero, because h is a float. With zero VCs, h is NaN (0/0)
	    // and no state is a goal.
	    return (h < 0.000001);
    }
	
	public float getCost()
	{
		return cost;
	}
	
	public float h( )
	{
	    return h;
	}
	
	/**
	 *   Compute the cost and the heuristic value of this cover map.
	 */
	private void computeCost( )
	{
        // Queries already in the previously seen cover are not charged, which favors covers close
        // to it.
        BitSet prevCoverMap = null;
        if( manager.getPrevCover( ) != null ) {
            prevCoverMap = manager.getPrevCover( ).toBitSet( );
        }

        int maxClassSize = 0;
        int numOfQueriesUsed = 0;
        int numOfQueriesPrevUsed = 0;

        int numberOfQueries = manager.getNumOfQueries( );
        
        if( numberOfQueries > GREEDY_THRESHOLD ) beGreedy = true;

        // union of value correspondences used in the cover
        BitSet allVCMap = new BitSet( manager.getNumberOfValueCorrespondences( ) );

		for( int i = 0, numQueries = numberOfQueries; i < numQueries; i++ ) {

			// get max eq class, add to total
			int eqClassSize = manager.getEqClassSize( i );
			if( eqClassSize > maxClassSize ) maxClassSize = eqClassSize;

			// to compute cost, see if query is used
			if( coverMap.get( i ) ) { 
			
				// count used query
   			    numOfQueriesUsed++;
				
				// count the previous query, if exists
				if( prevCoverMap != null && prevCoverMap.get( i ) ) {
				    numOfQueriesPrevUsed++;
				}
				
				// or the value corresponance maps
				BitSet vcMap = manager.getMapAt( i );
				if( allVCMap == null ) {
				    System.out.println("allVCMap == null for i = " + i + " on " + this);
				    throw new NullPointerException( );
				}
				if( vcMap == null ) {
				    System.out.println("vcMap == null for i = " + i + " on " + this);
				    throw new NullPointerException( );
				}
		
				allVCMap.or( vcMap );
				
            }
        }
		
		// compute heuristic for covered vcs	
		int vcCount = 0;
		for( int i = 0, numOfVCs = manager.getNumberOfValueCorrespondences( ); i < numOfVCs; i++ ) {
			if( allVCMap.get( i ) ) vcCount++;
		}

		// The fraction of VCs not yet covered. For example, 3 of 4 covered gives 0.25.
		h = 1.0f - (float)vcCount/(float)manager.getNumberOfValueCorrespondences( );

        // make sure last query has non-zero condition
		int eqClassSize = (lastQueryIndex >= 0)? manager.getEqClassSize( lastQueryIndex ) : 1;

        // The average of two terms: newly used queries per total, and how far the last query's
        // class falls below the largest class. For example, 4 queries, 2 used, 1 of them previous,
        // class 2 and max 4 give (0.25 + 0.5) / 2 = 0.375, scaled to 0.28125.
        cost = ((float)(numOfQueriesUsed - numOfQueriesPrevUsed)/manager.getNumOfQueries( ) +
            (maxClassSize >  0? 1.0f - (float)eqClassSize/(float)maxClassSize : 1.0f))/2.0f;

        // be greedy:  zero out unknowns if too many queries
        if( beGreedy ) cost = 0.0f;
        else {
            // Weights coverage 0.25 and cost 0.75. In greedy mode h stays unscaled.
            h *= 0.25;
            cost *= 0.75;
        }
    }
	
	/**
	 * Get the successor list by adding a value in the query graph to
	 * the list.  The caller should check the list for potential cycles
	 * and/or redundancy, if necessary
	 */
	public Collection successors( )
	{
	   // Each successor adds exactly one unused query and records it as the last query. A full
	   // cover map has no successors.
	   Vector succList = new Vector( );
	   
	   // get only the query graphs
	   int numOfQueries = manager.getNumOfQueries( );
	   
   	    // compute successors
	    for( int i = 0; i < numOfQueries; i++ ) {
	        // add only if the query is not set
	        if( !coverMap.get( i ) ) {
	            BitSet nextCoverMap = (BitSet)coverMap.clone( );
	            nextCoverMap.set( i );
	            CoverSearchState nextState = new CoverSearchState( nextCoverMap, i, manager );
	            succList.add( nextState );
	        }
	    }
        
        return succList;
    }
	
    // return null, returned state is of same type by default
    public Object getOperator( )
    {
        return null;
    }

	public String toString( )
	{
	   return new String( coverMap.toString( ) + ", cost=" + cost +
	    ", h=" + h + ", F=" + (cost + h) );
	}
    
	public boolean equals( Object o )
	{
	    // Equality compares only the cover map, so states that reach the same map through
	    // different last queries are equal.
	    CoverSearchState css = (CoverSearchState) o;
	    return coverMap.equals( css.getCoverMap( ) );
	}

	private void reorderJoinTerms( ) 
	{
	}
}
