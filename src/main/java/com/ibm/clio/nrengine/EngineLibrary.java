/*
 * Keeps, for each side (source or target), the loaded schemas and a two-way cache between external
 * XPaths and the engine's internal XPaths. It also holds the registered value correspondences,
 * indexed by name and by target path. internalize resolves an external path by matching its first
 * element to a schema root name and then walking that root's type with TransformXPathsVisitor.
 * findTypesFor does the same walk with FindTypesVisitor to collect the types along the path. reset
 * must run before any other call, as the constructor does, because it creates every map.
 */
package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.filters.XPathEngineOld;
import com.ibm.clio.nrengine.filters.XSDSchema;
import com.ibm.clio.nrengine.syntax.types.Type;
import com.ibm.clio.nrengine.util.AssociativeArray;
import com.ibm.clio.nrengine.util.HashList;
import com.ibm.clio.nrengine.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

class EngineLibrary
{
  // package
  
  HashMap[] _loadedSchemas;		// tuples of (Schema, rootName) -> Schema
  
  HashMap[] _e2i_xpathMap;    // map: external xpath (element level) -> internal xpath
  HashMap[] _i2e_xpathMap;    // map: internal xpath (element level) -> external xpath
  
  HashMap _vcByName;        // maps name -> vc
  HashList  _vcByTrgPath;		// maps trgPath -> set(vc)
  
  Engine _engine;		// pointer to the higher level library object
  private TransformXPathsVisitor _transformVisitor;
  private FindTypesVisitor _findTypesVisitor;
  
  // private 
  
  private static final int SOURCE = 1;
  private static final int TARGET = 2;
  
  protected EngineLibrary(Engine clioEngine)
  {
    _engine = clioEngine;
    _transformVisitor = new TransformXPathsVisitor(_engine.getInternalEngine());
    _findTypesVisitor = new FindTypesVisitor(_engine.getInternalEngine());
    reset();
  }
  
  protected void reset()
  {
    // Slot 0 of each per-side array stays null, so every side argument must be SOURCE (1) or
    // TARGET (2). Replacing the maps also drops every cached path translation and registered
    // correspondence.
    _loadedSchemas = new HashMap[3];
    _loadedSchemas[SOURCE] = new HashMap();
    _loadedSchemas[TARGET] = new HashMap();
    
    _e2i_xpathMap = new HashMap[3];
    _e2i_xpathMap[SOURCE] = new HashMap();
    _e2i_xpathMap[TARGET] = new HashMap();
    _i2e_xpathMap = new HashMap[3];
    _i2e_xpathMap[SOURCE] = new HashMap();
    _i2e_xpathMap[TARGET] = new HashMap();
    
    _vcByTrgPath = new HashList();
    _vcByName = new HashMap();
  }
  
  
  void register(XSDSchema schema, String rootElementName, Schema internalSchema, int side)
  {
    Pair schemaIDPair = new Pair(schema, rootElementName);
    _loadedSchemas[side].put(schemaIDPair, internalSchema);
  }
  
  HashMap getE2IXPathMap(int side)
  {
    return _e2i_xpathMap[side];
  }
  HashMap getI2EXPathMap(int side)
  {
    return _i2e_xpathMap[side];
  }
  
  void register(ValueCorrespondence vc)
  {
    // The correspondence is indexed both by target path and by name. A second correspondence with
    // the same name replaces the first in the name map only, while both stay in the target-path
    // list.
    vc.setInEngine(true);
    _vcByTrgPath.put(vc.getTargetPath(), vc);
    _vcByName.put(vc.getName(), vc);
  }
  
  void remove(ValueCorrespondence vc)
  {
    Vector list = _vcByTrgPath.getList(vc.getTargetPath());
    list.remove(vc);
    
    _vcByName.remove(vc.getName());
    vc.setInEngine(false);
  }
  
  ValueCorrespondence getVC(String vcName)
  {
    return (ValueCorrespondence)_vcByName.get(vcName);
  }
  
  Collection getValueCorrespondences()
  {
    return _vcByName.values();
  }
  
  HashMap getVCByNameMap()
  {
    return _vcByName;
  }
  
  HashList getVCByTargetMap()
  {
    return _vcByTrgPath;
  }
  
  protected String internalize(String eXPath, int side)
  {
    String iXPath;
    
    // A cached result is returned at once. Only paths that resolved are cached, so a failing path
    // is searched again on every call.
    iXPath = (String)_e2i_xpathMap[side].get(eXPath);
    if (iXPath != null)
    {
      return iXPath;
    }
    
    // try all the loaded schemas
    
    Pair pathPair = TransformXPathsVisitor.dividePathElms(eXPath);
    String firstPathElm = (String) pathPair.getFirst();
    
    Iterator iter = _loadedSchemas[side].values().iterator();
    while (iter.hasNext())
    {
      Schema iSchema = (Schema)iter.next();
      AssociativeArray elements = iSchema.getSchemaElements();
      String schemaName = (String)elements.keyAt(0);
      Type schemaType = (Type)elements.elementAt(0); // only the first root is considered
      
      if (schemaName.equals(firstPathElm))
      {
        iXPath = (String)schemaType.accept(_transformVisitor, pathPair.getSecond());
        if (iXPath != null)
        {
          iXPath = new StringBuffer("/").append(schemaName).append(iXPath).toString();
          _e2i_xpathMap[side].put(eXPath, iXPath);
          _i2e_xpathMap[side].put(iXPath, eXPath);
          return iXPath;
        }
      }
    }
    return null;
  }
  
  protected String externalize(String iXPath, int side)
  {
    String eXPath;
    
    eXPath = (String) _i2e_xpathMap[side].get(iXPath);
    
    // On a miss, the external form is derived by XPathEngineOld.getRealXPath and stored in both
    // maps, so a later internalize of that external path hits the cache.
    if (eXPath == null)
    {
      // Should check the validity of the iXPath
      
      eXPath = XPathEngineOld.getRealXPath(iXPath);
      _i2e_xpathMap[side].put(iXPath, eXPath);
      _e2i_xpathMap[side].put(eXPath, iXPath);
    }
    
    return eXPath;
  }
  
  /** Get the types at the end of an XPath */
  protected Vector findTypesFor(String eXPath, int side)
  {
    // The returned vector starts with the root type and gains one entry per named field crossed.
    // Unlike internalize, the search stops at the first schema whose root name matches and returns
    // whatever that walk gives, including null.
    Pair pathPair = TransformXPathsVisitor.dividePathElms(eXPath);
    String firstPathElm = (String) pathPair.getFirst();
    
    Iterator iter = _loadedSchemas[side].values().iterator();
    while (iter.hasNext())
    {
      Schema iSchema = (Schema)iter.next();
      AssociativeArray elements = iSchema.getSchemaElements();
      String schemaName = (String)elements.keyAt(0);
      Type schemaType = (Type)elements.elementAt(0); // only the first root is considered
      
      if (schemaName.equals(firstPathElm))
      {
        // Slot 0 holds the path still to match and slot 1 the types collected so far, the layout
        // FindTypesVisitor reads.
        Object[] visitInfo = new Object[2];
        visitInfo[0] = pathPair.getSecond();
        Vector types = new Vector();
        types.add(schemaType);
        visitInfo[1] = types;
        
        return (Vector)schemaType.accept(_findTypesVisitor, visitInfo);
      }
    }
    return null;
  }
  
}

// EOF
