package com.ibm.clio.gui;

import com.ibm.clio.db.RDBSchemaWrapper;
import com.ibm.clio.nrengine.Engine;

import java.util.Vector;

import javax.swing.tree.DefaultTreeModel;

/**
 * Shows a relational schema with only the tables selected in its wrapper (compared ignoring
 * case, as RDBSchemaWrapper does).
 */
public class RelationalSchemaDisplayVisitor extends SchemaDisplayVisitor {

    protected RDBSchemaWrapper wrapper;

    public RelationalSchemaDisplayVisitor(Engine engine, String currentPath,
            NestedTreeNode pNode, DefaultTreeModel treeModel, RDBSchemaWrapper wrapper) {
        super(engine, currentPath, pNode, treeModel);
        this.wrapper = wrapper;
    }

    protected SchemaDisplayVisitor createSchemaDisplayVisitor(Engine engine,
            String currentPath, NestedTreeNode pNode, DefaultTreeModel treeModel) {
        return new RelationalSchemaDisplayVisitor(engine, currentPath, pNode, treeModel, wrapper);
    }

    /**
     * A table is the record under the schema's set of tables. One that is not selected has
     * already been inserted by the caller, so it is taken out again here.
     */
    protected boolean ignoreTable(NestedTreeNode node) {
        if (node.isSchemaNode())
            return false;
        NestedTreeNode parent = (NestedTreeNode) node.getParent();
        if (parent == null || !parent.isSetNode())
            return false;
        String tableName = node.getLabel();
        Vector selected = wrapper.getSelectedCollections();
        for (int i = 0; i < selected.size(); i++) {
            String selectedTable = (String) selected.elementAt(i);
            if (tableName != null && tableName.toUpperCase().equals(selectedTable.toUpperCase()))
                return false;
        }
        node.removeFromParent();
        return true;
    }
}
