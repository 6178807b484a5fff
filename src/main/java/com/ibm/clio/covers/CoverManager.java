package com.ibm.clio.covers;

import com.ibm.clio.covers.search.SearchNode;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.Mapping;
import com.ibm.clio.nrengine.QuerySkeleton;
import com.ibm.clio.nrengine.ValueCorrespondence;
import com.ibm.clio.nrengine.core.QueryGraph;
import com.ibm.clio.nrengine.util.OSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.BitSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Manages the computation of covers, representing the computation,
 * and iteration over the computed covers.  The iterator keeps
 * track of the current value of the index, and each request to the
 * iterator returns the next element, if any.  The class also provides
 * methods to iterate through the covers either forwards or backwards.
 * Each cover has an index, and the number of the current cover is not
 * related to this index.
 */
public class CoverManager {
    /**
     * Constant switch; debug output in this class is compiled in only when set to true.
     */
    private final transient static boolean debug = false;

    /**
     * Source of the query graphs and value correspondences (VCs); read again on every updateCovers
     * call.
     */
    Engine _engine;
    /**
     * Covers in the order they were produced; _currentCover indexes into it. Null until the first
     * update or after reset.
     */
    Vector _covers;
    int _currentCover;   // points to the _covers cell.  -1 means none selected
    int _prevNumOfTerms;  // for recognizing adding new terms to query graph
    int _numOfVCs;
    CoverSearch _search;
    Cover _prevCover;

    BitSet[] _vcMap;    // stores relations in query graph to vcs
                        // each query also corresponds to a BitSet
                        // representing the index of the vcs

    BitSet _hasCurrentVC;  // which queries use the last added VC

    // equivalence sets with source attributes, and target attributes
    // for each query
    Vector[] _sourceEQAttrs; 
    Vector[] _targetEQAttrs;  
    
    // source paths and names for creating join label strings
    OSet[] _queryLabels;  
    
    // string label for each query, joining column labels for join display
    String[] _columnLabel;

    static final String COVER_INDEX     = "COVER INDEX";
    static final String NUM_OF_COVERS  = "NUMBER OF COVERS";
    static final String COVER          = "COVER";

    /**
     * Snapshot used by redoCover: one int array of query indexes per cover. It is filled by
     * setForRedo or fromFile and cleared once redoCover has run.
     */
    private Vector _lastCovers;
    /**
     * Position within _lastCovers of the cover that was selected; redoCover reads it only while
     * _lastCovers is non-empty.
     */
    private int _lastIndex;

	public CoverManager(Engine engine)
	{
	    _engine = engine;
	    _currentCover = -1;  // i.e no covers
	    _prevCover = null;
	    _hasCurrentVC = null;
	    _numOfVCs = 0;
	    _prevNumOfTerms = 0;
	}

	public void reset( )
	{
	    _currentCover = -1;
	    _prevCover = null;
	    _hasCurrentVC = null;
	    _numOfVCs = 0;
	    _prevNumOfTerms = 0;
        _covers = null;
	}

	/**
	 * The index is a position within the selected cover, not a global query number; it is mapped
	 * to one through the cover's index array. A cover must be selected.
	 */
	public QuerySkeleton getQuerySkeleton( int index )
	{
	    // find the selected cover
        Cover currentCover = getSelectedCover( );
        QueryGraph qg =  _engine.getInternalEngine( ).getQueryGraph( currentCover.getIndex( )[index] );
	    return new QuerySkeleton( qg, _engine, currentCover, index );
	}

    /**
     * Attempts to re-align covers if they were reset by the
     * vcDeleted flag.
     */
    public int updateCovers( ValueCorrespondence lastAddedVC, boolean vcDeleted )
    {
        // save cover if it was reset
        if( vcDeleted ) setForRedo( );
       
        // get internal engine
        int numOfTerms = _engine.getInternalEngine( ).getNumOfQueries( );

        // No queries means no covers: clear the selection and the term count so every query counts
        // as new next time.
        if( numOfTerms == 0 ) {
            _covers = new Vector( );
            _numOfVCs = 0;
            _prevCover = null;
            _currentCover = -1;
            _prevNumOfTerms = 0;
            return -1;
        }

        // built support maps
        _vcMap =  new BitSet[numOfTerms];
        _sourceEQAttrs = new Vector[numOfTerms];
        _targetEQAttrs = new Vector[numOfTerms];
        _queryLabels = new OSet[numOfTerms];
        _columnLabel = new String[numOfTerms];

        // get all vcs
        Collection allVCs = _engine.getValueCorrespondences( );

        // the current VC used in j terms
        _hasCurrentVC = new BitSet( numOfTerms );
        for( int i = 0; i < numOfTerms; i++ ) {
            QuerySkeleton qs = _engine.getQuerySkeleton( i );
            Collection vci = qs.getValueCorrespondences( );

			OSet sourcePaths = new OSet( vci.size( ) );

            // vc maps
            _vcMap[i] = new BitSet( allVCs.size( ) );

            // source, target equivalence classes
            _sourceEQAttrs[i] = (Vector)qs.getSourceEqClasses( );
            _targetEQAttrs[i] = (Vector)qs.getTargetEqClasses( );

            for( Iterator vi = vci.iterator( ); vi.hasNext( ); ) {
                ValueCorrespondence vc = (ValueCorrespondence)vi.next( );

				// add source paths
				sourcePaths.addAll( vc.getSourcePaths( ) );

                // does current query use most recent added vc?
                if( lastAddedVC != null && vc.equals( lastAddedVC ) ) _hasCurrentVC.set( i );

                // A VC's bit number is its position in the engine's VC iteration order. A VC not
                // found there (-1) sets no bit.
                int index = findIndexOf( allVCs, vc );

                // set bit to indicate this vc corresponds to the query graph
                if( index >= 0 ) {
                    _vcMap[i].set( index );
                }
            }

            // add equivalence class values for the join string
            for( int k = 0; k < _sourceEQAttrs[i].size( ); k++ ) {
                Vector eqClass = (Vector)_sourceEQAttrs[i].elementAt( k );
				sourcePaths.addAll( eqClass );
			}

			// create join label from the source paths
			_queryLabels[i] = extractRecordNames( sourcePaths );
            _columnLabel[i] = createColumnLabel( _queryLabels[i] );
        }
        
        // Set before the start state below, since the heuristic divides by this count.
        _numOfVCs = _engine.getValueCorrespondences( ).size( );

        // starting state is empty cover
        CoverSearchState startState = new CoverSearchState( new BitSet( numOfTerms ), -1, this );

        // covers are optimal combinations of queries used to build queries
        _search = new CoverSearch( startState );

        // reset the previous cover, if exists
        _prevCover = getSelectedCover( );
        if( _prevCover != null ) {
            BitSet prevCoverMap = new BitSet( numOfTerms );
            int[] coverIndex = _prevCover.getIndex( );

            // add the query indexes
            for( int c = 0; c < coverIndex.length; c++ ) {
                // Indexes at or beyond the current query count are dropped, because the query
                // graph may have shrunk since that cover was made.
                if( coverIndex[c] < numOfTerms ) prevCoverMap.set( coverIndex[c] );
            }

            // remove one query from previous cover, add result as search state
            for( int c = 0; c < numOfTerms; c++ ) {
                // remove query coverIndex c
                if( prevCoverMap.get( c ) ) {
                    BitSet copyMap = (BitSet) prevCoverMap.clone( );
                    copyMap.clear( c );
                    // A one-query previous cover leaves an empty map, which the start state
                    // already covers.
                    if( !copyMap.equals( startState.getCoverMap( ) ) ) {
                        CoverSearchState initState = new CoverSearchState( copyMap, -1, this );
                        _search.addInitialState( initState );
                    }
                }
            }
        }

        // find new queries added to solution
        if( _prevNumOfTerms < numOfTerms ) {
            // Each query added since the last update seeds its own single-query state. For
            // example, going from 3 to 5 queries seeds {3} and {4}.
            for( int c = _prevNumOfTerms; c < numOfTerms; c++ ) {
                BitSet coverMap = new BitSet( numOfTerms );
                // set query c
                coverMap.set( c );
                CoverSearchState initState = new CoverSearchState( coverMap, c, this );
                _search.addInitialState( initState );
            }
        }
            
        _covers = new Vector( );
        _currentCover = -1;

        // recompute a cover if necessary
        Cover next;
        // After a deletion, try to reselect the cover that setForRedo saved, rather than just
        // taking the first one.
        if( vcDeleted ) {
            redoCover( );
            next = getSelectedCover( );
        }
        else {
            next = nextCover( );
        }

        // find the position of last vc used in query, if any, return it
        int retValue = -1;
        if( next != null ) {
            retValue = 0;
            for( int i = 0; i < next.getNumberOfQueries( ); i++ ) {
                int[] coverIndex = next.getIndex( );
                for( int c = 0; c < coverIndex.length; c++ )
                    if( _hasCurrentVC.get( coverIndex[c] ) ) {
                        // reset
                        _hasCurrentVC = null;
                        // Remember the query count so the next update can tell which queries are
                        // new.
                        _prevNumOfTerms = numOfTerms;
                        return c;
                    }
            }
        }

        // reset
        _hasCurrentVC = null;
        _prevNumOfTerms = numOfTerms;
        return retValue;
    }

    /**
     * Computes the next cover from the search and appends it to the
     * list of covers.  If the system property clio.chocolate is set,
     * a single cover with all queries is added instead.  Returns null
     * when the search yields no further goal.
     */
    protected Cover findNextCover( )
    {
        // This path adds one all-queries cover on every call without checking for duplicates, and
        // never touches the search.
        if( System.getProperty( "clio.chocolate" ) != null ) {

            int numOfTerms = _engine.getInternalEngine( ).getNumOfQueries( );
            BitSet allTerms = new BitSet( numOfTerms );
            for( int i = 0; i < numOfTerms; i++ ) allTerms.set( i );

            Cover cover = new Cover( _engine, allTerms );

            _covers.add( cover );
            return cover;
        }

        // produce a goal state
        Cover cover = null;
        // Search goals can repeat a cover already listed; keep searching until a new one is added
        // or the search is exhausted.
        boolean somethingAdded = false;
        do {
            SearchNode goal = _search.search( );
            if( goal == null ) return null;

            CoverSearchState css = (CoverSearchState)goal.getState( );

            // contruct the cover
            cover = new Cover( _engine, css.getCoverMap( ) );

            // if the cover is already in list, try again
            if( !_covers.contains( cover ) ) somethingAdded = _covers.add( cover );
        } while( !somethingAdded );

        return cover;
    }

    /**
     * Get most recently seen cover, i.e. prevCover, can be null.
     */
    protected Cover getPrevCover( )
    {
        return _prevCover;
    }

    /**
     * Gets the index map of a query in the query graph
     */
    public BitSet getMapAt( int index )
    {
        return _vcMap[index];
    }

    /**
     * Get the equivalence class size for the query index i
     */
    protected int getEqClassSize( int i )
    {
        return _sourceEQAttrs[i].size( ) + _targetEQAttrs[i].size( );
    }

    /**
     * Does the current query use the last added VC?
     */
    protected boolean lastVCUsedInQuery( int queryIndex ) 
    {
        // Null outside updateCovers, so the answer is false between updates.
        if( _hasCurrentVC == null ) return false;
        else return _hasCurrentVC.get( queryIndex );
    }

	/**
	 * Get the number of covers computed so far.
	 */
	public int getNumberOfCovers( )
	{
	    if( _covers == null ) return 0;
	    else return _covers.size( );
	}

	/**
	 * Is there a computed cover after the current one?
	 */
	public boolean hasNextCover( )
	{
	    if( _covers != null && _currentCover < _covers.size( ) - 1 ) return true;
	    else return false;
	}

	/**
	 * Is there a cover before the current one?
	 */
	public boolean hasPrevCover( )
	{
	    // Both index 0 and -1 (nothing selected) have no predecessor.
	    if( _currentCover > 0 ) return true;
	    else return false;
	}

	/**
	 * Get the next element, if any.
	 */
	public Cover nextCover( )
	{
        if( _covers == null ) return null;
        // Kept so the previous cover can be restored when there is nothing to advance to.
        Cover tempCover = _prevCover;

        // save previous, if exists
        if( _covers.size( ) > 0 ) _prevCover = this.getSelectedCover( );

	    // At the end of the list, one more cover is computed on demand. An empty list with no
	    // selection (-1 + 1 == 0) also lands here.
	    if( _currentCover + 1 == _covers.size( ) ) {
	        if(  findNextCover( ) == null ) {
                _prevCover = tempCover;
                return null;
            }
	    }

        _currentCover++;  // move beyond last

        // error catch for empty cover list
	    if( _currentCover >= _covers.size( ) ) {
            _prevCover = tempCover;
            return null;
        }

        // Reorders the new cover's queries so those shared with the previous cover come first, in
        // the previous order.
        if( _prevCover != null ) reorderCover( getSelectedCover( ), _prevCover );

	    return getSelectedCover( );
	}

    /**
     * Get the previous element, if any.
     */
    public Cover prevCover( )
    {
        if( !hasPrevCover( ) ) return null;
        
        // save previous
        _prevCover = getSelectedCover( );

	    _currentCover--;

        if( _prevCover != null ) reorderCover( getSelectedCover( ), _prevCover );

	    return getSelectedCover( );
    }

	/**
	 * Return the first element in the covers list, if any.
	 */
	public Cover selectFirstCover( )
	{
	    // nothing
	    if( _covers == null || _covers.size( ) == 0 ) return null;

        // set the first one as the current
        _currentCover = 0;

	    // return it
	    return getSelectedCover( );
    }

	/**
	 * Return the last element in the list of computed covers,
	 * if any, but, does not compute next elements.
	 */
	public Cover selectLastCover( )
	{
	    if( _covers == null || _covers.size( ) == 0 ) return null;

        _currentCover = _covers.size( ) - 1;

	    return getSelectedCover( );
	}

	/**
	 * Currently does nothing.
	 */
	public void setCurrentCover( int index )
	{
	}

	/**
	 * Get the current selected cover.
	 */
	public Cover getSelectedCover( )
	{
        // Null when no covers exist or none is selected (-1).
        if( _covers == null || _covers.size( ) == 0 ) return null;

	    if( getCurrentCoverIndex( ) >= 0 ) return getCoverAt( getCurrentCoverIndex( ) );
        return null;
	}

	/**
	 * Get the index of the cover selected.
	 */
	public int getCurrentCoverIndex( )
	{
	    return _currentCover;
	}

	/**
	 * Get the number of queries
	 */
	public int getNumberOfQueries( )
	{
	    Cover theCover = getSelectedCover( );
	    if( theCover == null ) return 0;
	    return theCover.getNumberOfQueries( );
	}

	/**
	 * Get the value of the element or attribute in the target schema.
	 * Assumes the requested element is present in the selected cover
	 */
	public Mapping getTargetElementValue( String path, int withinCoverIndex )
	{
	    return getTargetElementValue( path, withinCoverIndex, getCurrentCoverIndex( ) );
	}

	protected Mapping getTargetElementValue( String path,
	    int withinCoverIndex, int coverIndex )
	{
	    Cover cover = getCoverAt( coverIndex );
	    if( cover == null ) return null;
	    return cover.getTargetElementValue( path, withinCoverIndex );
	}

	/**
	 * Get the number of query graphs.
	 */
	public int getNumOfQueries( )
	{
	    return _engine.getInternalEngine( ).getNumOfQueries( );
	}

	/**
	 * Get the number of vcs recorded at the last cover update.
	 */
	public int getNumberOfValueCorrespondences( )
	{
	    return _numOfVCs;
	}

	/**
	 * Get the original label of a query by its global index.
	 */
	public String getLabelAt( int globalIndex )
	{
	    return _columnLabel[globalIndex];
	}

	/**
	 * Get the label from a selected cover, i.e. label of the local index
	 * to the cover.
	 */
	public String getLocalLabelAt( int localIndex )
	{
	    Cover cover = getSelectedCover( );
        int index = cover.getIndex( )[localIndex];
	    return getLabelAt( index );
	}

	/**
	 * Get the label for the query at the index.
	 */
	public String getLabelAt(
	    int withinCoverIndex, int coverIndex )
	{
	    Cover cover = getCoverAt( coverIndex );
	    if( cover == null ) return null;
	    return cover.getLabelAt( withinCoverIndex );
	}

	/**
	 * Get the equivalenc source attributes for the query at coverIndex
     * relative to the current cover.
	 */
	public Vector getEquivalentSourceAttributesFor( int coverIndex )
	{
	    // get the cover and the local index
        Cover cover = getSelectedCover( );
        int index = cover.getIndex( )[coverIndex];
	    return _sourceEQAttrs[index];
	}

	public Vector getEquivalentTargetAttributesFor( int coverIndex )
	{
	    // get the cover and the local index
        Cover cover = getSelectedCover( );
        int index = cover.getIndex( )[coverIndex];
	    return _targetEQAttrs[index];
	}

	public Collection getValueCorrespondencesFor( int coverIndex )
	{
	   QuerySkeleton qs = getQuerySkeleton( coverIndex );
	   return qs.getValueCorrespondences( );
	}

	/**
	 * The index specified is the index of the cover in the covers vector.
	 */
	Cover getCoverAt( int coverIndex )
	{
	    return (Cover)_covers.elementAt( coverIndex );
	}

	/**
	 * Rewrites currentCover's order: queries shared with prevCover come first, in prevCover's
	 * order, and the rest follow in their own order. For example, prev {3,1,5} and current {5,2,3}
	 * give {3,5,2}. The -1 marker works because query indexes are never negative.
	 */
	void reorderCover( Cover currentCover, Cover prevCover )
	{
        if( currentCover.equals( prevCover ) ) return;

	    int[] currIndex = currentCover.getIndex( );
	    int[] prevIndex = prevCover.getIndex( );

        int[] newIndex = new int[currIndex.length];

        int count = 0;
	    // move select from prev to cover
        for( int i = 0; i < prevIndex.length; i++ )
            for( int j = 0; j < currIndex.length; j++ )
                if( prevIndex[i] == currIndex[j] ) {
                    newIndex[count++] = currIndex[j];
                    currIndex[j] = -1;
                    break;
                }

        // copy the rest
        for( int j = 0; j < currIndex.length; j++ )
            if( currIndex[j] != -1 ) newIndex[count++] = currIndex[j];

        currentCover.replaceIndex( newIndex );
    }

	public String toString( )
	{
	    return new String( _covers.toString( ) + ": selected = " + _currentCover );
    }

    /**
     * Writes "COVER INDEX\t<selected>", then "NUMBER OF COVERS\t<n>", then n lines
     * "COVER\t<q>\t<q>...". fromFile reads this same layout.
     */
    public void toFile( PrintWriter out )
    {
    out.println( COVER_INDEX + "\t" + getCurrentCoverIndex( ) );
    out.println( NUM_OF_COVERS + "\t" + getNumberOfCovers( ) );

    for( int i = 0; i < getNumberOfCovers( ); i++ ) {
        out.print( COVER );
        int[] index = getCoverAt( i ).getIndex( );
        for( int c = 0; c < index.length; c++ ) out.print( "\t" + index[c] );
        out.println( );
    }
    }

    // saves the covers and the selected index for redoCover.
    public void setForRedo( )
    {
        int numOfCovers = getNumberOfCovers( );

        if( numOfCovers == 0 ) {
            _lastCovers = null;
            return;
        }

        // create an arrays of indexes representing the covers
        _lastCovers = new Vector( numOfCovers );
        for( int i = 0; i < getNumberOfCovers( ); i++ ) {
            int[] index = getCoverAt( i ).getIndex( );
            _lastCovers.add( index );
        }

        // select this one
        _lastIndex = _currentCover;
    }

    /**
     * Reads the toFile layout into the redo snapshot only; the covers themselves are recomputed
     * later through redoCover. The first token on each line is skipped. Returns lineNo plus the
     * lines read (2 + n). For example, "COVER\t0\t2" gives {0,2}.
     */
    public int fromFile( BufferedReader in, int lineNo )
    throws IOException
    {
    String line = in.readLine( );
    lineNo++;

    StringTokenizer st = new StringTokenizer( line, "\t" );
    st.nextToken( );
    String idxStr = st.nextToken( );

    // start with correct index
    _lastIndex = Integer.decode( idxStr ).intValue( );

    // number of covers
    line = in.readLine( );
    lineNo++;
    st = new StringTokenizer( line, "\t" );
    st.nextToken( );
    String numStr = st.nextToken( );

    int lastNumberOfCovers = Integer.decode( numStr ).intValue( );

    _lastCovers = new Vector( lastNumberOfCovers );

    for( int c = 0; c < lastNumberOfCovers; c++ ) {
        // read the cover line
        line = in.readLine( );
        lineNo++;
        st = new StringTokenizer( line, "\t" );
        st.nextToken( );

        Vector indexes = new Vector( );
        while( st.hasMoreTokens( ) ) indexes.add( st.nextToken( ) );

        int[] index = new int[indexes.size( )];
        for( int i = 0; i < indexes.size( ); i++ ) {
            index[i] = Integer.decode( (String)indexes.elementAt( i ) ).intValue( );
        }

        _lastCovers.add( index );
    }

    return lineNo;
    }

    /**
     * Walks as many covers as the snapshot held, pulling more from the search through nextCover
     * when needed, and selects the first one whose queries match the saved selection. The snapshot
     * is cleared either way, so this runs at most once per save.
     */
    public void redoCover( )
    {
        if( _lastCovers == null || _lastCovers.size( ) == 0 ) return;

        // find the cover in list
        int[] coverToMatch = (int[])_lastCovers.elementAt( _lastIndex );

        // go thru size of last setup
        for( int t = 0; t < _lastCovers.size( ); t++ ) {
            Cover cover;

            // if in computed list, get it
            if( t < getNumberOfCovers( ) ) cover = getCoverAt( t );

            // otherwise, get it from search
            else {
                // This advances _currentCover as a side effect; on a match it is overwritten with
                // t.
                cover = nextCover( );

                // no more covers from search
                if( cover == null ) break;
            }

            // if we find a match, then done
            if( indexesMatch( cover.getIndex( ), coverToMatch ) ) {
                _currentCover = t;
                _lastCovers = null;
                return;
            }
        }

        // none found, e.g. query graph replaced, step back to the previous cover
        prevCover( );
        _lastCovers = null;
    }

    /**
     * Order is ignored, but duplicates are not counted: {1,1,2} matches {1,2,2}.
     */
    private boolean indexesMatch( int[] first, int[] second )
    {
        if( first.length != second.length ) return false;

        for( int i = 0; i < first.length; i++ ) {
            boolean foundMatch = false;

            for( int j = 0; j < second.length; j++ ) {
                if( first[i] == second[j] ) {
                    foundMatch = true;
                    break;
                }
            }

            if( !foundMatch ) return false;
        }

        // all indexes match up
        return true;
    }

    /**
     * Takes the next-to-last path segment of each path. For example, "/db/emp/name" gives "emp".
     * A constant source ("Define Value...") is quoted and names no record.
     */
    private OSet extractRecordNames( Vector paths )
    {
        OSet recordNames = new OSet( paths.size( ) );

        for( int i = 0; i < paths.size( ); i++ ) {
            String xPath = (String)paths.elementAt( i );
            if( xPath.startsWith( "\"" ) ) continue;
            int index = xPath.lastIndexOf( "/" );
            xPath = xPath.substring( 0, index );
            index = xPath.lastIndexOf( "/" );
            String name = xPath;
            if( index >= 0 ) name = xPath.substring( index+1, xPath.length( ) );
            recordNames.add( name );
        }

        return recordNames;
    }

    /**
     * Joins the names with " x ". For example, {"emp","dept"} gives "emp x dept". An empty input
     * gives "".
     */
    private String createColumnLabel( Vector recordNames )
    {
        StringBuffer sb = new StringBuffer( ); 

        for( int i = 0; i < recordNames.size( ); i++ ) {
            String name = (String)recordNames.elementAt( i );
            if( i > 0 ) sb.append( " x " );
            sb.append( name );
        }

        return sb.toString( );
    }

	/**
	 * Position of the first equal element in iteration order, or -1 if there is none.
	 */
	private int findIndexOf( Collection list, Object target )
	{
		int index = 0;
		for( Iterator i = list.iterator( ); i.hasNext( ); ) {
			Object item = i.next( );
			if( item.equals( target ) ) return index;
			index++;
		} 
		return -1;
	}
}
