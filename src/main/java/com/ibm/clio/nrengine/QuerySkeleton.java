/*
 * Presents one query of the internal mapping engine to callers. It exposes the query's value
 * correspondences, its source and target equivalence classes as external XPaths, the mapping for a
 * target path, and a text summary. The query is located by getBaseIndex, either directly or
 * through the cover's index array. getSummary gathers the parent paths of the correspondences and
 * keeps only the equivalence classes lying within them, and toString renders that four-part
 * result.
 */
package com.ibm.clio.nrengine;

import com.ibm.clio.covers.Cover;
import com.ibm.clio.nrengine.core.QueryGraph;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

public class QuerySkeleton
{
  QueryGraph _qGraph;
  Engine _engine;
  Cover _cover;
  int _index;
  
  /**
   * Cached externalized equivalence classes, indexed by side 1 (source) or 2 (target). Slot 0
   * stays null, and each entry is filled on its first request.
   */
  Vector[] _eqClasses;
  
  /** package interface (not to be accessed by end users!) */
  public QuerySkeleton(QueryGraph qGraph, Engine engine, Cover cover, int index)
  {
    _qGraph = qGraph;
    _engine = engine;
    _cover = cover;
    _index = index;
    _eqClasses = new Vector[3];
  }
  
  public QueryGraph getGraph()
  {
    return _qGraph;
  }
  
  protected int getBaseIndex()
  {
    // Without a cover, _index is the query's own index. With one, it selects the entry of the
    // cover's index array that holds the underlying query index.
    if (_cover == null)
      return _index;
    else
      return _cover.getIndex()[_index];
  }
  
  public Collection getValueCorrespondences()
  {
    int qIndex = getBaseIndex();
    Vector vcs = _engine.getInternalEngine().getMappingEngine().getVCNamesForQuery(qIndex);
    Vector retVCs = new Vector();
    
    // lookup each name to get a vc object
    
    for (int i=0; i<vcs.size(); i++)
    {
      String vcName = (String) vcs.elementAt(i);
      ValueCorrespondence vc = _engine._library.getVC(vcName);
      
      // A name the library does not hold is left out.
      if (vc != null)
        retVCs.add(vc);
    }
    return retVCs;
  }
  
   public Collection getSourceEqClasses()
  {
    // The classes are fetched and externalized once. Later calls return the same cached vector, so
    // a caller's changes to it are seen by every later caller.
    if (_eqClasses[1] == null)
      getEqClasses(1);
      
    return _eqClasses[1];
  }
  
  public Collection getTargetEqClasses()
  {
    if (_eqClasses[2] == null)
      getEqClasses(2);
      
    return _eqClasses[2];
  }
  
  public Mapping getMappingFor(String targetXPath)
  {
    // The target path is translated with side 2. A path that no loaded target schema resolves
    // yields null rather than a Mapping.
    String iXPath = _engine.internalize(targetXPath, 2);
    
    if (iXPath==null) return null;
    
    MapRepresentation iMapRep = _engine.getInternalEngine().getTargetElementValue(iXPath, getBaseIndex());
    
    return new Mapping(iMapRep, _engine);
  }
  
  private void getEqClasses(int side)
  {
    // Each internal class is a vector of internal XPaths. Each path is mapped back through the
    // engine's externalize for the same side, keeping the class order.
    Vector internalEQC = _engine.getInternalEngine().getEqSAndTClasses(getBaseIndex(), side);
    Vector eqClassList = new Vector(internalEQC.size());
    int size = internalEQC.size();
    
    for (int c=0; c<size; c++)
    {
      Vector iEQC = (Vector)internalEQC.elementAt(c);
      Vector eEQC = new Vector(iEQC.size());
      
      for (int p=0; p<iEQC.size(); p++)
      {
        String iXPath = (String)iEQC.elementAt(p);
        String eXPath = _engine.externalize(iXPath, side);
        
        eEQC.add(eXPath);
      }
      eqClassList.add(eEQC);
    }
    _eqClasses[side] = eqClassList;
  }
  
  
  public Object[] getSummary()
  {
    // Algorithm:
    // 
    // (1) collect source and target attribute paths involved in value correspondences.
    // (2) collect source and target eq classes
    // (3) filter out any eq class which is NOT appearing in the value correspondences
    
    Vector vcs = (Vector)getValueCorrespondences();
    
    // Parents are collected without duplicates, in first-seen order, by a linear contains check.
    // Example: target paths "/t/emp/name" and "/t/emp/id" add only "/t/emp".
    Vector sourceParents = new Vector(vcs.size());
    Vector targetParents = new Vector(vcs.size());
    
    for (int i=0; i<vcs.size(); i++)
    {
      ValueCorrespondence vc = (ValueCorrespondence)vcs.elementAt(i);
      String targetPathParent = extractParentPath(vc.getTargetPath());
      
      if (!targetParents.contains(targetPathParent))
        targetParents.add(targetPathParent);
      
      Vector sourcePaths = vc.getSourcePaths();
      for (int j=0; j<sourcePaths.size(); j++)
      {
        String sourcePathParent = extractParentPath((String)sourcePaths.elementAt(j));
        if (!sourceParents.contains(sourcePathParent))
          sourceParents.add(sourcePathParent);
      }
      
    }
    
    Vector sourceEQ = new Vector(getSourceEqClasses());
    Vector targetEQ = new Vector(getTargetEqClasses());
    
    Vector sourceJoins = new Vector(sourceEQ.size());
    Vector targetJoins = new Vector(targetEQ.size());
    
    // A class is kept only if every member's parent path is among the correspondence parents. One
    // outside member drops the whole class, and an empty class is kept.
    for (int i=0; i<sourceEQ.size(); i++)
    {
      boolean discardClass = false;
      Vector oneClass = (Vector)sourceEQ.elementAt(i);
      
      for (int j=0; !discardClass && j<oneClass.size(); j++)
      {
        String path = (String)oneClass.elementAt(j);
        String parentPath = extractParentPath(path);
        
        if (!sourceParents.contains(parentPath))
          discardClass = true;
      }
      if (!discardClass)
        sourceJoins.add(oneClass);
    }
    
    for (int i=0; i<targetEQ.size(); i++)
    {
      boolean discardClass = false;
      Vector oneClass = (Vector)targetEQ.elementAt(i);
      
      for (int j=0; !discardClass && j<oneClass.size(); j++)
      {
        String path = (String)oneClass.elementAt(j);
        String parentPath = extractParentPath(path);
        
        if (!targetParents.contains(parentPath))
          discardClass = true;
      }
      if (!discardClass)
        targetJoins.add(oneClass);
    }
    // Result layout: [0] source parents, [1] source join classes, [2] target parents, [3] target
    // join classes. toString reads the slots back in this order.
    Object[] retInfo = new Object[4];
    retInfo[0] = sourceParents;
    retInfo[1] = sourceJoins;
    retInfo[2] = targetParents;
    retInfo[3] = targetJoins;
    
    return retInfo;
  }
  
  public String toString(Object[] data)
  {
    Vector sourceParents = (Vector)data[0];
    Vector sourceJoins = (Vector)data[1];
    Vector targetParents = (Vector)data[2];
    Vector targetJoins = (Vector)data[3];
    
    // order the vectors:  source = sort(source), target = sort(target)
    
    Collections.sort(targetParents);
    Collections.sort(sourceParents);
    
    summarize(targetParents);
    summarize(sourceParents);
    
    StringBuffer sb = new StringBuffer();
    sb.append("TARGET: ");
    // The join conditions come before the parent summary on each side; a side with no classes
    // prints only its summary line.
    if (targetJoins.size()>0)
      sb.append(getJoinConditions(targetJoins));
    sb.append(new StringBuffer("\n\t").append(summarize(targetParents)).toString());
    sb.append("\nSOURCE: ");
    if (sourceJoins.size()>0)
      sb.append(getJoinConditions(sourceJoins));
    sb.append(new StringBuffer("\n\t").append(summarize(sourceParents)).toString());
    sb.append("\n");
    return sb.toString();
  }
  
  private String extractParentPath(String xpath)
  {
    // Example: "/s/dept/name" gives "/s/dept", and a path without any slash gives the empty
    // string.
    int index = xpath.lastIndexOf("/");
    
    if (index<0)
      return "";
    else
      return xpath.substring(0,index);
  }
  
  public String summarize(Vector paths)
  {
    Vector leafOnly = new Vector(paths);
    for (int i=0; i<leafOnly.size(); i++)
    {
      String path = (String)leafOnly.elementAt(i);
      
      // Strips the root element. In "/s/dept/name" the second slash is at index 2, leaving
      // "dept/name"; a path with no slash after its first character stays as it is.
      int index = path.indexOf("/", 1); // finds the second occurrence
      if (index>=0)
      {
        path = path.substring(index+1);
        leafOnly.setElementAt(path, i);
      }
    }
    // Drops each path that is a plain string prefix of some later path, keeping the deeper one.
    // Only later entries are compared, so input order matters. After a removal, i is decremented
    // so the element shifted into slot i is checked.
    for (int i=0; i<leafOnly.size(); i++)
    {
      String path = (String)leafOnly.elementAt(i);
      
      for (int j=i+1; j<leafOnly.size(); j++)
      {
        String childPath = (String)leafOnly.elementAt(j);
        
        if (childPath.startsWith(path))
        {
          leafOnly.removeElementAt(i);
          i--;
          break;
        }
      }
    }
    StringBuffer sb = new StringBuffer();
    
    for (int i=0; i<leafOnly.size(); i++)
    {
      if (i>0)
        sb.append(" X ");
      String path = (String)leafOnly.elementAt(i);
      // Example: the kept paths "dept/emp" and "proj" render as "dept>emp X proj".
      String ppath = path.replace('/', '>');
      sb.append(ppath);
    }
    return sb.toString();
  }
  
  public String getJoinConditions(Vector eqClass)
  {
    if (eqClass == null)
      return "";
    StringBuffer sb = new StringBuffer();  
    
    for (int i=0; i<eqClass.size(); i++)
    {
      // Each element is one equivalence class, a vector of paths rendered as equal to each other.
      // Example: ["/s/a/id", "/s/b/id"] renders as "a/id = b/id", and classes are joined with "
      // AND ".
      Vector binaryTerm = (Vector)eqClass.elementAt(i);
      
      if (i>0)
        sb.append(" AND ");
      
      for (int j=0; j<binaryTerm.size(); j++)
      {
        String operand = (String)binaryTerm.elementAt(j);
        if (j>0)
        {
          sb.append(" = ");
        }
        // If no slash follows the first character, index is -1 and substring(0) keeps the operand
        // whole.
        int index = operand.indexOf("/", 1);
        
        operand = operand.substring(index+1);
        sb.append(operand);
      }
    }
    return sb.toString();
  }
}

// EOF
