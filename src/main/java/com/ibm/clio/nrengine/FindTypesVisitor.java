/*
 * Walks a schema type along an XPath and returns the types met on the way. Each visit receives a
 * two-slot array: the path still to match and the vector of types collected so far. Records
 * consume one path element per named field and add that field's type, sets and type variables pass
 * through to their inner type, and an atomic type ends the walk. A null result means the path does
 * not fit the type.
 */
package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.ComplexType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Vector;

class FindTypesVisitor extends VisitorImpl
{
  // package
  
  IEngine _engine;
  
  FindTypesVisitor(IEngine engine)
  {
    _engine = engine;
  }
  
  public Object visit (Node node, Object data)
  {
    // Reached for a node with no more specific visit method here; the walk aborts with a
    // RuntimeException naming the node's class.
    throw new RuntimeException(new StringBuffer("FindTypeVisitor::visit(Node, ...): Undefined method for node ").append(node.getClass().getName()).toString());
  }
  
  public Object visit(SetType setType, Object data)
  {
    Object[] visitInfo = (Object[])data;
    String currentXPath = (String)visitInfo[0];
    Vector types = (Vector)visitInfo[1];
    
    // The set itself is not added to the list; only its element type is walked, with the same
    // path.
    Type collType = setType.getCollectionType();
    
    return collType.accept(this, visitInfo);
  }
  
  public Object visit(ComplexType recType, Object data)
  {
    Object[] visitInfo = (Object[])data;
    String currentXPath = (String)visitInfo[0];
    Vector types = (Vector)visitInfo[1];
    
    Pair pathPair = dividePathElms(currentXPath);
    String pathPrefix = (String)pathPair.getFirst();
    
    AssociativeArray fields = recType.getFields();
    for (int i=0; i<fields.size(); i++)
    {
      AtomicLabel label = (AtomicLabel)fields.keyAt(i);
      String fieldName = label.getName();
      
      // Fields whose names start with "dummy" are entered without consuming a path element. Each
      // try gets a copy of the list, so types gathered in a failed branch are dropped, and the
      // first branch that returns non-null wins.
      if (fieldName.startsWith("dummy"))
      {
        Type T = (Type)fields.elementAt(i);
        
        // The array is shared with the recursive calls, which overwrite slot 0, so the path is
        // restored before every try.
        visitInfo[0] = currentXPath;
        visitInfo[1] = new Vector(types);   // backtracking!
        
        Vector retTypes = (Vector)T.accept(this, visitInfo);
        if (retTypes != null)
          return retTypes;
        else
          ;   // go on with the loop
      }
      else if (pathPrefix.equals(fieldName))
      {
        // A named match consumes one element. For the remaining path "/a/b", the split is ("a",
        // "/b"), the field type is appended, and the walk continues with "/b".
        Type T = (Type)fields.elementAt(i);
        
        visitInfo[0] = pathPair.getSecond();
        types.add(T);
        visitInfo[1] = types;
        return T.accept(this, visitInfo);
      }
    }
    // No field matched, so the walk succeeds only if no path is left.
    if (currentXPath.trim().length()==0)   // correct if the XPath string is EMPTY!
      return types;
    else
      return null;
  }
  
  public Object visit(TypeVariable typeVar, Object data)
  {
    Type inlinedType = typesVisitor.completelyExposeTypeVariable(typeVar, _engine.getContext());    
    return inlinedType.accept(this, data);
  }
  
  public Object visit(AtomicType atomType, Object data)
  {
    Object[] visitInfo = (Object[])data;
    Vector types = (Vector)visitInfo[1];
    // An atomic type ends the walk and returns the collected list, whatever path remains.
    return visitInfo[1];
  }
  
  static Pair dividePathElms(String xPath)
  {
    // Paths shorter than two characters, such as "" or "/", come back whole as the element with
    // nothing remaining.
    if (xPath.length()<2)
      return new Pair(xPath, "");     // "xPath" is the path element
    
    int index;
    
    // Example: "/a/b/c" gives ("a", "/b/c") and "/a" gives ("a", ""). The first character is taken
    // as the leading slash and dropped.
    index = xPath.indexOf("/", 1);
    if (index < 0)
      return new Pair(xPath.substring(1), "");
    else
      return new Pair(xPath.substring(1,index), xPath.substring(index));
    // returns (pathElm, remainingPath) pair
  }
  
  static String nextPathElm(String xPath)
  {
    // Returns the text before the first slash, or the whole string when there is none: "a/b" gives
    // "a".
    int index = xPath.indexOf("/");
    if (index<0)
      return xPath;
    else
      return xPath.substring(0,index);
  }
}

// EOF
