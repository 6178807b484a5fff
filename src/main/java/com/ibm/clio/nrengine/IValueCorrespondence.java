package com.ibm.clio.nrengine;

import java.util.Vector;

/**
 * A value correspondence as the internal engine sees it: internal source paths, an internal
 * target path and a function body. The name depends on the paths only, so a correspondence
 * rebuilt from the same paths, or given a new function, keeps its name.
 */
public class IValueCorrespondence
{
  Vector _srcPaths;
  String _trgPath;
  String _function;
  String _name;
  
  public IValueCorrespondence(Vector srcPaths, String trgPath, String function)
  {
    _srcPaths = srcPaths;
    _trgPath = trgPath;
    _function = function;
    
    // "[src1,src2]->trg"
    StringBuffer sb = new StringBuffer("[");
    for (int i=0; i<srcPaths.size(); i++)
    {
      if (i>0)
        sb.append(",");
      sb.append(srcPaths.elementAt(i));
    }
    sb.append("]->").append(trgPath);
    _name = sb.toString();
  }
  
  public String getName()
  {
    return _name;
  }
  
  public Vector getSourcePaths()
  {
    return _srcPaths;
  }
  
  public String getSourcePath(int i)
  {
    return (String)_srcPaths.elementAt(i);
  }
  
  public String getTargetPath()
  {
    return _trgPath;
  }
  
  public String getFunction()
  {
    return _function;
  }
  
  void setFunction(String function)
  {
    _function = function;
  }
  
  /**
   * True when the body is not empty.
   */
  public boolean hasFunction()
  {
    return (_function != null && _function.trim().length() > 0);
  }
  
  public String toString()
  {
    if (hasFunction())
      return new StringBuffer(_name).append(" : ").append(_function).toString();
    return _name;
  }
}

// EOF
