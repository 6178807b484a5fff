package com.ibm.clio.gui;

import com.ibm.clio.nrengine.Engine;

import javax.swing.tree.DefaultTreeModel;

/**
 * Builds the subtree of an inlined type variable inside a tree that is already shown, so every
 * insertion is announced to the tree model. The first node goes at the given index of the
 * parent (where the type variable's node sits); the rest are added in the usual order.
 */
public class DynamicSchemaDisplayVisitor extends SchemaDisplayVisitor {

    // -1: append in NestedTreeNode order
    protected int insertIndex;

    public DynamicSchemaDisplayVisitor(Engine engine, String currentPath,
            NestedTreeNode pNode, int index, DefaultTreeModel treeModel) {
        super(engine, currentPath, pNode, treeModel);
        this.insertIndex = index;
    }

    protected SchemaDisplayVisitor createSchemaDisplayVisitor(Engine engine,
            String currentPath, NestedTreeNode pNode, DefaultTreeModel treeModel) {
        return new DynamicSchemaDisplayVisitor(engine, currentPath, pNode, -1, treeModel);
    }

    protected void insertNode(DefaultTreeModel model, NestedTreeNode parentNode,
            NestedTreeNode childNode) {
        if (insertIndex >= 0) {
            int index = Math.min(insertIndex, parentNode.getChildCount());
            // only the first node goes to the given place
            insertIndex = -1;
            model.insertNodeInto(childNode, parentNode, index);
            return;
        }
        parentNode.add(childNode);
        int[] indices = { parentNode.getIndex(childNode) };
        model.nodesWereInserted(parentNode, indices);
    }
}
