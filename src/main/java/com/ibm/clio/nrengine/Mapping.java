package com.ibm.clio.nrengine;

import java.util.Vector;

/**
 * The value of one target element or attribute in a query, in external paths: the outside view
 * of a MapRepresentation. Paths of other target nodes (kind 2) are target paths; the paths a
 * function reads (kind 3) are source paths. No representation means no value (kind -1).
 */
public class Mapping
{
  MapRepresentation _rep;
  Engine _engine;
  
  public Mapping(MapRepresentation rep, Engine engine)
  {
    _rep = rep;
    _engine = engine;
  }
  
  public int getKind()
  {
    if (_rep == null)
      return -1;
    return _rep.getKind();
  }
  
  /**
   * Kind 1: the constant; kind 2: the external path of the target node with the same value;
   * kind 3: the function text over external source paths; otherwise null.
   */
  public Object getValue()
  {
    switch (getKind())
    {
      case 1:
        return _rep.getValue();
      case 2:
        return _engine.externalize((String)_rep.getValue(), 2);
      case 3:
        return getFunction();
      default:
        return null;
    }
  }
  
  /**
   * The function text with each internal source path replaced by its external path; null unless
   * the kind is 3.
   */
  public String getFunction()
  {
    if (getKind() != 3)
      return null;
    UIFunction uif = (UIFunction)_rep.getValue();
    String text = uif.getFunction();
    Vector paths = uif.getPaths();
    
    // longer paths first, so that a path is never replaced inside a longer one
    Vector sorted = new Vector(paths);
    for (int i=0; i<sorted.size(); i++)
      for (int j=i+1; j<sorted.size(); j++)
        if (((String)sorted.elementAt(j)).length() > ((String)sorted.elementAt(i)).length())
        {
          Object tmp = sorted.elementAt(i);
          sorted.setElementAt(sorted.elementAt(j), i);
          sorted.setElementAt(tmp, j);
        }
    for (int i=0; i<sorted.size(); i++)
    {
      String iXPath = (String)sorted.elementAt(i);
      text = text.replace(iXPath, _engine.externalize(iXPath, 1));
    }
    return text;
  }
  
  public String toString()
  {
    Object value = getValue();
    if (value == null)
      return "";
    return value.toString();
  }
}

// EOF
