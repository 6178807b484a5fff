package com.ibm.clio.covers;

import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.Mapping;
import com.ibm.clio.nrengine.QuerySkeleton;

import java.util.BitSet;

/**
 * A cover: a set of queries (global indexes) that together hold every value correspondence.
 * The index array maps a position within the cover to the global index of its query.
 */
public class Cover
{
    Engine _engine;
    int[] _index;   // global query indexes, ascending when built from a map

	/**
	 * Builds the cover of the queries set in the map, in ascending order.
	 */
	public Cover( Engine engine, BitSet coverMap )
	{
	    _engine = engine;
	    _index = new int[coverMap.cardinality( )];

	    int count = 0;
	    for( int i = coverMap.nextSetBit( 0 ); i >= 0; i = coverMap.nextSetBit( i+1 ) ) {
	        _index[count++] = i;
	    }
	}

	/**
	 * The index array itself, not a copy: position within the cover to global query index.
	 */
	public int[] getIndex( )
	{
	    return _index;
	}

	public void replaceIndex( int[] index )
	{
	    _index = index;
	}

	public int getNumberOfQueries( )
	{
	    return _index.length;
	}

	/**
	 * The global indexes of the cover as a map.
	 */
	public BitSet toBitSet( )
	{
	    BitSet coverMap = new BitSet( );
	    for( int i = 0; i < _index.length; i++ ) coverMap.set( _index[i] );
	    return coverMap;
	}

	/**
	 * The label of the query at the position within the cover.
	 */
	public String getLabelAt( int withinCoverIndex )
	{
	    return _engine.getCoverManager( ).getLabelAt( _index[withinCoverIndex] );
	}

	/**
	 * The value the query at the position within the cover gives the target element or
	 * attribute (external path).
	 */
	public Mapping getTargetElementValue( String path, int withinCoverIndex )
	{
	    QuerySkeleton qs = new QuerySkeleton(
	        _engine.getInternalEngine( ).getQueryGraph( _index[withinCoverIndex] ),
	        _engine, this, withinCoverIndex );
	    return qs.getMappingFor( path );
	}

	/**
	 * Two covers are equal when they hold the same queries, whatever their order.
	 */
	public boolean equals( Object o )
	{
	    if( !(o instanceof Cover) ) return false;
	    return toBitSet( ).equals( ((Cover)o).toBitSet( ) );
	}

	public int hashCode( )
	{
	    return toBitSet( ).hashCode( );
	}

	public String toString( )
	{
	    StringBuffer sb = new StringBuffer( "{" );
	    for( int i = 0; i < _index.length; i++ ) {
	        if( i > 0 ) sb.append( ", " );
	        sb.append( _index[i] );
	    }
	    sb.append( "}" );
	    return sb.toString( );
	}
}
