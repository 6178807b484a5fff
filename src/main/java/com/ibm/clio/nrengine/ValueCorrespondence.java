package com.ibm.clio.nrengine;

import java.util.Vector;

/**
 * A value correspondence as the user sees it: external source paths, an external target path and
 * a function body, together with the internal correspondence that the engine compiles. Two
 * correspondences are equal when their names are.
 */
public class ValueCorrespondence implements Correspondence
{
  Vector _srcPaths;
  String _trgPath;
  String _functionBody;
  IValueCorrespondence _vc;
  boolean _inEngine;
  
  ValueCorrespondence(Vector srcPaths, String trgPath, String functionBody, IValueCorrespondence vc)
  {
    _srcPaths = srcPaths;
    _trgPath = trgPath;
    _functionBody = (functionBody == null) ? "" : functionBody;
    _vc = vc;
    _inEngine = false;
  }
  
  public String getName()
  {
    return _vc.getName();
  }
  
  public Vector getSourcePaths()
  {
    return _srcPaths;
  }
  
  public String getTargetPath()
  {
    return _trgPath;
  }
  
  public String getFunctionBody()
  {
    return _functionBody;
  }
  
  /**
   * The body is kept here and in the internal correspondence.
   */
  void setFunctionBody(String functionBody)
  {
    _functionBody = (functionBody == null) ? "" : functionBody;
    _vc.setFunction(_functionBody);
  }
  
  public IValueCorrespondence getVC()
  {
    return _vc;
  }
  
  void setInEngine(boolean inEngine)
  {
    _inEngine = inEngine;
  }
  
  /**
   * One line: the number of source paths, the source paths, the target path and the function body,
   * separated by tabs. Engine.createCorrespondence(String) reads it back.
   */
  public String toFile()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(_srcPaths.size());
    for (int i=0; i<_srcPaths.size(); i++)
      sb.append("\t").append(_srcPaths.elementAt(i));
    sb.append("\t").append(_trgPath);
    sb.append("\t").append(_functionBody);
    return sb.toString();
  }
  
  public boolean equals(Object o)
  {
    if (!(o instanceof ValueCorrespondence))
      return false;
    return getName().equals(((ValueCorrespondence)o).getName());
  }
  
  public int hashCode()
  {
    return getName().hashCode();
  }
  
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(_srcPaths).append(" -> ").append(_trgPath);
    if (_functionBody.length() > 0)
      sb.append(" : ").append(_functionBody);
    return sb.toString();
  }
}

// EOF
