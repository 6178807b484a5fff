package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.syntax.Node;
import com.ibm.clio.nrengine.syntax.VisitorImpl;
import com.ibm.clio.nrengine.syntax.types.AtomicLabel;
import com.ibm.clio.nrengine.syntax.types.AtomicType;
import com.ibm.clio.nrengine.syntax.types.FreshType;
import com.ibm.clio.nrengine.syntax.types.RecordType;
import com.ibm.clio.nrengine.syntax.types.SetType;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.syntax.types.TypeVariable;
import com.ibm.clio.nrengine.syntax.types.UnionType;
import com.ibm.clio.nrengine.typecheck.typesVisitor;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.Pair;

class TransformXPathsVisitor extends VisitorImpl
{
  // package
  
  IEngine _engine;
  
  TransformXPathsVisitor(IEngine engine)
  {
    _engine = engine;
  }
  
  public Object visit (Node node, Object data)
  {
    // Reached for a node with no more specific visit method here; the walk aborts with a
    // RuntimeException naming the node's class and the remaining path.
    throw new RuntimeException(new StringBuffer("collectXPathsVisitor::visit(Node, ...): Undefined method for node ").append(node.getClass().getName()).append(", data=").append(data.toString()).toString());
  }
  
  public Object visit(SetType setType, Object data)
  {
    String currentXPath = (String)data;
    Type collType = setType.getCollectionType();
    
    // The element type is walked with the same path, since the set adds no external element. A
    // null from it propagates up unchanged.
    String pathSuffix = (String)collType.accept(this, currentXPath);
    
    if (pathSuffix==null)
      return null;
    
    return new StringBuffer("/*").append(pathSuffix).toString();
  }
  
  public Object visit(RecordType recType, Object data)
  {
    String currentXPath = (String)data;
    Pair pathPair = dividePathElms(currentXPath);
    String pathPrefix = (String)pathPair.getFirst();
    
    AssociativeArray fields = recType.getFields();
    for (int i=0; i<fields.size(); i++)
    {
      AtomicLabel label = (AtomicLabel)fields.keyAt(i);
      String fieldName = label.getName();
      
      // A "dummy" field is tried with the whole remaining path, and its name appears in the
      // internal path although the external path never names it. If the branch fails, the loop
      // moves on so later fields can still match.
      if (fieldName.startsWith("dummy"))
      {
        Type T = (Type)fields.elementAt(i);
        String pathSuffix = (String)T.accept(this, currentXPath);
        
        if (pathSuffix != null)
          return new StringBuffer("/").append(fieldName).append(pathSuffix).toString();
        else
          ;   // go on with the loop
      }
      else if (pathPrefix.equals(fieldName))
      {
        // A named match is final: if its type cannot take the rest of the path, null is returned
        // without trying later fields. Example: "/title" on a record with an atomic field title
        // splits into ("title", ""), the atomic type returns "", and the result is "/title".
        Type T = (Type)fields.elementAt(i);
        String pathSuffix = (String)T.accept(this, pathPair.getSecond());
        
        if (pathSuffix == null)
          return null;
        
        return new StringBuffer("/").append(pathPrefix).append(pathSuffix).toString();
      }
    }
    
      // no corresponding labels => return null
    return null;
  }
  
  public Object visit(UnionType unionType, Object data)
  {
    String currentXPath = (String)data;
    Pair pathPair = dividePathElms(currentXPath);
    String pathPrefix = (String)pathPair.getFirst();
    
    AssociativeArray fields = unionType.getFields();
    for (int i=0; i<fields.size(); i++)
    {
      AtomicLabel label = (AtomicLabel)fields.keyAt(i);
      String fieldName = label.getName();
      
      // Union branches follow the same rules as record fields but are marked with "/#/", so the
      // internal path records the choice. "/x" on a union with an atomic branch x becomes "/#/x".
      if (fieldName.startsWith("dummy"))
      {
        Type T = (Type)fields.elementAt(i);
        String pathSuffix = (String)T.accept(this, currentXPath);
        
        if (pathSuffix != null)
          return new StringBuffer("/#/").append(fieldName).append(pathSuffix).toString();
        else
          ;   // go on with the loop
      }
      else if (pathPrefix.equals(fieldName))
      {
        Type T = (Type)fields.elementAt(i);
        String pathSuffix = (String)T.accept(this, pathPair.getSecond());
        
        if (pathSuffix == null)
          return null;
        
        return new StringBuffer("/#/").append(pathPrefix).append(pathSuffix).toString();
      }
    }
    
      // no corresponding labels => return null
    return null;
  }
  
  public Object visit(FreshType freshType, Object data)
  {
    return "";  // valid path ends here
  }
  
  public Object visit(TypeVariable typeVar, Object data)
  {
    // The type variable is expanded against the engine's context, and the walk continues on the
    // exposed type with the same path.
    Type inlinedType = typesVisitor.completelyExposeTypeVariable(typeVar, _engine.getContext());
    return inlinedType.accept(this, data);
  }
  
  public Object visit(AtomicType atomType, Object data)
  {
    // An atomic leaf ends the internal path, whatever external path remains.
    return "";
  }
  
  static Pair dividePathElms(String xPath)
  {
    // Same split as in FindTypesVisitor: "/a/b" gives ("a", "/b"), "/a" gives ("a", ""), and a
    // string shorter than two characters comes back whole.
    if (xPath.length()<2)
      return new Pair(xPath, "");     // "xPath" is the path element
    
    int index;
    
    index = xPath.indexOf("/", 1);
    if (index < 0)
      return new Pair(xPath.substring(1), "");
    else
      return new Pair(xPath.substring(1,index), xPath.substring(index));
    // returns (pathElm, remainingPath) pair
  }
  
  static String nextPathElm(String xPath)
  {
    int index = xPath.indexOf("/");
    if (index<0)
      return xPath;
    else
      return xPath.substring(0,index);
  }
  
}

// EOF
