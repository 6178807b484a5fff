package com.ibm.clio.nrengine;

import java.util.Comparator;

/**
 * Orders ValueCorrespondences so that those sharing a target prefix (up to the last set or
 * choice step) and a source prefix come out next to each other.
 */
public class VCComparatorByTarget implements Comparator
{
	public VCComparatorByTarget()
	{
	}
	
	public int compare(Object o1, Object o2)
	{
		throw new UnsupportedOperationException("not written yet");
	}
}

// EOF
