package com.ibm.clio.nrengine;

import java.util.Vector;

/**
 * A function of a target value as text, with the internal source paths it reads.
 */
public class UIFunction
{
  String _function;
  Vector _paths;
  int _index;
  
  public UIFunction(String function, Vector paths, int index)
  {
    _function = function;
    _paths = paths;
    _index = index;
  }
  
  public String getFunction()
  {
    return _function;
  }
  
  public Vector getPaths()
  {
    return _paths;
  }
  
  public int getIndex()
  {
    return _index;
  }
  
  public String toString()
  {
    return _function;
  }
}

// EOF
