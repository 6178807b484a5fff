package com.ibm.clio.nrengine;

import java.util.Vector;

/**
 * Adds, removes and lists the value correspondences of an engine (internal paths).
 */
public interface ValueCorrespondenceFactory
{
  public boolean addValueCorrespondence(IValueCorrespondence valueCorr);
  public boolean removeValueCorrespondence(IValueCorrespondence valueCorr);
  public Vector getValueCorrespondences();
  public IValueCorrespondence getValueCorrespondence(String name);
  public void updateVCFunction(String name, String newFunction, boolean batch);
  public boolean addFunction(String name, String body);
}

// EOF
