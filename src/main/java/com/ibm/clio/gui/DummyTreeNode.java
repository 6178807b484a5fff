package com.ibm.clio.gui;

import com.ibm.clio.nrengine.syntax.types.Type;

/**
 * Placeholder child of a node whose type is a type variable: it holds the expanded type, which is
 * displayed (inlined) in its place when the node is first expanded. Its "dummy" label counts as no
 * name.
 */
public class DummyTreeNode extends NestedTreeNode {

    static final String DUMMY_LABEL = "dummy";


    public DummyTreeNode(Type type) {
        super(DUMMY_LABEL, type);
    }

} // DummyTreeNode
