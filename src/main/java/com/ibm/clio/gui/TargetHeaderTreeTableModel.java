package com.ibm.clio.gui;

import com.ibm.clio.ClioModel;

/**
 * The tree table model of the pinned first column of the target tree table. The pinned table
 * shares the target's tree and also receives every column added to the target table, so it
 * answers any column: the tree in column 0, nothing in the others.
 */
public class TargetHeaderTreeTableModel extends ClioTreeTableModel {

    public TargetHeaderTreeTableModel(ClioModel model) {
        super(model);
    }


    public int getColumnCount() {
        return 1;
    }


    public String getColumnName(int column) {
        if (column == 0)
            return TargetTreeTableModel.TREE_COLUMN_NAME;
        return "";
    }

} // TargetHeaderTreeTableModel
