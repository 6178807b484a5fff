package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;

/**
 * Path services of an engine, for the attribute matchers (internal paths; sides 1 and 2).
 */
public interface AttributeMatchFactory
{
  public AssociativeArray getAllLeaves(int side);
  public AssociativeArray getAllXPaths(int side);
  public AssociativeArray getLeafPaths(String innerNodePath, int maxDepth, int schemaType);
  public AssociativeArray getChildrenPaths(String innerNodePath, int maxDepth, int schemaType);
  public AssociativeArray getDirectLeafChildren(String innerNodePath, int schemaType);
  public String getParent(String childPath, int side);
  public boolean isAttribute(String xpath);
  public Pair getLeafForXPath(String xpath, int schemaType);
}

// EOF
