package com.ibm.clio.nrengine;

import com.ibm.clio.nrengine.deBruijn.Context;
import com.ibm.clio.nrengine.deBruijn.VarBind;
import com.ibm.clio.nrengine.util.AssociativeArray;

/**
 * A schema loaded into the engine: its root, by the name it was given, and its side
 * (1 source, 2 target).
 */
public class Schema
{
  Context _ctx;
  String _name;
  int _side;
  
  public Schema(Context ctx, String desiredName, int side)
  {
    _ctx = ctx;
    _name = desiredName;
    _side = side;
  }
  
  /**
   * Only this schema's root: its name and its type. Empty when the context holds no such root.
   */
  public AssociativeArray getSchemaElements()
  {
    AssociativeArray elements = new AssociativeArray();
    int pos = _ctx.lookupVarBind(_name, _side);
    if (pos != -1)
    {
      VarBind vb = (VarBind)_ctx.getBinding(pos);
      elements.forceAddElement(_name, vb.getType());
    }
    return elements;
  }
}

// EOF
