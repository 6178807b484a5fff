package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;
import com.ibm.clio.covers.CoverManager;
import com.ibm.clio.nrengine.Engine;
import com.ibm.clio.nrengine.Mapping;

/**
 * The tree table model of the target schemas: the tree in column 0, then one column per query of
 * the selected cover, which shows for each target leaf the value the query gives it.
 */
public class TargetTreeTableModel extends ClioTreeTableModel {

    static final String TREE_COLUMN_NAME = "Target";


    public TargetTreeTableModel(ClioModel model) {
        super(model);
    }


    /**
     * The engine is fetched at each call, because a new mapping replaces the model's engine.
     * @return the cover manager of the model's engine, or null
     */
    protected CoverManager getCoverManager() {
        Engine engine = model.getEngine();
        if (engine == null)
            return null;
        return engine.getCoverManager();
    } // getCoverManager


    /**
     * @return the number of queries in the selected cover, 0 without a cover
     */
    protected int getNumberOfQueries() {
        CoverManager coverMgr = getCoverManager();
        if (coverMgr == null)
            return 0;
        return coverMgr.getNumberOfQueries();
    } // getNumberOfQueries


    public int getColumnCount() {
        return 1 + getNumberOfQueries();
    }


    public String getColumnName(int column) {
        if (column == 0)
            return TREE_COLUMN_NAME;
        if (column < 0 || column > getNumberOfQueries())
            return "";
        return getCoverManager().getLocalLabelAt(column - 1);
    } // getColumnName


    /**
     * @return the node for the tree column; for a data column the value the column's query gives
     *         the target leaf, null for other nodes, unmapped leaves and columns the cover no
     *         longer has
     */
    public Object getValueAt(Object node, int column) {
        if (column == 0)
            return node;
        if (column < 0 || column > getNumberOfQueries())
            return null;
        if (!(node instanceof NestedTreeNode))
            return null;

        NestedTreeNode treeNode = (NestedTreeNode) node;
        String xpath = treeNode.getXPath();
        if (!treeNode.isLeafNode() || xpath == null)
            return null;

        Mapping value = getCoverManager().getTargetElementValue(xpath, column - 1);
        if (value == null || value.getKind() < 0)
            return null;
        return value.toString();
    } // getValueAt

} // TargetTreeTableModel
