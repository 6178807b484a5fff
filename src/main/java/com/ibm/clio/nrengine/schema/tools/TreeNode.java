package com.ibm.clio.nrengine.schema.tools;

import java.util.Collection;
import java.util.Vector;

/**
 * A node of SchXtractor's model: a value (its PathInfo), the parent and the
 * children in the order they were first seen. A new node adds itself to its
 * parent's children, and counts itself among the parent's attributes when it
 * stands for an attribute.
 */
class TreeNode {

  TreeNode parent;
  Object value;
  Vector children;
  int numOfAttrs;

  TreeNode(TreeNode parent, Object value, boolean isAttribute) {
    this.parent = parent;
    this.value = value;
    children = new Vector();
    numOfAttrs = 0;
    if (parent != null) {
      parent.children.add(this);
      if (isAttribute) {
        parent.numOfAttrs++;
      }
    }
  }

  Object getValue() {
    return value;
  }

  TreeNode getParent() {
    return parent;
  }

  /** never null; empty for a leaf */
  Collection getChildren() {
    return children;
  }

  int getNumOfAttrs() {
    return numOfAttrs;
  }
}
