package com.ibm.clio.nrengine;

/**
 * The value of one target node in a query. Kinds: -1 no value; 1 a constant (the value is its
 * text); 2 the same value as another target node (the value is that node's internal path); 3 a
 * function or Skolem term (the value is a UIFunction).
 */
public class MapRepresentation
{
  Object _value;
  int _kind;
  int _index;
  boolean _partOfEqClass;
  boolean _nullable;
  
  public MapRepresentation(Object value, int kind, int index, boolean partOfEqClass, boolean nullable)
  {
    _value = value;
    _kind = kind;
    _index = index;
    _partOfEqClass = partOfEqClass;
    _nullable = nullable;
  }
  
  public Object getValue()
  {
    return _value;
  }
  
  public int getKind()
  {
    return _kind;
  }
  
  public int getIndex()
  {
    return _index;
  }
  
  public boolean isNullable()
  {
    return _nullable;
  }
  
  public String toString()
  {
    return new StringBuffer("(").append(_kind).append(", ").append(_value).append(")").toString();
  }
}

// EOF
