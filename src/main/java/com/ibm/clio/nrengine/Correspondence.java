package com.ibm.clio.nrengine;

import java.util.Vector;

/**
 * A correspondence between source paths and a target path, all in external form.
 */
public interface Correspondence
{
  public String getName();
  public Vector getSourcePaths();
  public String getTargetPath();
}

// EOF
